/*
 * Runs one external command on its own thread for a TaskManager batch. start() counts the task
 * before its thread runs; run() launches the process, discards its output, registers it so the
 * manager can kill it, waits, and in finally unregisters it and reports completion, so the count
 * drops even if launching fails.
 */
package com.fendanex.plugins.threadit;

import com.fendanex.sfi.SFIToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Task implements Runnable
{
	private String taskDescription = null;
	private String execute = null; 
	private TaskManager tm = null;
	
	public Task(TaskManager tm, String execute, String taskDescription)
	{
		setTaskDescription(taskDescription);
		setExecute(execute);
		this.tm = tm;
	}
	
	
	public String getTaskDescription()
	{
		return taskDescription;
	}
	
	private void setTaskDescription(String taskDescription)
	{
		this.taskDescription = taskDescription;
	}


	public String getExecute()
	{
		return execute;
	}


	private void setExecute(String execute)
	{
		this.execute = execute;
	}

	@Override
	public void run()
	{
		Process p = null;
		TaskInfo ti = null;
		try
		{
			p = Runtime.getRuntime().exec(execute);
			drain(p.getInputStream());
			drain(p.getErrorStream());
			ti = new TaskInfo(this, p);
			// Registered only after exec succeeds; if exec throws, ti stays null and the removal
			// in finally is ignored by updateAccessList.
			tm.updateAccessList(ti, true);
			p.waitFor();
		}
		catch (IOException e)
		{
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
		}
		catch (InterruptedException e)
		{
			SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
		}
		finally
		{
			tm.updateAccessList(ti, false);
			tm.finish(taskDescription);
		}
	}
	
	/**
	 * Daemon threads copy the stream into a null sink so the child never blocks on a full pipe and
	 * the readers never keep the JVM alive.
	 */
	static void drain(final InputStream in)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					in.transferTo(OutputStream.nullOutputStream());
				}
				catch (IOException e)
				{
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void start()
	{
		Thread t = new Thread(this);
		// Counting before the thread starts lets a caller's count check see this task at once.
		tm.begin(taskDescription);
		t.start();
	}
}
