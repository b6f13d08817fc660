/*
 * Extracts each entry of the zip archive named by the first argument, writing files and creating
 * folders under the working directory, and reports how many entries were handled. Entry names that
 * are relative resolve against the working directory, and absolute names are used as they stand.
 * An existing regular file is skipped unless the local j_replace is defined. A nonzero poll result
 * ends the loop early, and exceptions become return codes 601 or 692. The summary lines print for
 * every code but 601, while the three counts are stored as r-class scalars in every case.
 */
package com.fendanex.plugins.zip;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// unzip a file

public class StUnzipfile {
	/**
	 * Returns 0 on success, the poll code if interrupted, 601 when the archive cannot be found and
	 * 692 on any other I/O error.
	 */
	public static int unzipfile(String[] argv) {

		final int BUFFERSZ = 32768;
		byte[] unzipbuf = new byte[BUFFERSZ];
		StZipfileInfo zipInfo = new StZipfileInfo();
		int rc = 0;

		String filename = argv[0];

		final String replace  = Macro.getLocal("j_replace");

		Path wd = Paths.get(SFIToolkit.getWorkingDir());

		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		// references a file relative to the working directory if no path
		try (ZipFile zipfile = new ZipFile(wd.resolve(filename).toFile())) {
				// read zip file
                Enumeration<? extends ZipEntry> entries = zipfile.entries();
                while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory())
                    	zipInfo.total++;

                    // Polling comes after total is incremented, so an entry reached when an
                    // interrupt arrives counts in total but in neither skipped nor extracted.
                    if ((rc = SFIToolkit.pollnow()) != 0) {
                    	break;
                    }

            		// files in a zip can use relative or absolute paths
					Path path = Paths.get(entry.getName());
					Path absolute = path;
					if (!path.isAbsolute()) {
						absolute = wd.resolve(path);
					}
					
					File f = absolute.toFile();
					// Any defined j_replace value allows overwriting, and only an undefined one
					// blocks it; an existing directory is never blocked, so a folder entry that
					// already exists falls through to the directory branch.
					if (replace == null && f.exists() && ! f.isDirectory()) {
	                    SFIToolkit.display("    can't overwrite \"");
	                    SFIToolkit.display(entry.getName());
	                    SFIToolkit.display("\"; skipping\n");
	                    zipInfo.failed ++;
	                    continue;
					}
					
					if (entry.isDirectory()) {
						// ensure directory exists
						if (! f.exists())
							f.mkdirs();
					}
					else {
						// create directory path if needed
						Path dir = absolute.getParent();
						// The result of mkdirs is ignored because it is false when the folders
						// already exist, which is the common case for entries sharing a folder.
						dir.toFile().mkdirs();

                        SFIToolkit.displayln("    inflating: " + entry);
	                    // write the file
                        is = new BufferedInputStream(zipfile.getInputStream(entry));
                        int count;
                        FileOutputStream fos = new FileOutputStream(f);
                        // write the files to the disk
                        dest = new BufferedOutputStream(fos, BUFFERSZ);
                        // Each read fills at most BUFFERSZ bytes, and -1 marks the end of the
                        // entry, so a 70000-byte file takes three reads (32768, 32768, 4464).
                        while ((count = is.read(unzipbuf, 0, BUFFERSZ)) != -1) {
                           dest.write(unzipbuf, 0, count);
                        }
                        // close the file and stream
                        dest.flush();
                        dest.close();
                        is.close();
                        zipInfo.success++;
					} // not directory
                } // while

        } catch (FileNotFoundException | NoSuchFileException e) {
			// File does not exist
            SFIToolkit.errorln("file not found");
			// show more information (if streamview is open).
			if (! SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
	            SFIToolkit.errorln("    " + e.getMessage());
			}
    		rc = 601;
        } catch (IOException e) {
			// IO error
			if (! SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.errorln(e.getMessage());
			}
    		rc = 692;
        }

		// 601 means the archive was never opened, so there is nothing to summarise; the other
		// nonzero codes still print the partial counts.
		if (rc != 601) {
            SFIToolkit.displayln("");

            if (rc == 0)
            	SFIToolkit.displayln("successfully unzipped " + filename + " to current directory");
            else
            	SFIToolkit.errorln("extracting " + filename + " incomplete");
            SFIToolkit.displayln(String.format("total processed:  %,d", zipInfo.total));
            SFIToolkit.displayln(String.format("        skipped:  %,d", zipInfo.failed));
            SFIToolkit.displayln(String.format("      extracted:  %,d", zipInfo.success));
		}

        // Set even after a failure, so the caller sees how far extraction got.
        Scalar.setValue("extracted", zipInfo.success, Scalar.TYPE_RRETURN);
        Scalar.setValue("skipped", zipInfo.failed, Scalar.TYPE_RRETURN);
        Scalar.setValue("total", zipInfo.total, Scalar.TYPE_RRETURN);

        return rc;
    }
}
