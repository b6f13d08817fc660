package com.fendanex.sfi;

/**
 * Scalar is a class providing access to existing Stata scalar objects and
 * allows creation of new Stata scalar objects.
 */
public final class Scalar extends Global {
    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private Scalar() {}                             // NOT designed to be instanced in subclass

    /**
     * Retrieve the value of a global scalar
     * @param name scalar name
     * @return scalar value
     */
    public static Double getValue( String name ) {
        // Returned as a boxed Double. Unboxing it into a double throws NullPointerException if it
        // is null.
        return GlobalBase.getScalar( name, Global.TYPE_GLOBAL );
    }

    /**
     * Retrieve the scalar value of a type
     * @param name scalar name
     * @param type one of:
     * <pre>
     * 			Global.TYPE_GLOBAL
     *			Global.TYPE_RETURN
     *			Global.TYPE_RRETURN
     *			Global.TYPE_ERETURN
     *			Global.TYPE_CRETURN
     *			Global.TYPE_SRETURN
     * </pre>
     * @return scalar value
     */
    public static Double getValue( String name, int type ) {
        // type takes the Global.TYPE_ codes and is passed unchanged to the native call.
        return GlobalBase.getScalar( name, type );
    }

    /**
     * Set a scalar value in the global namespace
     * @param name scalar name
     * @param value scalar to set
     * @return return code
     */
    public static int setValue( String name, double value ) {
        // TYPE_GLOBAL
        // VTYPE_VISIBLE
        return GlobalBase.setScalar( name, value, Global.TYPE_GLOBAL, Global.VTYPE_VISIBLE );
    }

    /**
     * Set a scalar value of a type
     * @param name scalar name
     * @param value scalar to set
     * @param type one of:
     * <pre>
     *			Global.TYPE_GLOBAL
     *			Global.TYPE_RETURN
     *			Global.TYPE_RRETURN
     *			Global.TYPE_ERETURN
     *			Global.TYPE_CRETURN
     *			Global.TYPE_SRETURN
     * </pre>
     * @return return code
     */
    public static int setValue( String name, double value, int type ) {
        // Visibility is fixed to VTYPE_VISIBLE. Use the four-argument forms for hidden or
        // historical values.
        return GlobalBase.setScalar( name, value, type, Global.VTYPE_VISIBLE );
    }

    /**
     * @see #setValue(String, double, int)
     * @param vtype one of:
     * <pre>
     *			Global.VTYPE_VISIBLE
     *			Global.VTYPE_HIDDEN
     *			Global.VTYPE_HISTORICAL
     * </pre>
     */
    public static int setValue( String name, double value, int type, int vtype ) {
        // Int visibility codes go through GlobalBase's mapping, where unknown codes become
        // "visible".
        return GlobalBase.setScalar( name, value, type, vtype );
    }

    /**
     * @see #setValue(String, double, int)
     * @param vtype visibility given by name
     */
    public static int setValue( String name, double value, int type, String vtype ) {
        // The string form reaches the native call unmapped, so vtype must be "visible", "hidden"
        // or "historical".
        return GlobalBase.setScalar( name, value, type, vtype );
    }

    /**
     * Retrieve the value of a global string scalar
     * @param name scalar name
     * @return the string value
     */
    public static String getString( String name ) {
        // String scalars take no visibility argument; only the name, value and type are passed.
        return GlobalBase.getStringScalar( name, Global.TYPE_GLOBAL );
    }


    /**
     * Set value of a global string scalar
     * @param name
     * @param value
     * @return return code
     */
    public static int setString( String name, String value ) {
        // TYPE_GLOBAL
        return GlobalBase.setStringScalar( name, value, Global.TYPE_GLOBAL );
    }

    /**
     * Retrieve a string scalar by type
     * @param name scalar name
     * @param type scalar type
     * @return the string value
     */
    public static String getString( String name, int type ) {
        // Takes the same Global.TYPE_ codes as getValue.
        return GlobalBase.getStringScalar( name, type );
    }

    /**
     * Set a string scalar
     * @param name scalar name
     * @param value value to set
     * @param type scalar type
     * @return return code
     */
    public static int setString( String name, String value, int type ) {
        // No visibility argument, unlike setValue.
        return GlobalBase.setStringScalar( name, value, type );
    }
}
