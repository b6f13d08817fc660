package com.fendanex.sfi;

import java.io.IOException;

/**
 * Data is a utility class for accessing values and properties of
 * the current Stata dataset.
 */
public final class Data {

    /**
     * type byte
     */
    public static final int		TYPE_BYTE 		= 1;
    /**
     * type int
     */
    public static final int		TYPE_INT        = 2;
    /**
     * type long
     */
    public static final int		TYPE_LONG 		= 3;
    /**
     * type float
     */
    public static final int		TYPE_FLOAT	 	= 4;
    /**
     * type double
     */
    public static final int		TYPE_DOUBLE	 	= 5;
    /**
     * type str#
     */
    public static final int		TYPE_STR		= 100;
    /**
     * type strL (extended string)
     */
    public static final int		TYPE_STRL		= 101;


	
	// Constructors
	private Data() {}                       // NOT designed to be instanced in subclass

    /**
     * Retrieves a numeric value at the specified variable and observation location.
     * @param var variable index (first variable in dataset is index 1)
     * @param obs observation index (first observation in dataset is index 1)
     * @return numeric value
     */
    public static native double getNum(int var, long obs);

    /**
     * @deprecated
     */
    @Deprecated
    public static double getNum(int var, int obs) { return getNum(var, (long)obs); }

    /**
     * Retrieves a String value at the specified variable and observation location
     * @param var variable index (first variable in dataset is index 1)
     * @param obs observation number (first observation in dataset is index 1)
     * @return string value
     */
    public static native String getStr(int var, long obs);

    /**
     * @deprecated
     */
    @Deprecated
    public static String getStr(int var, int obs) { return getStr(var,(long)obs); }

    /**
     * Retrieves a formatted value at the specified variable and observation location
     * @param var variable index (first variable in dataset is index 1)
     * @param obs observation number (first observation in dataset is index 1)
     * @param bValueLabel value label flag
     * @return formatted value
     */
    public static native String getFormattedValue(int var, long obs, boolean bValueLabel);

    /**
     * @deprecated
     */
    @Deprecated
    public static String getFormattedValue(int var, int obs, boolean bValueLabel) {
        // The int observation widens to long without loss, so the deprecated int overloads behave
        // exactly like the long versions.
        return getFormattedValue(var,(long)obs,bValueLabel);
    }

    /**
     * Stores a numeric {@code value} at the specified variable and observation location
     * @param var variable index (first variable in dataset is index 1)
     * @param obs observation number (first observation in dataset is index 1)
     * @param value value to be stored
     * @return return code
     */
    public static native int storeNum(int var, long obs, double value);

    /**
     * @deprecated
     */
    @Deprecated
    public static int storeNum(int var, int obs, double value) { return storeNum(var,(long)obs,value); }

    /**
     * Stores a String {@code value} at the specified variable and observation location
     * @param var variable index (first variable in dataset is index 1)
     * @param obs observation number (first observation in dataset is index 1)
     * @param value value to be stored
     * @return return code
     */
    public static native int storeStr(int var, long obs, String value);

    /**
     * @deprecated
     */
    @Deprecated
    public static int storeStr(int var, int obs, String value) { return storeStr(var,(long)obs,value); }

    /**
     * Returns the number of variables in the current dataset
     * @return number of variables
     */
    public static native int getVarCount();

    /**
     * Returns the number of observations in the dataset.
     * @return number of observations
     */
    public static native long getObsTotal();

    /**
     * @deprecated
     */
    @Deprecated
    public static int getObsCount() { return (int)getObsTotal(); }

    /**
     * Sets the number of observations in the dataset
     * @param obs number of observations
     * @return return code
     */
    public static native int setObsTotal(long obs);

    /**
     * @deprecated
     */
    @Deprecated
    public static int setObsCount(int obs) { return setObsTotal(obs); }

    /**
     * Returns the data type of the variable specified
     * @param var variable index
     * @return one of the TYPE_ constants
     */
    public static native int getType(int var);

    /**
     * Get the smallest datatype that can hold the value
     * @param value double value
     * @return TYPE_BYTE|TYPE_INT|TYPE_LONG|TYPE_FLOAT|TYPE_DOUBLE
     */
    public static native int getBestType(double value);

    /**
     * Adds a double variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarDouble(String name);

    /**
     * Adds a float variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarFloat(String name);

    /**
     * Adds a long variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarLong(String name);

    /**
     * Adds an int variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarInt(String name);

    /**
     * Adds a byte variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarByte(String name);

    /**
     * Adds a str variable with a given width to the dataset
     * @param name
     * @param width width of string
     * @return return code
     */
    public static native int addVarStr(String name, int width);

