package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Implements reading from URL and storing URL to file, using the proxy
 * settings from Stata.
 */
public class StWebTools {

	/**
	 * Load proxy settings from Stata.
	 */
	public static void loadStataProxySettings() {
		StUrlExtender.loadStataProxySettings();
	}

	/**
	 * Do background download.
	 * 
	 * @param args the URL and the output file
	 * @return the integer containing 0 as return code
	 */
	private static int doBackgroundDownload(String[] args) {
		// The caller always gets 0 at once; the download's return code is discarded and failures
		// appear only in debug output. Fewer than two args makes the new thread fail, not the
		// caller.
		Thread t = new Thread(() -> StWebTools.saveToFileQuietly(args[0], args[1]));
		t.start();
		return (0);
	}
	
	/**
	 * Save data from url to file.
	 * 
	 * @param url_str the input URL
	 * @param saveas  the output file
	 * @return the return code
	 */
	private static int saveToFileQuietly(String url_str, String saveas) {
		int i=0,rc = 0;
		loadStataProxySettings();
		File f = new File(saveas);
		try {
			URLConnection conn = null;
			HttpURLConnection hConn = null;
			int respCode = 200;
			URL url = new URL(url_str);
			conn = url.openConnection();
			conn.connect();
			Map<String, List<String>> header = conn.getHeaderFields();
			SFIToolkit.errorDebug("header: " + header.toString() + "\n");
			if (conn instanceof HttpURLConnection) {
				// Load the HttpURLConnection where to look for errors with
				// the website and parsing.
				hConn = (HttpURLConnection) conn;
				// Check error code with the website.
				respCode = hConn.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK) {
					SFIToolkit.errorDebug(hConn.getResponseMessage() + "\n");
					hConn.disconnect();
					return (respCode);
				}
			}
			// The output file is opened only after a 200 response, so a failed request leaves no
			// file. There is no progress bar and no break check.
			try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			    BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));) {
			
			    // Read URL stream to file.
			    while ((i = bis.read()) != -1) {
				    bos.write(i);
                } 
				
			}
		}
		catch (IOException ex) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(ex));
			// Any IOException, including SSL and unknown-host failures, maps to the single
			// positive code 5100.
			return(SFIToolkit.RC_GENERAL_EXCEPTION);
		}
		return(rc);		
	}
}
