/*
 * Pairs a Task with the Process it launched so TaskManager can find and destroy running processes.
 */
package com.fendanex.plugins.threadit;

class TaskInfo
{
	private Task task;
	private Process process;
	
	public TaskInfo(Task task, Process process)
	{
		setTask(task);
		setProcess(process);
	}

	public Task getTask()
	{
		return task;
	}

	private void setTask(Task task)
	{
		this.task = task;
	}

	public Process getProcess()
	{
		return process;
	}

	private void setProcess(Process process)
	{
		this.process = process;
	}
	
}
