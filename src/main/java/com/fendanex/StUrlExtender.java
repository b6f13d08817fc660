package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Implements reading from URL and storing URL to file, using the proxy
 * settings from Stata.
 */
final class StUrlExtender {
	/******************************************
	 * Native C interfaces
	 ******************************************/
	/**
	 * Native C interface. Shows in percent the progress termination based on current
	 * progress and max possible progress.
	 * 
	 * @param current the current progress
	 * @param max     the max possible progress
	 */
	static native void status_show_percent(double current, double max);

	/**
	 * Native C interface. Determines whether the proxy is enabled.
	 * 
	 * @return the boolean enabled/disabled.
	 */
	static native boolean getProxyEnabled();

	/**
	 * Native C interface. Gets the proxy host.
	 * 
	 * @return the proxy host name
	 */
	static native String getProxyHost();

	/**
	 * Native C interface. Gets the proxy port.
	 * 
	 * @return the port number of the proxy
	 */
	static native int getProxyPort();

	/**
	 * Native C interface. Determines whether proxy authentication is enabled.
	 * 
	 * @return the boolean enabled/disabled.
	 */
	static native boolean getProxyAuthEnabled();

	/**
	 * Native C interface. Gets the proxy user name.
	 * 
	 * @return the string representing the user name
	 */
	static native String getProxyUser();

	/**
	 * Native C interface. Gets the proxy user password.
	 * 
	 * @return the string representing the user password
	 */
	static native String getProxyPasswd();

	/**
	 * Get agent.
	 * 
	 * @return the agent as string
	 */
	static native String getAgent();

	/**
	 * Load proxy settings from Stata.
	 */
	static void loadStataProxySettings() {
		// These are JVM-wide system properties, so every later connection in the process uses
		// them. The agent is set on every call, whether or not a proxy is enabled.
		System.setProperty("http.agent", getAgentString());
		System.setProperty("https.agent", getAgentString());
		System.setProperty("ftp.agent", getAgentString());
		if (getProxyEnabled()) {
			// One host and port from Stata is applied to all three schemes.
			System.setProperty("http.proxyHost", getProxyHost());
			System.setProperty("http.proxyPort", new Integer(getProxyPort()).toString());
			System.setProperty("https.proxyHost", getProxyHost());
			System.setProperty("https.proxyPort", new Integer(getProxyPort()).toString());
			System.setProperty("ftp.proxyHost", getProxyHost());
			System.setProperty("ftp.proxyPort", new Integer(getProxyPort()).toString());
            if (getProxyAuthEnabled()) {
            	// Clears the JDK's list of schemes disabled for proxy tunneling, so Basic
            	// credentials can reach the proxy during an HTTPS CONNECT.
            	System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
				Authenticator.setDefault(new ProxyAuth(getProxyUser(), getProxyPasswd()));
				System.setProperty("http.proxyUser", getProxyUser());
				System.setProperty("https.proxyUser", getProxyUser());
				System.setProperty("ftp.proxyUser", getProxyUser());
				System.setProperty("http.proxyPassword", getProxyPasswd());
				System.setProperty("https.proxyPassword", getProxyPasswd());
				System.setProperty("ftp.proxyPassword", getProxyPasswd());
			} else {
				// Replaces any Authenticator installed by an earlier call, so earlier credentials
				// are no longer offered.
				Authenticator.setDefault(new ProxyAuth("", ""));
				System.clearProperty("http.proxyUser");
				System.clearProperty("https.proxyUser");
				System.clearProperty("ftp.proxyUser");
				System.clearProperty("http.proxyPassword");
				System.clearProperty("https.proxyPassword");
				System.clearProperty("ftp.proxyPassword");
			}
		} else {
			// Only host and port are cleared here; user, password and the default Authenticator
			// from an earlier call stay as they were.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("ftp.proxyHost");
			System.clearProperty("ftp.proxyPort");
		}
	}

	/**
	 * Get agent string. Remove the header prefix and carriage return and new
	 * line characters if any.
	 * 
	 * @return the agent as string.
	 */
	static String getAgentString() {
		String uAgent = getAgent();
		// replace removes every occurrence, not only the leading one. Example: "User-Agent: X\r\n"
		// becomes "X".
		if (uAgent.startsWith("User-Agent: ")) {
			uAgent = uAgent.replace("User-Agent: ", "");
		}
		// CR and LF are removed everywhere in the string, but only when it ends with one of them.
		if ((uAgent.endsWith("\n")) || (uAgent.endsWith("\r"))) {
			uAgent = uAgent.replace("\r", "");
			uAgent = uAgent.replace("\n", "");
		}
		return (uAgent);
	}

