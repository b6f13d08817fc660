package com.fendanex.plugins.threadit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendanex.host.Host;
import com.fendanex.host.Runner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Real commands run through the host stand-in; a break stops them. */
public class TaskManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shellRunsCommandAndBreakStopsIt() throws Exception {
		File made = new File(tmp.getRoot(), "made");
		assertEquals(0, Runner.run(new String[] { "-quiet", "com.fendanex.plugins.threadit.TaskManager", "shell", "touch " + made }));
		assertTrue(made.exists());

		long start = System.nanoTime();
		assertEquals(1, Runner.run(new String[] { "-quiet", "-break-after", "3", "com.fendanex.plugins.threadit.TaskManager", "shell", "sleep 30" }));
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
	}

	@Test
	public void repeatTaskRunsEachArgumentWithLabels() throws Exception {
		File a = new File(tmp.getRoot(), "a"), b = new File(tmp.getRoot(), "b"), c = new File(tmp.getRoot(), "c");
		assertEquals(0, Runner.run(new String[] { "-quiet", "-local", "TM_BIN=touch", "-local", "TM_PROC=2", "-local", "TM_USE_LABELS=1",
				"com.fendanex.plugins.threadit.TaskManager", "repeatTask", a.getPath(), "first", b.getPath(), "second", c.getPath(), "third" }));
		assertTrue(a.exists() && b.exists() && c.exists());
		String out = Host.output();
		assertTrue(out, out.contains("starting - first") && out.contains("starting - third") && out.contains("     ...   second"));
	}

	@Test
	public void breakStopsRepeatTask() throws Exception {
		long start = System.nanoTime();
		assertEquals(1, Runner.run(new String[] { "-quiet", "-break-after", "80", "-local", "TM_BIN=sleep", "-local", "TM_PROC=2",
				"com.fendanex.plugins.threadit.TaskManager", "repeatTask", "30", "30", "30" }));
		// both running sleeps are killed: their tasks finish long before 30 s
		while (Host.output().split("     \\.\\.\\.   30", -1).length < 3 && System.nanoTime() - start < 10_000_000_000L)
			Thread.sleep(50);
		assertEquals(3, Host.output().split("     \\.\\.\\.   30", -1).length);
	}

	@Test(timeout = 20000)
	public void commandsWritingMoreThanAPipeHoldsFinish() throws Exception {
		assertEquals(0, Runner.run(new String[] { "-quiet", "com.fendanex.plugins.threadit.TaskManager", "shell", "head -c 1000000 /dev/zero" }));
		assertEquals(0, Runner.run(new String[] { "-quiet", "-local", "TM_BIN=head", "com.fendanex.plugins.threadit.TaskManager", "repeatTask", "-c1000000 /dev/zero" }));
	}
}
