package com.fendanex.sfi;

/**
 * The Matrix class provides access to existing Stata matrix objects, and also allows creating new Stata matrix objects.
 * <p>
 * All matrix elements are expressed as a double and passed via a 1-dimensional {@code double[]} array.
 */
public final class Matrix {
    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private Matrix() {}                             // NOT designed to be instanced in subclass

    /**
     * Returns the elements of an existing Stata matrix
     *
     * @param name name of matrix
     * @return an array of doubles containing the matrix elements
     */
    public static native double[] getMatrix(String name);

    /**
     * Returns the element at the given row and column of a row-major 1-dimensional array
     * @param matrix a double[]
     * @param colCount column length
     * @param row row index from 0..rowCount-1
     * @param col column index from 0..colCount-1
     * @return a double
     */
    public static double getAt(double[] matrix, int colCount, int row, int col) {
        // Row-major and 0-based: index row*colCount+col, so colCount 4, row 2, col 1 gives 9.
        // colCount must match the matrix's column count from getMatrixCol, otherwise elements of
        // other rows come back.
        return matrix[row*colCount+col];
    }

    /**
     * Number of rows of matrix name
     * @return row total of matrix name
     */
    public static native int getMatrixRow(String name);

    /**
     * Number of columns of matrix name
     * @return column total of matrix name
     */
    public static native int getMatrixCol(String name);

    /**
     * Returns the row names of matrix name
     */
    public static native String[] getMatrixRowNames(String name);

    /**
     * Returns the column names of matrix name
     */
    public static native String[] getMatrixColNames(String name);

    // Write Functions

    /**
     * Sets the row names of matrix name
     * 
     * @return return code
     * 
     * @param name name of matrix
     * @param labeler row names
     */
    public static native int setMatrixRowNames(String name, String[] labeler);

    /** See {@link #setMatrixRowNames(String, String[])}
     * @param name name of matrix
     * @param labeler column names
     */
    public static native int setMatrixColNames(String name, String[] labeler);


    /** see {@link #createMatrix(String, int, int, double, boolean)} */
    public static int createMatrix(String name, int rows, int cols, double value) {
        // The four-argument form passes false as the type flag to the native createMatrix.
        return createMatrix(name, rows, cols, value, false);
    }

    /**
     * Create new matrix name in the current matrix collection
     *
     * @param name name of matrix
     * @param type matrix type flag
     * @param rows number of rows
     * @param cols number of columns
     * @param value initial value
     * @return return code
     */
    public static native int createMatrix(String name, int rows, int cols, double value, boolean type);

    /**
     * Stores a value at the given row and column of matrix name
     *
     * @param name name of matrix
     * @param row row to modify
     * @param col column to modify
     * @param value value to set
     * @return return code
     */
    public static native int storeMatrixAt(String name, int row, int col, double value);

    /**
     * Converts a symmetric matrix to a standard matrix
     * @param name name of matrix
     * @return return code
     */
    public static native int convertSymmetricToStd(String name);
}
