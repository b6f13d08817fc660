package com.fendanex.sfi;

/**
 * Package-private bridge to the native macro, scalar and characteristic calls. Macro, Scalar and
 * Characteristic choose the type codes and delegate here.
 */
class GlobalBase extends Global {
    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private GlobalBase() {}                         // NOT designed to be instanced in subclass

    /**
     * Macro
     * @param name macro name
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @return macro value
     */
    static native String getMacro(String name, int type);

    /**
     * Set Macro
     * @param name macro name
     * @param value macro value
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @param vtype one of: "visible" | "hidden" | "historical"
     * @return return code
     */
    static native int setMacro(String name, String value, int type, String vtype);
    static int setMacro(String name, String value, int type, int vtype) {
        // Translates the int visibility code into the name the native call expects. Any code other
        // than VTYPE_HIDDEN or VTYPE_HISTORICAL, including 0 or a negative value, falls back to
        // "visible" rather than failing.
        switch (vtype) {
            case VTYPE_VISIBLE:	return setMacro(name, value, type, "visible");
            case VTYPE_HIDDEN: 	return setMacro(name, value, type, "hidden");
            case VTYPE_HISTORICAL: return setMacro(name, value, type, "historical");
            default:			return setMacro(name, value, type, "visible");
        }
    }
    /**
     * Retrieves the value of a scalar object
     * @param name scalar name
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @return scalar value
     */
    static native Double getScalar(String name, int type);
    /**
     * Set scalar
     * @param name scalar name
     * @param value scalar value
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @param vtype one of: "visible" | "hidden" | "historical"
     * @return return code
     */
    static native int setScalar(String name, double value, int type, String vtype);
    static int setScalar(String name, double value, int type, int vtype) {
        // Same mapping as setMacro: an unrecognised visibility code quietly becomes "visible"
        // instead of producing an error return code.
        switch (vtype) {
            case VTYPE_VISIBLE:	return setScalar(name, value, type, "visible");
            case VTYPE_HIDDEN: 	return setScalar(name, value, type, "hidden");
            case VTYPE_HISTORICAL: return setScalar(name, value, type, "historical");
            default:			return setScalar(name, value, type, "visible");
        }
    }

    /**
     * Retrieves the value of a string scalar
     * @param name string scalar name
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @return string scalar value
     */
    static native String getStringScalar(String name, int type);
    /**
     * Set string scalar
     * @param name string scalar name
     * @param value string scalar value
     * @param type one of: TYPE_GLOBAL | TYPE_RETURN | TYPE_RRETURN | TYPE_ERETURN | TYPE_CRETURN | TYPE_SRETURN
     * @return return code
     */
    static native int setStringScalar(String name, String value, int type);

    /**
     * Returns the value of a Stata characteristic
     * @param variable "_dta" or the name of a specific variable
     * @param name name of characteristic
     * @return value of characteristic
     */
    static native String getCharacteristic(String variable, String name);
    /**
     * Sets a Stata characteristic
     * @param variable "_dta" or the name of a specific variable
     * @param name name of characteristic
     * @param value value of characteristic
     * @return return code
     */
    static native int setCharacteristic(String variable, String name, String value);
}