	/******************************************
	 * Constructors
	 ******************************************/
	/**
	 * Constructor.
	 * 
	 */
	public StUrlExtender() {
		super();
	}

	/**
	 * Save data from url to file.
	 * 
	 * @param url_str the input URL
	 * @param fname   the output file
	 * @return the return code
	 * @throws Exception if copying from URL to file fails.
	 */
	public static int saveToFile(String url_str, String fname) throws Exception {
		BufferedOutputStream bos = null;
		int rc = 0;
		// The file is created or truncated before any network access, so a failed download leaves
		// it empty or partial.
		File f = new File(fname);
		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
		} catch (IOException e) {
			SFIToolkit.error("unable to open " + fname + " for writing\n");
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			// -603 means the output file could not be opened; otherwise the code comes from
			// saveToFileU.
			return -603;
		}
		try {
			// If saveToFileU throws anyway, rc stays 0 and only the debug log shows the failure.
			rc = saveToFileU(url_str, bos);
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			}
		}
		return (rc);
	}

	/**
	 * Save data from url to file.
	 * 
	 * @param url_str the input URL
	 * @param bos     the BufferedOutputStream object to use to save the URL stream
	 * @return the return code
	 */
	private static int saveToFileU(String url_str, BufferedOutputStream bos) {
		URLConnection conn = null;
		HttpURLConnection hConn = null;
		BufferedInputStream bis = null;
		int length = 0;
		int rc = 0;
		int respCode = 200;
		// Catch order matters: SSLHandshakeException extends SSLException, and the SSL,
		// unknown-host, malformed-URL and connect exceptions all extend IOException. Each must
		// come before its parent or its specific code is never returned.
		try {
			// Reloaded on every download, so changes to Stata's proxy settings take effect on the
			// next call.
			loadStataProxySettings();
			URL url = new URL(url_str);
			conn = url.openConnection();
			conn.connect();
			// This is -1 when the length is unknown or above Integer.MAX_VALUE; the progress bar
			// then gets only its opening and closing calls.
			length = conn.getContentLength();
			Map<String, List<String>> header = conn.getHeaderFields();
			SFIToolkit.errorDebug("header: " + header.toString() + "\n");
			// Non-HTTP connections such as file: skip the status check.
			if (conn instanceof HttpURLConnection) {
				// Load the HttpURLConnection where to look for errors with
				// the website and parsing.
				hConn = (HttpURLConnection) conn;
				// Check error code with the website.
				respCode = hConn.getResponseCode();
				// Any status other than 200, including an unfollowed redirect, is returned as the
				// code itself, e.g. 404.
				if (respCode != HttpURLConnection.HTTP_OK) {
					SFIToolkit.errorDebug(hConn.getResponseMessage() + "\n");
					hConn.disconnect();
					return (respCode);
				}
			}

		} catch (SSLHandshakeException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			SFIToolkit.error(e.getMessage() + "\n");
			return (-5100);
		} catch (SSLException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			SFIToolkit.error(e.getMessage() + "\n");
			return (-5100);
		} catch (UnknownHostException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (2);
		} catch (MalformedURLException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (11);
		} catch (ConnectException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (4);
		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (7);
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			return (-1);
		}

		try {
			int i = 0;
			int current = 0;

			// Read URL stream to file.
			bis = new BufferedInputStream(conn.getInputStream());

			// Show progress bar for 0 percent
			StUrlExtender.status_show_percent(0.0, (double) length);
			while ((i = bis.read()) != -1) {
				bos.write(i);

				// Advance in progress bar.
				current++;
				if (length > 0) {
					// Example: length 250000 gives modsize 2500, about 100 updates. Under 100
					// bytes modsize is 0 and every byte updates.
					int modsize = length / 100;
					if (modsize == 0) {
						StUrlExtender.status_show_percent(current, length);
					} else if ((current % modsize == 0) || current == length) {
						// current == length forces a final update when length is not a multiple of
						// modsize, e.g. 250 bytes with modsize 2.
						StUrlExtender.status_show_percent(current, length);
					}
				}

				// Check if CTRL+Break was pushed.
				if (SFIToolkit.pollstd() > 0) {
					// A user break returns 1; bytes already written stay in the file.
					rc = SFIToolkit.RC_BREAK;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			SFIToolkit.error("file " + url_str + " not found\n");
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			rc = -601;
		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			rc = 7;
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
			rc = -1;
		} finally {
			// Close progress bar.
			StUrlExtender.status_show_percent(0.0, 0.0);

			// Close the input stream.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
			}
		}
		return (rc);
	}
}
