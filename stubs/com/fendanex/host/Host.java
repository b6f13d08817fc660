/*
 * Stand-in for the statistics program's host (not the real host): the controls of the JNI
 * library built from stubs/host, with which the runner sets the host's state up before a plug-in
 * runs (locals, Mata matrices, working directory, break, proxy settings) and reads what the host
 * showed and the results it was given.
 */
package com.fendanex.host;

public final class Host {
	private Host() {}

	/** Clears all state; the working directory becomes the process's. */
	public static native void reset();

	/** Sets a macro of the given Global type; a local "x" is the global-type macro "_x". */
	public static native void setMacro(String name, String value, int type);

	/** Sets a Mata string matrix, cells in row-major order. */
	public static native void setMatrix(String name, long rows, long cols, String[] cells);

	public static native void setWorkingDir(String dir);

	/** Polls report a break after the given number of polls (-1: never) or while the file exists. */
	public static native void setBreak(long afterPolls, String file);

	/** echo: output also goes to stdout and stderr; debug: errorDebug shows its text. */
	public static native void setShow(boolean echo, boolean debug);

	/** host null: no proxy; user null: no proxy authentication. */
	public static native void setProxy(String host, int port, String user, String password);

	public static native void setAgent(String agent);

	public static native void setVarCount(int count);

	/** All that was shown since the last reset: output, errors, commands handed to the host. */
	public static native String output();

	/** "name=value" for each scalar and macro of the given Global type (3: r()). */
	public static native String[] results(int type);
}
