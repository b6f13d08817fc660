/*
 * Copies the MTEF equation data out of a buffer, taking every byte after the given header length.
 */
package com.seltario.ole.mathtype;

import com.seltario.ole.OLEException;

// Represents MTEF data
public class Mtef {

    byte[] mtefContents;

    /**
     * If headerlength exceeds bytes.length, length goes negative and the array allocation throws
     * before anything is copied.
     */
    public Mtef(byte[] bytes, int headerlength) throws OLEException {
        // MTEF data starts at headerlength
        int length = bytes.length - headerlength;
        
        mtefContents = new byte[length];

        System.arraycopy( bytes, headerlength, mtefContents, 0, length );


    }

    public byte[] getMtefContents() {
        return mtefContents;
    }
}
