/*
 * Parses the first 28 bytes of an array into eight little-endian fields, in the order of the
 * layout table, and exposes only byte order and FAT sector count. Arrays shorter than 28 bytes are
 * rejected with an OLEException. Its message is decoded once from a literal by XOR with a
 * seven-value key. Longer arrays are read only up to offset 28, and fields change only in the
 * constructor.
 */
package com.seltario.ole.b;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

/*
 *  STRUCTURE                            (28 bytes)
 *  --------------------------------------------------------
 *  |   * Byte Order                    [  02 bytes  ]     |
 *  |   * Flags                         [  04 bytes  ]     |
 *  |   * File Version                  [  02 bytes  ]     |
 *  |   * FAT Sector Count              [  04 bytes  ]     |
 *  |   * Directory Start Sector ID     [  04 bytes  ]     |
 *  |   * Mini-FAT Start Sector ID      [  04 bytes  ]     |
 *  |   * Mini-FAT Sector Count         [  04 bytes  ]     |
 *  |   * DIFAT Start Sector ID         [  04 bytes  ]     |
 *  --------------------------------------------------------
 */
public class OleHeader {
    private short byteOrder;
    private int flags;
    private short fileVersion;
    private int fatSectorCount;
    private int directoryStart;
    private int miniFatStart;
    private int miniFatCount;
    private int difatStart;

    /**
     * Decoded once at class load with this class's own key.
     */
    private static final String errorMessage = decode("");

    public OleHeader(byte[] bytes) throws OLEException {
        // Checking first keeps every read in bounds; the last int occupies bytes 24-27.
        if (bytes.length < 28) {
            throw new OLEException(OleHeader.errorMessage);
        }
        int offset = 0;

        // Offsets run: byte order 0-1, flags 2-5, version 6-7, FAT count 8-11, directory start
        // 12-15, mini-FAT start 16-19, mini-FAT count 20-23, DIFAT start 24-27.
        byteOrder = LittleEndian.getShort(bytes, offset);
        offset += 2;
        flags = LittleEndian.getInt(bytes, offset);
        offset += 4;
        fileVersion = LittleEndian.getShort(bytes, offset);
        offset += 2;
        fatSectorCount = LittleEndian.getInt(bytes, offset);
        offset += 4;
        directoryStart = LittleEndian.getInt(bytes, offset);
        offset += 4;
        miniFatStart = LittleEndian.getInt(bytes, offset);
        offset += 4;
        miniFatCount = LittleEndian.getInt(bytes, offset);
        offset += 4;
        difatStart = LittleEndian.getInt(bytes, offset);
        // The offset ends at 28, matching the length check and the offset OleExtractor gives the
        // body.
        offset += 4;
    }

    /**
     * The signed short is widened with its sign, so bytes FE FF return -2 rather than 65534.
     */
    public int getByteOrder() {
        return byteOrder;
    }

    public int getFatSectorCount() { return fatSectorCount; }

    // XORs every char with a repeating seven-value key
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= keyAt(index);
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every seven chars.
     */
    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 12;
            case 1:
                return 25;
            case 2:
                return 87;
            case 3:
                return 102;
            case 4:
                return 60;
            case 5:
                return 123;
            default:
                return 102;
        }
    }
}