    /**
     * Adds a strL variable to the dataset
     * @param name
     * @return return code
     */
    public static native int addVarStrL(String name);

    /**
     * Retrieves the position of the specified variable, given the variable name
     * @param name variable name
     * @return index position of variable specified
     */
    public static native int getVarIndex(String name);

    /**
     * Retrieves the corresponding name, given the index position of the variable
     * @param var variable index
     * @return name of variable at specified index
     */
    public static native String getVarName(int var);

    /**
     * Renames a variable
     * @param var
     * @param name
     * @return return code
     */
    public static native int renameVar(int var, String name);

    /**
     * Returns the variable label of the specified variable
     * @param var variable index
     * @return variable label
     */
    public static native String getVarLabel(int var);

    /**
     * Sets the variable label for a given variable
     * @param var
     * @param varLabel
     * @return return code
     */
    public static native int setVarLabel(int var, String varLabel);

    /**
     * Retrieves the variable format
     * @param var variable index
     * @return variable format
     */
    public static native String getVarFormat(int var);

    /**
     * Sets the variable format for a given variable
     * @param var
     * @param fmt
     * @return return code
     */
    public static native int setVarFormat(int var, String fmt);

    /**
     * Drop the variable from the dataset
     * @param var
     * @return return code
     */
    public static native int dropVar(int var);

    /**
     * Makes a valid variable name from the requested name
     * @param name requested variable name
     * @param numeric naming flag
     * @return new variable name
     */
    public static native String makeVarName(String name, boolean numeric);

    /**
     * Returns the maximum string length
     * @return max string length
     */
    public static native int getMaxStrLength();

    /**
     * Returns the maximum number of variables
     * @return maximum number of variables
     */
    public static native int getMaxVars();

    /**
     * Checks whether a given variable is of type String or numeric
     * @param var
     * @return {@code true} if the given variable is of type String
     */
    public static native boolean isVarTypeString(int var);

    /**
     * Checks whether a given variable is of type Str
     * @param var
     * @return {@code true} if the given variable is of type Str
     */
    public static native boolean isVarTypeStr(int var);

    /**
     * Checks whether a given variable is of of type strL
     * @param var
     * @return {@code true} is the given variable is of type strL
     */
    public static native boolean isVarTypeStrL(int var);

    /**
     * Returns the width in bytes of a given string variable
     * @param var variable index
     * @return width of string variable
     */
    public static native int getStrVarWidth(int var);

    /**
     * Test value for missingness
     * @param value number value
     * @return true for missingness / false for not missingness
     */
    public static native boolean isValueMissing(double value);

    /**
     * Get missing value code
     * @return double
     */
    public static native double getMissingValue();

    /**
     * Parse the given String into a Double representation
     * @param str String to be converted
     * @return Double representation of the given String
     */
    public static native Double getRealOfString(String str);

    /**
     * First observation specified
     * @return long
     */
    public static native long getObsParsedIn1();

    /**
     * @deprecated
     */
    @Deprecated
    public static int getParsedIn1() { return (int)getObsParsedIn1(); }

    /**
     * Last observation specified
     * @return long
     */
    public static native long getObsParsedIn2();

    /**
     * @deprecated
     */
    @Deprecated
    public static int getParsedIn2() { return (int)getObsParsedIn2(); }

    /**
     * Returns true if varlist specified in
     * current command. */
    public static native boolean isVarlistSpecified();

    /**
     * Returns the number of variables specified
     * by the user in the varlist.
     */
    public static native int getParsedVarCount();

    /**
     * Maps the specified parsed variable to the variable's index
     * in the dataset.
     * @param i
     * @return variable index
     */
    public static native int mapParsedVarIndex(int i);

    /**
     * @param ob observation index (first observation in dataset is index 1)
     * <p>true if observation ob satisfies the "if" and "in" criteria specified by the user</p>
     */
    public static native boolean isParsedIfTrue(long ob);

    /**
     * @deprecated
     */
    @Deprecated
    public static boolean isParsedIfTrue(int ob) { return isParsedIfTrue((long)ob); }

    // strL section

    /**
     * package protected utility method to get the strL binary flag
     * @param var variable index
     * @param obs observation index
     */
    static native boolean isStrLBinary(int var, long obs) throws IOException;

    /**
     * @param var variable index
     * @param obs observation index
     * @return number of bytes for a strL
     */
    static native long getBytesSize(int var, long obs);

    /**
     * StrL utility method to copy bytes from server to Java client
     * @param var variable index
     * @param obs observation index
     * @param bytes byte array to hold copy
     * @param pos position in strL
     */
    private static native int getBytes(int var, long obs, byte[] bytes, int offset, int length, long pos);

