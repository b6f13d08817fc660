/*
 * Reads the fixed 28-byte little-endian header that precedes a MathType equation object, keeping
 * the header length and the object length for callers to locate and size the equation data.
 */
package com.seltario.ole.mathtype;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

// Represents a MathType EQNOLEFILEHDR header
public class EqnOleFileHdr {

    private short cbHdr;
    private int version;
    private short cf;
    private int cbObject;
    private int reserved1;
    private int reserved2;
    private int reserved3;
    private int reserved4;

    /**
     * Fields are read in order: 2 + 4 + 2 + 4 + 4×4 = 28 bytes, so bytes shorter than that is
     * rejected and anything past byte 28 is ignored.
     */
    public EqnOleFileHdr(byte[] bytes) throws OLEException {
        // bytes is a byte array containing the next 28 bytes of the opened file, representing the EQNOLEFILEHDR
        if (bytes.length < 28){
            throw new OLEException("MathType EQNOLEFILEHDR is too small");
        }

        int ofs=0;
        this.cbHdr = LittleEndian.getShort(bytes, ofs); ofs+=2;
        this.version = LittleEndian.getInt(bytes, ofs); ofs+=4;
        this.cf = LittleEndian.getShort(bytes, ofs); ofs+=2;
        this.cbObject = LittleEndian.getInt(bytes, ofs); ofs+=4;
        this.reserved1 = LittleEndian.getInt(bytes, ofs); ofs+=4;
        this.reserved2 = LittleEndian.getInt(bytes, ofs); ofs+=4;
        this.reserved3 = LittleEndian.getInt(bytes, ofs); ofs+=4;
        this.reserved4 = LittleEndian.getInt(bytes, ofs); ofs+=4;

    }

    /**
     * cbHdr is a signed short widened to int, so a stored value of 0x8000 or above comes back
     * negative.
     */
    public int getHeaderLength() {
        return cbHdr;
    }

    public int getMtefLength() {
        return cbObject;
    }

}
