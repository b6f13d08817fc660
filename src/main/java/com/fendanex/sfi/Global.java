package com.fendanex.sfi;

/**
 * These codes are passed as ints to the native getters and setters. GlobalBase maps the VTYPE
 * codes to the names "visible", "hidden" and "historical".
 */
class Global {

    /**
     * type global
     */
    public static final int		TYPE_GLOBAL 	= 1;
    /**
     * type return
     */
    public static final int		TYPE_RETURN		= 2;
    /**
     * type r() return
     */
    public static final int		TYPE_RRETURN	= 3;
    /**
     * type e() return
     */
    public static final int		TYPE_ERETURN	= 4;
    /**
     * type c() return
     */
    public static final int		TYPE_CRETURN	= 5;
    /**
     * type sreturn
     */
    public static final int		TYPE_SRETURN	= 6;

    /**
     * visibility flag
     */
    public static final int		VTYPE_VISIBLE	= 1;
    /**
     * visibility flag
     */
    public static final int		VTYPE_HIDDEN	= 2;
    /**
     * visibility flag
     */
    public static final int		VTYPE_HISTORICAL= 3;
}
