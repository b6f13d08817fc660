package com.fendanex.sfi;

/**
 * Macro is a utility class for accessing global macros, locals macros, and return results.
 */
public final class Macro extends Global {
    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private Macro() {}                              // NOT designed to be instanced in subclass

    /**
     * Retrieves the value of a local macro, given the macro name
     * <p>An underscore is prepended to the name to address the local</p>
     * @param name macro name
     * @return macro value
     */
    public static String getLocal(String name) {
        // A local is read as the macro whose name has a leading underscore, looked up with
        // TYPE_GLOBAL. For example, getLocal("x") asks for "_x". A name that already starts with
        // "_" ends up with two underscores.
        return GlobalBase.getMacro("_" + name, Global.TYPE_GLOBAL);
    }

    /**
     * @see #getLocal(String)
     * @param name
     * @return String (empty string if no macro is found)
     */
    public static String getLocalSafe(String name) {
        String mac = GlobalBase.getMacro("_" + name, Global.TYPE_GLOBAL);
        // A null result becomes "", so callers cannot tell an undefined macro from one set to the
        // empty string.
        if (null == mac) {
            return "";
        } else
            return mac;
    }

    /**
     * See {@link #getGlobal(String, int)}
     * @return macro value
     */
    public static String getGlobal(String name) {
        // Same as getGlobal(name, TYPE_GLOBAL). The result is passed through unchanged; only the
        // Safe variants replace null with "".
        return GlobalBase.getMacro(name, Global.TYPE_GLOBAL);
    }

    /**
     * Retrieves the value of a global macro or return result, given the macro name and type
     * @param name macro name
     * @param type one of
     * <pre>
     *			Global.TYPE_GLOBAL
     *			Global.TYPE_RETURN
     *			Global.TYPE_RRETURN
     *			Global.TYPE_ERETURN
     *			Global.TYPE_CRETURN
     *			Global.TYPE_SRETURN
     * </pre>
     * @return macro value
     */
    public static String getGlobal(String name, int type) {
        return GlobalBase.getMacro(name, type);
    }

    /**
     * @see #getGlobal(String, int)
     * @param name
     * @return String (empty string if no macro is found)
     */
    public static String getGlobalSafe(String name) {
        // Reads with TYPE_GLOBAL and maps null to "", as getLocalSafe does.
        String mac = GlobalBase.getMacro(name, Global.TYPE_GLOBAL);
        if (null == mac) {
            return "";
        } else
            return mac;
    }

    /**
     * @see #getGlobal(String, int)
     * @param name
     * @return String (empty string if no macro is found)
     */
    public static String getGlobalSafe(String name, int type) {
        // Any TYPE_ code is accepted. A null result becomes "", whichever namespace was searched.
        String mac = GlobalBase.getMacro(name, type);
        if (null == mac) {
            return "";
        } else
            return mac;
    }

    /**
     * See {@link #setGlobal(String, String, int , int)}
     * @param name
     * @param value
     * @return return code
     */
    public static int setLocal(String name, String value) {
        // type = TYPE_GLOBAL; vtype = VTYPE_VISIBLE
        return GlobalBase.setMacro("_" + name, value, Global.TYPE_GLOBAL, Global.VTYPE_VISIBLE);
    }

    /**
     * See {@link #setGlobal(String, String, int , int)}
     * @param name
     * @param value
     * @return return code
     */
    public static int setGlobal(String name, String value) {
        // type = TYPE_GLOBAL; vtype = VTYPE_VISIBLE
        return GlobalBase.setMacro(name, value, Global.TYPE_GLOBAL, Global.VTYPE_VISIBLE);
    }

    /**
     * Set a global macro or return result by name and type
     * @param name
     * @param value
     * @param type
     * @return return code
     */
    public static int setGlobal(String name, String value, int type) {
        // vtype = VTYPE_VISIBLE
        return GlobalBase.setMacro(name, value, type, Global.VTYPE_VISIBLE);
    }

    /**
     * Set a global macro or return result by name
     * @param name macro name
     * @param value macro value
     * @param type one of
     * <pre>
     *			Global.TYPE_GLOBAL
     *			Global.TYPE_RETURN
     *			Global.TYPE_RRETURN
     *			Global.TYPE_ERETURN
     *			Global.TYPE_CRETURN
     *			Global.TYPE_SRETURN
     * </pre>
     * @param vtype one of
     * <pre>
     * 			Global.VTYPE_VISIBLE
     * 			Global.VTYPE_HIDDEN
     * 			Global.VTYPE_HISTORICAL
     * </pre>
     * @return return code
     */
    public static int setGlobal(String name, String value, int type, int vtype) {
        // vtype goes through GlobalBase's int mapping, so an unknown code is stored as visible.
        return GlobalBase.setMacro(name, value, type, vtype);
    }

    /**
     * @see #setGlobal(String, String, int , int)
     * @param vtype visibility given by name
     * @return return code
     */
    public static int setGlobal(String name, String value, int type, String vtype) {
        // The string form passes vtype straight to the native call without that mapping, so it
        // must already be one of "visible", "hidden" or "historical".
        return GlobalBase.setMacro(name, value, type, vtype);
    }

}
