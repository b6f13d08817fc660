/*
 * Builds a zip archive at the path in the local j_saving from the file and folder names in a
 * one-column Mata string matrix named by the first argument. Each nonempty row is resolved against
 * the working directory; folders are walked recursively and files added directly, both through
 * zipOneFile, which writes one entry and updates the StZipfileInfo counters shared across the run.
 * The archive itself is left out if it turns up among the inputs. A nonzero code stops the rows
 * and deletes the archive; otherwise a summary prints and r-class scalars are set. globalRC and
 * zipbuf are static, so their state is shared by every call.
 */
package com.fendanex.plugins.zip;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Mata;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StZipfile {
	final static int BUFFERSZ = 32768;
	/**
	 * Carries the result out of the anonymous file visitor, which cannot assign the enclosing
	 * local rc.
	 */
	static int globalRC = 0;
	/**
	 * One buffer reused for every file that zipOneFile copies.
	 */
	static byte[] zipbuf = new byte[BUFFERSZ];

	public static int zipfile(String[] args) {
    	
		String matrixName = args[0];
        StZipfileInfo zipInfo = new StZipfileInfo();
		int rc = 0;

		long cols = Mata.getMataColTotal(matrixName);
		final String saving = Macro.getLocalSafe("j_saving");
		final boolean allowAbsolutePath = Macro.getLocal("j_allow_absolute_path") != null;
		final Path wd = Paths.get(SFIToolkit.getWorkingDir());
		// A matrix with more than one column is rejected before the archive file is created.
		if (cols != 1) {
			return SFIToolkit.RC_SYNTAX_ERROR;
		}

		// resolve saving path relative to working directory
		Path tmp = Paths.get(saving);
		if (! tmp.isAbsolute()) {
			tmp = wd.resolve(tmp);
		}
		// Normalising lets the later compareTo checks match inputs such as "./out.zip" against a
		// save path of "out.zip".
		final Path savePath = tmp.normalize();
		
		try (FileOutputStream fos = new FileOutputStream(savePath.toFile())) {
            // ensure close of fos
            try (ZipOutputStream zos = new ZipOutputStream(fos)) {
	            // ensure close of zos
					// set compression level if specified
					String sLevel = Macro.getLocal("j_compression_level");
					if (sLevel != null) {
						try {
							// A non-numeric value throws NumberFormatException, a subclass of
							// IllegalArgumentException, and setLevel throws the same for a level
							// outside 0 to 9 or -1; both give a syntax error, which keeps the row
							// loop from starting and leads to the archive being deleted.
							int level = Integer.parseInt(sLevel);
				            zos.setLevel(level);
				        }
				        catch (IllegalArgumentException nfe) {
				        	rc = SFIToolkit.RC_SYNTAX_ERROR;
				        }
					}

       
            	// read files and folders, zip
            	long rows = Mata.getMataRowTotal(matrixName);
            	long col = 0;
            	// The rc == 0 test also stops the loop before its first row when the compression
            	// level was rejected.
            	for (long row = 0; rc == 0 && row < rows; row++) {
					final String element = Mata.getMataStringAt(matrixName, row, col);
					if (! element.isEmpty()) {
						// element might be relative to working directory
						Path p = Paths.get(element);

						// compute absolute path and a flag that indicates if caller passed absolute path
						boolean bAbsolute;
						Path absolute = p;
						if (! p.isAbsolute()) {
							absolute = wd.resolve(p);
							bAbsolute = false;
						}
						else 
							bAbsolute = true;

						absolute = absolute.normalize();
						if (Files.isDirectory(absolute)) {
							// Reset before each walk so the result of an earlier folder cannot
							// leak into this one.
							globalRC = 0;
							Files.walkFileTree(absolute, new SimpleFileVisitor<Path>() {
							      @Override
							      public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
							    	// add the file to the zip file
							    	if (savePath.compareTo(file) != 0)
							    		globalRC = zipOneFile(zos, wd, file, bAbsolute, allowAbsolutePath, zipInfo);
							    	// skip most errors, unless rc is nonzero
							    	if (globalRC == 0)
							    		return FileVisitResult.CONTINUE;
							    	else
							    		return FileVisitResult.TERMINATE;
							      }
							});
							// Any nonzero result from the walk becomes rc and breaks the row loop
							// below.
							rc = globalRC;
						}
						else {
							if (savePath.compareTo(absolute) != 0)
								rc = zipOneFile(zos, wd, absolute, bAbsolute, allowAbsolutePath, zipInfo);
						}
						if (rc != 0) {
							break;
						}
					}
				} // end for row in matrix
             } // try2         
        }
		catch (FileNotFoundException e) {
    		if (! SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
    			SFIToolkit.errorln(e.getMessage());
    		rc = 601;
        }
		catch (IOException e) {
    		if (! SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
    			SFIToolkit.errorln(e.getMessage());
    		rc = 692;
        }

		if (rc == 0) {
            SFIToolkit.displayln(String.format("total processed:  %,d", zipInfo.total));
            SFIToolkit.displayln(String.format("        skipped:  %,d", zipInfo.failed));
            SFIToolkit.displayln(String.format("       archived:  %,d", zipInfo.success));
            Scalar.setValue("archived", zipInfo.success, Scalar.TYPE_RRETURN);
            Scalar.setValue("skipped", zipInfo.failed, Scalar.TYPE_RRETURN);
            Scalar.setValue("total", zipInfo.total, Scalar.TYPE_RRETURN);
            Scalar.setValue("compressed_size", zipInfo.compressedSize, Scalar.TYPE_RRETURN);
            Scalar.setValue("processed_size", zipInfo.uncompressSize, Scalar.TYPE_RRETURN);
            // The ratio is compressed over uncompressed bytes, for example 300 over 1000 gives
            // 0.3.
            Scalar.setValue("compression_ratio", (double) zipInfo.compressedSize / (double) zipInfo.uncompressSize, Scalar.TYPE_RRETURN);
        }
        else {
			// remove the zip file
			try {
				// A partly written archive is removed; a failure to delete it is only shown in the
				// debug stream.
				Files.delete(savePath);
			}
	        catch (IOException e) {
	    		SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
	        }
		}
		
		return rc;
	}

	/**
	 * Names the entry from the input path: a relative input becomes relative to workDir
	 * (/home/u/data/a.csv under /home/u gives data/a.csv), and an absolute input loses its root
	 * (/tmp/a.csv gives tmp/a.csv) unless absolute paths are allowed. Returns the poll code, or 0
	 * even when an unreadable file is skipped, so a walk continues past it.
	 */
	private static int zipOneFile(ZipOutputStream zos, final Path workDir, Path path, boolean isPathAbsolute, boolean allowAbsolutePath, StZipfileInfo info) throws IOException {
		
		Path absolute = path;
		long bytesTotal = 0;
		long compressedSize = 0;
		
		if (! isPathAbsolute) {
			// make path relative to working dir
			path = workDir.relativize(path);
		}
		else if (! allowAbsolutePath) {
			// make path relative to root. Because "path" is an absolute path, we know it has a root.
			path = path.getRoot().relativize(path);
		}
		
		int rc = 0;
		// Polled before the file is counted, so an interrupt leaves total unchanged for this file.
		if ((rc = SFIToolkit.pollnow()) != 0) {
			return rc;
		}

        // open the file to read
        SFIToolkit.display("    adding: " + path.toString());
        info.total++;
		FileInputStream in = null;
		try {
			in = new FileInputStream(absolute.toString());
		}
		catch (FileNotFoundException e) {
			info.failed++;
	        SFIToolkit.displayln("\nerror reading " + path.toString() + "; skipping");
			return 0;
		}
		
		// add item to zip file
		try {
        ZipEntry ze = new ZipEntry(path.toString());
        zos.putNextEntry(ze);
        
        // read the file and write to zip file
        
        int byteCount;
        while ((byteCount = in.read(zipbuf))  > 0) {
           zos.write(zipbuf, 0, byteCount);
           bytesTotal += byteCount;
        }
        
		// close zip entry
		zos.closeEntry();
		
		// The compressed size is known only once closeEntry has finished the entry.
		compressedSize = ze.getCompressedSize();
		info.compressedSize += compressedSize;
		info.uncompressSize += bytesTotal;
		info.success++;

		// For example 1000 bytes compressed to 300 gives 70 percent; a file that grows gives a
		// negative value and is reported as stored 0 percent.
		double percent = (1.0 - (double) compressedSize / bytesTotal) * 100;
		if (percent <= 0)
			SFIToolkit.displayln(String.format(" (stored 0%%)"));
		else
			SFIToolkit.displayln(String.format(" (deflated %.0f%%)", percent));
		
		}
		finally {
		// close input file
		try {
			if (in!=null){
				in.close();
			}
		}
		catch (IOException e) { }
		}
		
		return rc;
	}
}
