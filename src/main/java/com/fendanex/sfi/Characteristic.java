package com.fendanex.sfi;

/**
 * The Characteristic class provides access to Stata characteristics.
 */
public class Characteristic {
    private Characteristic() {}

    /**
     * returns the value of a Stata characteristic for the dataset
     * @param name name of characteristic
     * @return value of characteristic
     */
    public static String getDtaChar(String name) {
        // The name "_dta" addresses characteristics of the dataset as a whole; the variable forms
        // pass a variable name in its place and use the same native call.
        return GlobalBase.getCharacteristic("_dta",name);
    }

    /**
     * returns the value of a Stata variable characteristic
     * @param variable name
     * @param name name of characteristic
     * @return value of characteristic
     */
    public static String getVariableChar(String variable, String name) {
        // Same native call as getDtaChar, with the variable name taking the place of "_dta".
        return GlobalBase.getCharacteristic(variable,name);
    }

    /**
     * sets a Stata dataset characteristic
     * @param name name of characteristic
     * @param value value of characteristic
     * @return return code
     */
    public static int setDtaChar(String name, String value) {
        return GlobalBase.setCharacteristic("_dta",name, value);
    }

    /**
     * sets a Stata variable characteristic
     * @param variable name
     * @param name name of characteristic
     * @param value value of characteristic
     * @return return code
     */
    public static int setVariableChar(String variable, String name, String value) {
        return GlobalBase.setCharacteristic(variable, name, value);
    }
}
