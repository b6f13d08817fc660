package com.fendanex.sfi;

/**
 * Mata is a convenience interface for passing Mata data to Java using a 1-dimensional array (one array containing a rectangular matrix).
 */
public final class Mata {
    /**
     * returns the element at the given row and column of a row-major 1-dimensional array
     * @param matrix a double[]
     * @param colCount column length
     * @param row row index from 0..rowCount-1
     * @param col column index from 0..colCount-1
     * @return a double
     */
    public static double getRealAt(double[] matrix, int colCount, int row, int col) {
        // Row-major and 0-based, unlike the 1-based native getters. Element (row, col) sits at
        // row*colCount+col; for example, colCount 3, row 1, col 2 gives index 5. Only the array
        // bound is checked, so a col past colCount silently reads into the next row.
        return matrix[row*colCount+col];
    }

    /** returns the string at given row, column index
     * ordering for accessing all matrices is first element 0
     */
    public static String getStringAt(String[] matrix, int colCount, int row, int col) {
        // Same row-major, 0-based indexing as getRealAt, applied to a String array.
        return matrix[row*colCount+col];
    }

    /** get complex element at row and column
     * each complex element is stored as two doubles; first double is real value, second double is imaginary value
     * @return a double[]
     */
    public static double[] getComplexAt(double[] matrix, int colCount, int row, int col) {
        // A new two-element array on every call: [0] holds the real part and [1] the imaginary
        // part.
        double[] res = new double[2];
        // Each complex element takes two doubles, so the row stride is 2*colCount. For example,
        // colCount 3, row 1, col 2 puts the real part at 1*6+4 = 10 and the imaginary part at 11.
        res[0] = matrix[row*2*colCount+2*col];
        res[1] = matrix[row*2*colCount+2*col+1];

        return res;
    }

    /** get complex values: the real part goes to real[0] and the imaginary part to imaginary[0] */
    public static void getComplexValues(double[] complex, double[] real, double[] imaginary) {
        real[0] = complex[0];
        imaginary[0] = complex[1];
    }


    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private Mata() {} // no object can be constructed

    /**
     * Returns a specific element in Mata {@code real} matrix {@code name}, identified by row and column coordinates
     *
     * @param name name of Mata matrix
     * @param r row index
     * @param c column index
     * @return a specific element in the given matrix A[i,j]
     */
    public static native double getMataRealAt( String name, long r, long c );

    /**
     * @deprecated
     */
    @Deprecated
    public static double getMataRealAt( String name, int r, int c ) { return getMataRealAt(name,(long)r,(long)c); }

    /**
     * Returns a specific element in Mata {@code complex} matrix {@code name}, identified by row and column coordinates
     *
     * @param name name of Mata matrix
     * @param r row index
     * @param c column index
     * @return a double[] of the values
     */
    public static native double[] getMataCompAt( String name, long r, long c );

    /**
     * @deprecated
     */
    @Deprecated
    public static double[] getMataCompAt( String name, int r, int c ) { return getMataCompAt(name,(long)r,(long)c); }

    /**
     * Returns a specific element in Mata {@code string} matrix {@code name}, identified by row and column coordinates
     *
     * @param name name of Mata matrix
     * @param r row index
     * @param c column index
     * @return a single String value
     */
    public static native String getMataStringAt( String name, long r, long c );

    /**
     * @deprecated
     */
    @Deprecated
    public static String getMataStringAt( String name, int r, int c ) { return getMataStringAt(name,(long)r,(long)c); }

    /**
     * Returns the number of rows in matrix name
     *
     * @param name name of Mata matrix
     * @return rows in name
     */
    public static native long getMataRowTotal( String name );

    /**
     * @deprecated
     */
    @Deprecated
    public static int getMataRow( String name ) { return (int)getMataRowTotal(name); }

    /**
     * Returns the number of columns in matrix name
     *
     * @param name name of Mata matrix
     * @return columns in name
     */
    public static native long getMataColTotal( String name );
    /**
     * @deprecated
     */
    @Deprecated
    public static int getMataCol( String name ) { return (int)getMataColTotal(name); }

    /**
     * Retrieve element type in Mata
     *
     * @param name Mata matrix
     * @return element type
     */
    public static native String getMataEltype( String name );

    /**
     * Check if type is complex
     *
     * @param name name of Mata matrix
     * @return {@code true} for "complex"
     */
    public static boolean isTypeComplex( String name ) {
        // The constant-first equals returns false rather than throwing when getMataEltype returns
        // null.
        if("complex".equals(getMataEltype(name)))
            return true;

        return false;
    }

    /**
     * Check if type is string
     *
     * @param name name of Mata matrix
     * @return {@code true} for "string"
     */
    public static boolean isTypeString( String name ) {
        // As in isTypeComplex, a null eltype gives false rather than an exception.
        if("string".equals(getMataEltype(name)))
            return true;

        return false;
    }

    /**
     * Check if type is real
     *
     * @param name name of Mata matrix
     * @return {@code true} for "real"
     */
    public static boolean isTypeReal( String name ) {
        // One eltype string can equal only one of "complex", "string" and "real", so at most one
        // of the three checks is true.
        if("real".equals(getMataEltype(name)))
            return true;

        return false;
    }


    /**
     * Returns the entire Mata matrix object as a 1-dimensional Java array of type double[]
     *
     * @param name name of Mata matrix
     * @return double[]
     */
    @Deprecated
    public static native double[] getMataReal( String name );

    /**
     * Returns the entire Mata matrix object as a 1-dimensional Java array of type double[]
     *
     * @param name name of Mata matrix
     * @return 1d array
     */
    @Deprecated
    public static native double[] getMataComp( String name );

    /**
     * Returns the entire Mata matrix object as a 1-dimensional Java array of type String[]
     *
     * @param name name of Mata matrix
     * @return 1d array
     */
    @Deprecated
    public static native String[] getMataString( String name );
}
