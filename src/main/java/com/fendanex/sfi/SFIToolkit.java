package com.fendanex.sfi;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SFIToolkit is a set of miscellaneous routines for interacting with Stata.
 */
public final class SFIToolkit {
    /**
     * RC = 5100: general exception
     */
    public static final int		RC_GENERAL_EXCEPTION	= 5100;
    /**
     * RC = 5101: general error
     */
    public static final int		RC_GENERAL_ERROR	= 5101;
    /**
     * RC = 198: syntax error
     */
    public static final int		RC_SYNTAX_ERROR	= 198;

    /**
     * RC = 1: break */
    public static final int		RC_BREAK		= 1;

    /**
     * Static access only. The private constructor keeps instances from being created.
     */
    private SFIToolkit() {}                         // NOT designed to be instanced in subclass

    /**
     * Displays the text in the Stata Results window
     * @param text
     */
    public static native void display(String text);

    /**
     * Displays the text in the Stata Results window with a newline appended
     * @param s text
     */
    public static void displayln(String s) {
        // Appends "\n" rather than the platform line separator.
        SFIToolkit.display(s+"\n");
    }

    /**
     * Displays the text in the Stata Results window as an error
     * @param text
     */
    public static native void error(String text);

    /**
     * Same as {@link #error(String)} with a newline appended
     * @param s message
     */
    public static void errorln(String s) {
        // Same as displayln, but sent to the error channel.
        SFIToolkit.error(s+"\n");
    }

    /**
     * Displays debug error text
     * @param text
     */
    public static native boolean errorDebug(String text);

    /**
     * Executes a Stata command
     * @param command
     * @param bDisplayResults
     * @return return code
     */
    public static native int executeCommand(String command, boolean bDisplayResults);

    /**
     * Yields control to Stata
     * @return poll result
     */
    public static native int pollstd();

    /**
     * See {@link #pollstd}
     * @return poll result
     */
    public static native int pollnow();

    /**
     * Returns temporary names
     * @return Stata temporary name
     */
    public static native String getTempName();

    /**
     * Returns temporary file name
     * @return Stata temporary file
     */
    public static native String getTempFile();

    /**
     * Returns the current working directory
     * @return current directory
     */
    public static native String getWorkingDir();

    /**
     * Check that name is a valid Stata object name
     * @param name input for valid name check
     * @return {@code true} if the tested string is valid
     */
    public static native boolean isValidName(String name);

    /**
     * Check that name is a valid Stata variable name (so not of the format str#)
     * @param s input for valid name check
     * @return {@code true} if the tested string is valid
     */
    public static boolean isValidVariableName( String s ) {
        // Starts from isValidName. The str# test below can only turn a valid result false, never
        // the reverse.
        boolean res = true;

        res = isValidName(s);
        // Rejects names such as "str10" that read as a string storage type: "str" followed by text
        // that parses as an int. "strength" and plain "str" stay valid. startsWith is
        // case-sensitive, so "Str10" is not caught here.
        if( res && s.startsWith("str") && s.length() >= 4 ) {
            String suffix = s.substring(3,s.length());
            try {
                // parseInt also accepts a leading sign, so any remaining text of that form counts
                // as str#.
                Integer.parseInt(suffix);
                res = false;
            } catch (NumberFormatException e) {
                // not of the form str#, so the name stays valid
            }
        }

        return res;
    }

    /**
     * Formats a double with the given Stata format
     * @param value the double to be formatted
     * @param fmt format string (i.e. %9.2f)
     * @return String representation of the double value
     */
    public static native String formatValue( double value, String fmt );

    /**
     * Stata version of the caller
     * @return caller version
     */
    public static native double getCallerVersion();

    /**
     * Converts the stack trace of the exception to a string
     * @param exception
     * @return String of exception trace info
     */
    public static String stackTraceToString( Exception exception ) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        // printStackTrace writes the cause chain as well, so the string matches what would go to
        // standard error.
        exception.printStackTrace( pw );
        return sw.toString();
    }

    /**
     * Call Garbage Collector to run
     * <p>Uses methods totalMemory() and System.gc()</p>
     */
    public static void callGC() {
        Runtime r = Runtime.getRuntime();
        long memBefore = r.totalMemory();
        long memAfter = 0;
        // Repeats collection while each round shrinks the total heap, and stops once totalMemory
        // after GC is no lower than before. For example, 512 to 384 MB, then 384 to 384 MB, ends
        // after two rounds. memAfter starts at 0, so at least one round always runs.
        while( memBefore > memAfter ) {
            memBefore = r.totalMemory();
            // System.gc is only a request to the JVM, so the heap may not shrink and the loop can
            // end after one round.
            System.gc();
            System.gc();
            memAfter = r.totalMemory();
        }
    }
}
