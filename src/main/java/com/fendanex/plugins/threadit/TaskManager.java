/*
 * Runs external commands in parallel up to a limit read from local macros, or runs one command in
 * the foreground, polling the host between waits so a nonzero poll result stops the work. Tasks
 * report start and end through begin and finish, which keep the running count, and register their
 * processes through updateAccessList so killAll can destroy them.
 */
package com.fendanex.plugins.threadit;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TaskManager
{
	private int threadCount = 0;
	
	List<TaskInfo> taskList = new ArrayList<TaskInfo>();
	
	public synchronized void begin(String description)
	{
		setThreadCount(getThreadCount() + 1);
		SFIToolkit.displayln("starting - " + description);
	}
	
	public synchronized void finish(String description)
	{
		SFIToolkit.displayln("     ...   " + description + "");
		setThreadCount(getThreadCount() - 1);
	}

	/**
	 * A null entry comes from a task whose process never started and is ignored.
	 */
	public synchronized void updateAccessList(TaskInfo task, boolean bAdd)
	{
		if (task == null)
			return;
		if (bAdd)
			taskList.add(task);
		else 
			taskList.remove(task);
	}
	
	public synchronized void killAll()
	{
		for (int i = 0; i < taskList.size(); i++)
			taskList.get(i).getProcess().destroy();
	}
	
	public synchronized int getThreadCount()
	{
		return threadCount;
	}

	private void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}

	/**
	 * Runs args[0] and waits in 100 ms steps, destroying the process when pollnow returns nonzero;
	 * returns the last poll result, or 0 if the process could not be started.
	 */
	public static int shell(String args[])
	{
		Process p = null;
		int rc = 0;
		try
		{
			p = Runtime.getRuntime().exec(args[0]);
			Task.drain(p.getInputStream());
			Task.drain(p.getErrorStream());
			while (p.isAlive())
			{
				if ((rc=SFIToolkit.pollnow()) != 0)
					p.destroy();
				p.waitFor(100, TimeUnit.MILLISECONDS);
			}
		}
		catch (IOException e)
		{
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
		}
		catch (InterruptedException e)
		{
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
		}
		return rc;
	}

	public static int repeatTask(String args[])
	{
		String executable = Macro.getLocalSafe("TM_BIN");
		String tasks[] = args;
		// A TM_PROC that is not an integer gives the default, 1, so tasks run one at a time.
		int jobs = getIntOpt("TM_PROC", 1);
		// A nonempty TM_USE_LABELS makes arguments alternate command and label: with TM_BIN "bin"
		// and args a, A, b, B, the calls are "bin a" labelled A and "bin b" labelled B; a trailing
		// command without a label uses itself.
		boolean argsHasLabels = 0 != "".compareTo(Macro.getLocalSafe("TM_USE_LABELS"));
		
		int rc = 0;
	
		TaskManager tm = new TaskManager();
		
		try
		{
			for (int i = 0; i < tasks.length; i++)
			{
				String call = executable + " " + tasks[i];
				SFIToolkit.errorDebug(call + "\n");
				String label = tasks[i]; // label is task by defaut
				// if labels are set, get it
				if (argsHasLabels && i + 1 < tasks.length)
				{
					label = tasks[++i];
				}
				Task task = new Task(tm, call, label);
				task.start();
				// After each start the loop blocks while the running count is at the limit: with
				// jobs 2, the third task starts only after one of the first two finishes.
				while (tm.getThreadCount() >= jobs)
				{
					if ((rc = SFIToolkit.pollnow()) != 0)
					{
						// Only RC_BREAK kills the running processes; any other nonzero result
						// returns and leaves them running.
						if (rc == SFIToolkit.RC_BREAK)
							tm.killAll();
						return rc;
					}
					Thread.sleep(25);
				}
				if ((rc = SFIToolkit.pollnow()) != 0)
				{
					if (rc == SFIToolkit.RC_BREAK)
						tm.killAll();
					return rc;
				}
			}
			// Waits for the tasks still running once all have been started.
			while (tm.getThreadCount() > 0)
			{
				if ((rc = SFIToolkit.pollnow()) != 0)
				{
					if (rc == SFIToolkit.RC_BREAK)
						tm.killAll();
					return rc;
				}
				Thread.sleep(25);
			}
			return 0;
		}
		catch (InterruptedException e)
		{
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
			return 0;
		}
	}
	
	private static int getIntOpt(String macroName, int defaultValue)
	{
		String macro = Macro.getLocalSafe(macroName);
		int value = defaultValue;
		
		try
		{
			value = Integer.parseInt(macro); 
		}
		catch (NumberFormatException ignore)
		{
			
		}
		return value;
	}
}
