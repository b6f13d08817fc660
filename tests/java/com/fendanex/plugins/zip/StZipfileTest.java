package com.fendanex.plugins.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendanex.host.Host;
import com.fendanex.host.Runner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zip and unzip through the host stand-in, in a working directory that is not the process's. */
public class StZipfileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** r(name), as the host's results list it ("name=value") */
	private static double r(String name) {
		for (String r : Host.results(3))
			if (r.startsWith(name + "="))
				return Double.parseDouble(r.substring(name.length() + 1));
		throw new AssertionError("no r(" + name + ")");
	}

	private static int run(String... args) throws Exception {
		List<String> all = new ArrayList<>();
		Collections.addAll(all, "-quiet");
		Collections.addAll(all, args);
		return Runner.run(all.toArray(new String[0]));
	}

	/** A working directory with folder/b.txt, folder/sub/c.txt and a.txt, zipped into out.zip. */
	private File zipped() throws Exception {
		File wd = tmp.newFolder("wd");
		Files.createDirectories(wd.toPath().resolve("folder/sub"));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			b.append(i).append('\n');
		Files.writeString(wd.toPath().resolve("folder/b.txt"), b);
		Files.writeString(wd.toPath().resolve("folder/sub/c.txt"), "c");
		Files.writeString(wd.toPath().resolve("a.txt"), "hello");
		int rc = run("-wd", wd.getPath(), "-local", "j_saving=out.zip", "-local", "j_compression_level=9",
				"-matrix", "files=folder,a.txt,missing.txt", "com.fendanex.plugins.zip.StZipfile", "zipfile", "files");
		assertEquals(0, rc);
		return wd;
	}

	@Test
	public void zipsFolderAndFileIntoWorkingDirectory() throws Exception {
		File wd = zipped();
		assertEquals(4, r("total"), 0);
		assertEquals(3, r("archived"), 0);
		assertEquals(1, r("skipped"), 0);
		long processed = Files.size(wd.toPath().resolve("folder/b.txt")) + 6;
		assertEquals(processed, r("processed_size"), 0);
		assertTrue(r("compressed_size") < processed);
		assertEquals(r("compressed_size") / processed, r("compression_ratio"), 1e-9);
		assertTrue(Host.output().contains("error reading missing.txt; skipping"));
		try (ZipFile z = new ZipFile(new File(wd, "out.zip"))) {
			assertEquals(3, z.size());
			assertArrayEquals(Files.readAllBytes(wd.toPath().resolve("folder/b.txt")),
					z.getInputStream(z.getEntry("folder/b.txt")).readAllBytes());
			assertEquals("c", new String(z.getInputStream(z.getEntry("folder/sub/c.txt")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("hello", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void unzipsIntoEmptyAndFilledDirectories() throws Exception {
		File zip = new File(zipped(), "out.zip");
		Path into = tmp.newFolder("into").toPath();
		String[] unzip = { "-wd", into.toString(), "com.fendanex.plugins.zip.StUnzipfile", "unzipfile", zip.getPath() };

		assertEquals(0, run(unzip));
		assertEquals(3, r("extracted"), 0);
		assertEquals("c", Files.readString(into.resolve("folder/sub/c.txt")));
		assertEquals("hello", Files.readString(into.resolve("a.txt")));

		// filled: existing files are kept unless j_replace is set
		Files.writeString(into.resolve("a.txt"), "mine");
		Files.delete(into.resolve("folder/sub/c.txt"));
		assertEquals(0, run(unzip));
		assertEquals(1, r("extracted"), 0);
		assertEquals(2, r("skipped"), 0);
		assertEquals("mine", Files.readString(into.resolve("a.txt")));
		assertEquals("c", Files.readString(into.resolve("folder/sub/c.txt")));

		String[] replace = { "-local", "j_replace=replace", "-wd", into.toString(), "com.fendanex.plugins.zip.StUnzipfile", "unzipfile", "../wd/out.zip" };
		assertEquals(0, run(replace));
		assertEquals(3, r("extracted"), 0);
		assertEquals("hello", Files.readString(into.resolve("a.txt")));
	}

	@Test
	public void missingZipGives601() throws Exception {
		assertEquals(601, run("-wd", tmp.getRoot().getPath(), "com.fendanex.plugins.zip.StUnzipfile", "unzipfile", "none.zip"));
		assertTrue(Host.output().contains("file not found"));
	}

	@Test
	public void breakStopsUnzipAndZip() throws Exception {
		File wd = zipped();
		Path into = tmp.newFolder("into").toPath();
		assertEquals(1, run("-break-after", "1", "-wd", into.toString(), "com.fendanex.plugins.zip.StUnzipfile", "unzipfile", "../wd/out.zip"));
		assertEquals(1, r("extracted"), 0);
		assertEquals(2, r("total"), 0);
		assertFalse(Files.exists(into.resolve("a.txt")));

		assertEquals(1, run("-break-after", "1", "-wd", wd.getPath(), "-local", "j_saving=again.zip",
				"-matrix", "files=folder", "com.fendanex.plugins.zip.StZipfile", "zipfile", "files"));
		assertFalse(new File(wd, "again.zip").exists());
	}

	@Test
	public void aCompressionLevelOutOfRangeGives198AndLeavesNoArchive() throws Exception {
		File wd = tmp.newFolder("wd");
		Files.writeString(wd.toPath().resolve("a.txt"), "hello");
		assertEquals(198, run("-wd", wd.getPath(), "-local", "j_saving=out.zip", "-local", "j_compression_level=12",
				"-matrix", "files=a.txt", "com.fendanex.plugins.zip.StZipfile", "zipfile", "files"));
		assertFalse(new File(wd, "out.zip").exists());
	}
}
