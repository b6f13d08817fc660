/*
 * Stand-in for the statistics program's javacall command (not the real host): loads the host
 * stand-in library (stubs/host), sets the locals, matrices and settings given, calls the
 * plug-in's static method as the host would, then shows the r() results and the return code.
 *
 *   java -cp target/classes com.fendanex.host.Runner [options] CLASS METHOD [args...]
 *
 * Options: -lib FILE (default target/host/libfendanexhost.so), -local name=value,
 * -global name=value, -matrix name=a,b,c (a string column vector), -wd DIR, -break-after N,
 * -break-file FILE, -proxy host:port, -proxy-user user:password, -agent TEXT, -varcount N,
 * -debug, -quiet. A method taking String[] gets all args; one taking Strings gets one each.
 */
package com.fendanex.host;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class Runner {
	private static final int TYPE_GLOBAL = 1;
	private static final int TYPE_RRETURN = 3;
	private static String loaded;

	private Runner() {}

	public static void main(String[] args) throws Exception {
		int rc = run(args);
		// like the host, stay while the plug-in's own threads (a download, a dialog) go on
		waitForThreads();
		System.exit(rc == 0 ? 0 : 1);
	}

	/** Runs one call; returns the plug-in's return code. */
	public static int run(String[] argv) throws Exception {
		String lib = System.getProperty("fendanex.host.lib", "target/host/libfendanexhost.so");
		for (int i = 0; i + 1 < argv.length; i++)
			if (argv[i].equals("-lib"))
				lib = argv[i + 1];
		load(lib);
		Host.reset();
		String proxyHost = null, proxyUser = null, proxyPassword = null;
		int proxyPort = 0;
		long breakAfter = -1;
		String breakFile = null;
		boolean echo = true, debug = false;
		int i = 0;
		for (; i < argv.length && argv[i].startsWith("-"); i++) {
			String opt = argv[i];
			if (opt.equals("-debug")) { debug = true; continue; }
			if (opt.equals("-quiet")) { echo = false; continue; }
			if (i + 1 >= argv.length)
				throw new IllegalArgumentException(opt + " needs a value");
			String v = argv[++i];
			String name = v.contains("=") ? v.substring(0, v.indexOf('=')) : v;
			String value = v.contains("=") ? v.substring(v.indexOf('=') + 1) : "";
			switch (opt) {
				case "-lib": break;
				case "-local": Host.setMacro("_" + name, value, TYPE_GLOBAL); break;
				case "-global": Host.setMacro(name, value, TYPE_GLOBAL); break;
				case "-matrix": {
					String[] cells = value.split(",", -1);
					Host.setMatrix(name, cells.length, 1, cells);
					break;
				}
				case "-wd": Host.setWorkingDir(new File(v).getAbsoluteFile().toPath().normalize().toString()); break;
				case "-break-after": breakAfter = Long.parseLong(v); break;
				case "-break-file": breakFile = new File(v).getAbsolutePath(); break;
				case "-proxy":
					proxyHost = v.substring(0, v.lastIndexOf(':'));
					proxyPort = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
					break;
				case "-proxy-user":
					proxyUser = v.contains(":") ? v.substring(0, v.indexOf(':')) : v;
					proxyPassword = v.contains(":") ? v.substring(v.indexOf(':') + 1) : "";
					break;
				case "-agent": Host.setAgent(v); break;
				case "-varcount": Host.setVarCount(Integer.parseInt(v)); break;
				default: throw new IllegalArgumentException("unknown option " + opt);
			}
		}
		if (argv.length - i < 2)
			throw new IllegalArgumentException("usage: Runner [options] CLASS METHOD [args...]");
		Host.setShow(echo, debug);
		Host.setBreak(breakAfter, breakFile);
		Host.setProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
		String[] args = Arrays.copyOfRange(argv, i + 2, argv.length);

		int rc = call(Class.forName(argv[i]), argv[i + 1], args);
		if (echo) {
			for (String r : Host.results(TYPE_RRETURN))
				System.out.println("r(" + r.substring(0, r.indexOf('=')) + ") = " + r.substring(r.indexOf('=') + 1));
			System.out.println(rc == 0 ? "rc 0" : "r(" + rc + ");");
		}
		return rc;
	}

	private static synchronized void load(String lib) {
		String path = new File(lib).getAbsolutePath();
		if (loaded == null) {
			System.load(path);
			loaded = path;
		}
	}

	/** Calls the static METHOD(String[]) or METHOD(String, ...), private or not, as javacall does. */
	private static int call(Class<?> cls, String name, String[] args) throws Exception {
		Method found = null;
		Object[] params = null;
		for (Method m : cls.getDeclaredMethods()) {
			if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()))
				continue;
			Class<?>[] types = m.getParameterTypes();
			if (types.length == 1 && types[0] == String[].class) {
				found = m;
				params = new Object[] { args };
				break;
			}
			if (types.length == args.length && Arrays.stream(types).allMatch(t -> t == String.class)) {
				found = m;
				params = args;
			}
		}
		if (found == null)
			throw new NoSuchMethodException(cls.getName() + "." + name + " taking " + args.length + " strings or String[]");
		found.setAccessible(true);
		try {
			Object r = found.invoke(null, params);
			return r instanceof Number ? ((Number) r).intValue() : 0;
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(cause instanceof Exception ? (Exception) cause : e));
			return SFIToolkit.RC_GENERAL_EXCEPTION;
		}
	}

	/** Waits until no thread but this one and the VM's own keep the program alive. */
	public static void waitForThreads() throws InterruptedException {
		for (;;) {
			Thread other = null;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t != Thread.currentThread() && t.isAlive() && !t.isDaemon() && !t.getName().equals("DestroyJavaVM"))
					other = t;
			if (other == null)
				return;
			other.join();
		}
	}
}