    /**
     * StrL utility method to allocate a strL
     * @param var variable index
     * @param obs observation index
     * @param extendedSize size to allocate
     */
    private static native int allocateBytes(int var, long obs, long extendedSize, boolean binary);

    /**
     * StrL utility method to copy bytes from Java client to server
     * @param var variable index
     * @param obs observation index
     * @param bytes bytes to store
     */
    private static native int storeBytes(int var, long obs, byte[] bytes, boolean binary);

    /**
     * StrL utility method to copy bytes from Java client to server
     * @param var
     * @param obs
     * @param b bytes to store
     * @param pos position in strL
     */
    private static native int storeBytes(int var, long obs, byte[] b, int offset, int length, long pos);

    /**
     * maintain a position in strLs by accessing var and obs
     */
    public static int readBytes(StrLConnector sc, byte[] b, int offset, int length) throws IOException {
        // getBytes returns the number of bytes copied into b, -1 when sc.pos is already at the end
        // of the strL, or a lower value on failure. The bytes land in b from offset onward.
        int sz = getBytes(sc.var, sc.obs, b, offset, length, sc.pos);
        // Only a non-negative count moves the position. A read at the end returns -1 and leaves
        // pos unchanged, so repeating it keeps returning -1.
        if(sz>=0) {
            // The count may be smaller than length. Advancing by the count actually read keeps pos
            // on the next unread byte, so consecutive calls walk through the strL without gaps or
            // overlap.
            sc.pos += sz; //bytes actually read
        } else if(sz<-1) { //-1 at eof
            // Any code below -1 becomes an IOException with no message, and sc.pos stays where it
            // was before the call.
            throw new IOException();
        }
        // Callers loop until -1. A short count is not the end of the strL.
        return sz; 
    }

    /**
     * maintain a position in strLs by accessing var and obs. fills buffer b
     * @param sc StrLConnector
     * @param b byte array of bytes
     * @return number of bytes read, or -1 at end
     * @throws IOException
     */
    public static int readBytes(StrLConnector sc, byte[] b) throws IOException {
        // Whole-buffer form of the read above: offset 0 and length b.length, with the same return
        // codes and position rules. b.length is read before the native call, so a null buffer
        // fails here with NullPointerException.
        int sz = getBytes(sc.var, sc.obs, b, 0, b.length, sc.pos);
        if(sz>=0) {
            sc.pos += sz; // bytes actually read
        } else if(sz<-1) { //-1 at eof
            throw new IOException();
        }
        return sz;
    }

    /**
     * store bytes from Java client to Stata server using index.
     * @param sc StrLConnector
     * @param bytes byte array of bytes
     * @param binary set binary flag
     * @return int
     */
    public static int storeBytes(StrLConnector sc, byte[] bytes, boolean binary) {
        // Stores the whole array as the strL value in one call. It neither reads nor moves sc.pos,
        // so a later writeBytes still starts at the connector's old position.
        return storeBytes(sc.var, sc.obs, bytes, binary);
    }

    /**
     * maintain a position in strLs by accessing var and obs. handles buffer b
     */
    public static int writeBytes(StrLConnector sc, byte[] b) {
        // The native store returns a status code, not a byte count.
        int res = storeBytes(sc.var, sc.obs, b, 0, b.length, sc.pos);
        // pos moves by b.length whatever res holds, so res is the only sign of whether the bytes
        // reached the server.
        sc.pos += b.length;
        return res;
    }

    /** store bytes at offset to length from Java client to Stata server with index. increments StrLConnector pointer */
    public static int writeBytes(StrLConnector sc, byte[] b, int offset, int length) {
        // Writes length bytes of b starting at offset, placed at sc.pos in the strL.
        int res = storeBytes(sc.var, sc.obs, b, offset, length, sc.pos);
        // pos advances by length, not by anything the server reports. For example, pos 100 with
        // length 50 becomes 150, where the next chunk is written.
        sc.pos += length;
        return res;
    }

    /** allocate size and set to binary as default */
    public static int allocateStrL(StrLConnector sc, long size) {
        // Without a flag the strL is allocated as binary. Use the three-argument form to allocate
        // text.
        return allocateBytes(sc.var, sc.obs, size,true);
    }

    /** allocate strL of known size */
    public static int allocateStrL(StrLConnector sc, long size, boolean binary) {
        // size is the total byte count for the strL and is independent of sc.pos, which this call
        // does not change.
        return allocateBytes(sc.var, sc.obs, size,binary);
    }
}
