package com.fendanex.sfi;

import java.io.IOException;

/**
 * Mirror of Data for a named frame. Every method takes the frame name rname first and uses the
 * same 1-based variable and observation indexes and the same type codes as Data.
 */
public final class DataFrame {
    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private DataFrame() {}

    /** allocate data frame */
    public static native int allocate(String rname);
    /** free data frame */
    public static native int free(String rname);

    // Dataset accessor

    /** uses the same codes as {@link Data#getNum} */
    public static native double getNum(String rname, int var, long ob);
    /** @deprecated */
    @Deprecated
    public static double getNum(String rname, int var, int obs) { return getNum(rname,var,(long)obs); }
    /**
     * returns the width of the string variable specified by the variable index*/
    public static native int getStrVarWidth(String rname, int var);
    /** returns the string contained in the specified variable and observation */
    public static native String getStr(String rname, int var, long ob);
    /** @deprecated */
    @Deprecated
    public static String getStr(String rname, int var, int obs) { return getStr(rname,var,(long)obs); }

    /** returns the variable type */
    public static native int getType(String rname, int var);

    /** stores value in Stata data frame */
    public static native int storeNum(String rname, int var, long obs, double value);
    /** @deprecated */
    @Deprecated
    public static int storeNum(String rname, int var, int obs, double value) { return storeNum(rname,var,(long)obs,value); }
    /**
     *	stores string value in Stata data frame
     */
    public static native int storeStr(String rname, int var, long obs, String value);
    /** @deprecated */
    @Deprecated
    public static int storeStr(String rname, int var, int obs, String value) { return storeStr(rname,var,(long)obs,value); }

    /** returns the variable format of requested variable */
    public static native String getVarFormat(String rname, int var);

    // Dataset modifier

    /** Set variable format */
    public static native int setVarFormat(String rname, int var, String format);
    /** Drop an entire variable from data frame */
    public static native int dropVar(String rname, int var);

    // Dataset properties

    /** returns the number of variables (columns) in the specified data frame */
    public static native int getVarCount(String rname);
    /** returns the number of observations (rows) in the specified data frame */
    public static native long getObsTotal(String rname);
    /** @deprecated */
    @Deprecated
    public static int getObsCount(String rname) { return (int)getObsTotal(rname); }

    /**
     * set number of observations (rows) in frame */
    public static native int setObsTotal(String rname, long nobs);
    /** @deprecated */
    @Deprecated
    public static int setObsCount(String rname, int nobs) { return setObsTotal(rname,(long)nobs); }
    
    /** Add data frame variable */
    public static native int addVarDouble(String rname, String vname);
    /** Add data frame variable */
    public static native int addVarFloat(String rname, String vname);
    /** Add data frame variable */
    public static native int addVarLong(String rname, String vname);
    /** Add data frame variable */
    public static native int addVarInt(String rname, String vname);
    /** Add data frame variable */
    public static native int addVarByte(String rname, String vname);
    /** Add data frame variable */
    public static native int addVarStr(String rname, String vname, int width);
    /** Add data frame variable */
    public static native int addVarStrL(String rname, String vname);

    // System Access

    /** uses the same codes as {@link Data#getVarIndex} */
    public static native int getVarIndex(String rname, String vname);
    /** returns the variable name of the specified variable index */
    public static native String getVarName(String rname, int var);

    /** check whether variable is string type given variable index.
     *  returns true if given variable index is of type string */
    public static native boolean isVarTypeString(String rname, int var);
    /** check whether variable is string type given variable index.
     *  returns true if given variable index is of type str */
    public static native boolean isVarTypeStr(String rname, int var);
    /** check whether variable is string type given variable index.
     *  returns true if given variable index is of type strL */
    public static native boolean isVarTypeStrL(String rname, int var);

    // strL section in DataFrames

    static native boolean isStrLBinary(String rname, int var, long obs) throws IOException;

    /**
     * Byte length of the strL at var, obs in frame rname. StrLConnector.getSize calls it for
     * connectors built with a frame name.
     */
    static native long getBytesSize(String rname, int var, long obs);

    /**
     * Returns the count copied into b, -1 at the end of the strL, or a lower value on failure.
     * readBytes relies on these three cases.
     */
    private static native int getBytes(String rname, int var, long obs, byte[] b, int off, int len, long pos);

    /**
     * Reads into b from dsc.pos and advances by the count read. -1 at the end leaves pos
     * unchanged, and anything below -1 throws IOException. The frame comes from dsc.rname, which
     * only the frame constructor of StrLConnector sets.
     */
    public static int readBytes(StrLConnector dsc, byte[] b, int off, int len) throws IOException {
        int sz = getBytes(dsc.rname, dsc.var, dsc.obs, b, off, len, dsc.pos);
        if(sz>=0) {
            dsc.pos += sz;
        } else if(sz<-1) {
            throw new IOException();
        }
        return sz;
    }

    /**
     * maintain a position in strLs by accessing var and obs. fills buffer b
     * @param b byte array
     * @throws IOException
     * @return number of bytes read, or -1 at end
     */
    public static int readBytes(StrLConnector dsc, byte[] b) throws IOException {
        // Whole-buffer variant with offset 0 and length b.length. It follows the same return and
        // position rules as the ranged read.
        int sz = getBytes(dsc.rname, dsc.var, dsc.obs,b,0,b.length,dsc.pos);
        if(sz>=0) {
            dsc.pos += sz; // bytes actually read
        } else if(sz<-1) {
            throw new IOException();
        }
        return sz;        
    }

    /**
     * store bytes from Java client to specified Stata data frame
     * @return int
     * @param type binary flag
     */
    public static native int storeBytes(String rname, int var, long obs, byte[] b, boolean type);

    /**
     * stores bytes from Java client to specified Stata data frame
     * @param dsc StrLConnector
     * @param b
     */
    public static int writeBytes(StrLConnector dsc, byte[] b) {
        // The native store returns a status only. The position still moves by b.length, so
        // consecutive calls place chunk after chunk.
        int res = storeBytes(dsc.rname, dsc.var, dsc.obs, b, 0, b.length, dsc.pos);
        dsc.pos += b.length;
        return res;
    }

    private static native int storeBytes(String rname, int var, long obs, byte[] b, int off, int len, long pos);

    /**
     * Writes len bytes of b from off at dsc.pos, then moves pos by len. For example, pos 0 with
     * len 4096 leaves pos at 4096.
     */
    public static int writeBytes(StrLConnector dsc, byte[] b, int off, int len) {
        int res = storeBytes(dsc.rname, dsc.var, dsc.obs, b, off, len, dsc.pos);
        dsc.pos += len;
        return res;
    }

    private static native int allocateBytes(String rname, int var, long obs, long size, boolean binary);

    /**
     * Frame allocation defaults to binary, as Data.allocateStrL does.
     */
    public static int allocateStrL(StrLConnector dsc, long size) {
        return allocateBytes(dsc.rname,dsc.var,dsc.obs,size,true);
    }

    /**
     * size is the total strL length in bytes. dsc.pos is not touched.
     */
    public static int allocateStrL(StrLConnector dsc, long size, boolean binary) {
        return allocateBytes(dsc.rname,dsc.var,dsc.obs,size,binary);
    }

}
