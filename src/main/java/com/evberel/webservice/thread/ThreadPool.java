/*
 * Schedules ConfigChangeAwareAsyncTask objects through one shared instance. enqueue only adds a
 * task to the waiting list. startTasks moves tasks into a running map keyed by task id and starts
 * them on AsyncTask.THREAD_POOL_EXECUTOR, and remove drops a task and then calls startTasks to
 * fill the freed slot. Both collections are static, and most methods lock on the instance. The
 * other helpers look up or remove tasks by id, prefix, exact class, workstep document or sync
 * state id.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps track of running and queued tasks.
 *
 * Tasks are added to the queue via enqueue(). startTasks() moves queued tasks to the running ones
 * as long as fewer than MAX_PARALLEL_TASKS are running. Tasks that are waiting for credentials
 * stay in the queue.
 */
public class ThreadPool
{	
	// ============================================================================
	// Member
	// ============================================================================

	private static int MAX_PARALLEL_TASKS = 5;
	
	/**
	 * Created on first call to sharedInstance(), whose constructor replaces MAX_PARALLEL_TASKS
	 * with the value from resources.
	 */
	private static ThreadPool sharedInstance = null;
	
	/**
	 * Insertion-ordered map from task id to running task; putting a second task with the same id
	 * replaces the first.
	 */
	private static LinkedHashMap<String,ConfigChangeAwareAsyncTask> mTasksRunning = new LinkedHashMap<String,ConfigChangeAwareAsyncTask>();
	/**
	 * Queued tasks in enqueue order; startTasks scans from the front, so earlier tasks start first
	 * unless they are waiting for credentials.
	 */
	private static ArrayList<ConfigChangeAwareAsyncTask> mTasksQueued = new ArrayList<ConfigChangeAwareAsyncTask>();
	

	// ============================================================================
	// Constructor
	// ============================================================================

	private ThreadPool()
	{
		// Parses the limit from a string resource; a non-numeric value throws
		// NumberFormatException and zero or less throws RuntimeException, so no instance is stored
		// with a limit below 1.
		MAX_PARALLEL_TASKS = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_max_parallel_tasks));
		if(MAX_PARALLEL_TASKS <= 0) 
		{
			throw new RuntimeException("The \"pref_default_max_parallel_tasks\" flag in defaults.xml can not be less than 1." +
					"Please check the defaults.xml.");
		}
		
	}

	public static ThreadPool sharedInstance()
	{
		if(sharedInstance == null) 
		{
			sharedInstance = new ThreadPool();
		}
		
		return sharedInstance;
	}

	// ============================================================================
	// Public Methods
	// ============================================================================

	public void enqueue(ConfigChangeAwareAsyncTask task)
	{
		// Task in Liste einfügen
		synchronized (this)
		{
			mTasksQueued.add(task);
			
			String logMessage = "ThreadPool enqueue: task " + task + ", mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size();
			SIGNificantLog.d(logMessage);
		}
		
		// Runs after the lock is released; the task does not start here but on a later startTasks
		// call.
		SessionTimeOutHandler.checkWebServiceSession();
	}

	public void remove(String taskID)
	{
		// Task entfernen			
		SIGNificantLog.d("ThreadPool removing task mit id: " + taskID);

		synchronized (this)
		{
			mTasksRunning.remove(taskID);
			
			// The list is changed inside the for-each and the loop breaks right away, which avoids
			// ConcurrentModificationException; only the first case-insensitive id match is
			// removed.
			for (ConfigChangeAwareAsyncTask task : mTasksQueued)
			{
				if(task.mTaskID.equalsIgnoreCase(taskID)) 
				{
					mTasksQueued.remove(task);
					break;
				}
			}
			
			String logMessage = "ThreadPool remove: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size();
			SIGNificantLog.d(logMessage);
		}
		
		// Called after the lock is released and refills the slot of the removed task; startTasks
		// takes the lock again itself.
		startTasks();	
	}

	public ConfigChangeAwareAsyncTask get(String taskID)
	{
		// ermittelt den Task mit seiner id - im RunningTasks und in Queued!
		ConfigChangeAwareAsyncTask task = null;

		synchronized (this) 
		{
			// Running tasks match by exact key, queued ones by case-insensitive id; the queue loop
			// has no break, so the last matching queued task wins.
			task = mTasksRunning.get(taskID);
			if (task == null)
			{
				for (ConfigChangeAwareAsyncTask taskQueued : mTasksQueued)
				{
					if (taskQueued.mTaskID.equalsIgnoreCase(taskID)) 
					{
						task = taskQueued;
					}
				}
			}
		}
		
		return task;
	}
	
	public List<ConfigChangeAwareAsyncTask> getTasksWithWorkstepId(String workstepID) {
		// An empty id returns null instead of an empty list; a null id throws
		// NullPointerException.
		if (workstepID.isEmpty())
			return null;

		List<ConfigChangeAwareAsyncTask> foundTasks = new ArrayList<ConfigChangeAwareAsyncTask>();
		synchronized (this) 
		{
			// Matching uses contains, so a partial id matches: "12" finds a task whose workstep id
			// is "A123". Running tasks come first in the result.
			List<ConfigChangeAwareAsyncTask> mTasksRunning_list = new ArrayList(mTasksRunning.values());
			for (ConfigChangeAwareAsyncTask runninTask : mTasksRunning_list) 
			{
				if ((runninTask.mWorkstepId != null && runninTask.mWorkstepId.contains(workstepID)) || (runninTask.mWorkstepDocument != null && runninTask.mWorkstepDocument.getWorkstepId().contains(workstepID))) 
				{
					foundTasks.add(runninTask);
				}
			}
			
			for (ConfigChangeAwareAsyncTask queuedTask : mTasksQueued)
			{
				if ((queuedTask.mWorkstepId != null && queuedTask.mWorkstepId.contains(workstepID)) || (queuedTask.mWorkstepDocument != null && queuedTask.mWorkstepDocument.getWorkstepId().contains(workstepID))) 
				{
					foundTasks.add(queuedTask);
				}
			}
		}

		return foundTasks;
	}

	// Startet die neuen Tasks
	@SuppressLint("NewApi")
	public void startTasks() 
	{
		// Tasks von Queued nach Running bringen, wenn freie Slots vorhanden
		synchronized (this) 
		{	
			int index = 0;
			
			// Example: limit 5, 4 running, queue A (waiting), B, C. A is skipped and index becomes
			// 1. B starts, C shifts to index 1, and the loop stops at 5 running with A and C still
			// queued.
			while ((mTasksRunning.size() < MAX_PARALLEL_TASKS) && (mTasksQueued.size() > index))
			{
				ConfigChangeAwareAsyncTask task = mTasksQueued.get(index);
				
				if (task.isWaitingForCredentials())
				{
					index++;
					continue;
				}
				
				mTasksRunning.put(task.mTaskID, task);
				// index is not advanced after a start, because remove(index) shifts the next task
				// into this slot.
				mTasksQueued.remove(index);

				task.start(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			String logMessage = "ThreadPool startTasks: mTasksRunning " + mTasksRunning.size() + ", mTasksQueued " + mTasksQueued.size();
			SIGNificantLog.d(logMessage);
			
		}
	}

	public int runningTasksOfType(Class type)
	{
		return runningTasksOfTypeWithSyncStateId(type, null);		
	}
	
	/**
	 * A null second argument counts running tasks of exactly this class with status RUNNING;
	 * otherwise the task's mSyncStateId must also equal it. Subclasses are not counted, because
	 * the test uses getClass() ==.
	 */
	public int runningTasksOfTypeWithSyncStateId(Class type, String String)
	{
		// zaehlen, wieviele running Tasks es von dem type gibt
		int result = 0;
		
		synchronized (this) 
		{
			if (String == null) 
			{
					for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
					{
					// Tasks in the map whose status is still PENDING or already FINISHED are not
					// counted.
					if ((entry != null) && (entry.getValue() != null) && ((entry.getValue().getClass()) == type) && (entry.getValue().getStatus() == AsyncTask.Status.RUNNING)) 
					{
						result += 1;
					}
				}
			}
			else
			{
					for (Map.Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet()) 
					{
					if ((entry != null) && (entry.getValue() != null) && (mTasksRunning != null)) 
					{							
						if(entry.getKey() != null)
						{
								if ((mTasksRunning.get(entry.getKey()) != null) && (mTasksRunning.get(entry.getKey()).mSyncStateId != null) && (entry.getValue().getClass() == type) && (entry.getValue().getStatus() == AsyncTask.Status.RUNNING) && ((mTasksRunning.get(entry.getKey())).mSyncStateId.equals(String))) 
								{
									result += 1;
								}
						}						
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Removes matching tasks from both collections and passes each to
	 * GeneralUtils.removeAsyncWebServiceTask. A null workstep matches every task of the class;
	 * otherwise mWorkstepDocument must be the same object. It does not call startTasks afterwards.
	 */
	public void removeTasksOfTypeOfWorkstep(Class classType, WorkstepDocument workstep)
	{
		// Stoppen aller Tasks dieses Types (unabh. von status)
		ArrayList<String> runningToRemove = new ArrayList<String>();
		
		synchronized (this) 
		{
			if (workstep == null)
			{
				// Keys are collected first and removed after the loop, because removing from the
				// map while iterating its entries throws ConcurrentModificationException.
				for (Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
				{
					if ((entry.getValue().getClass()) == classType)
					{
						runningToRemove.add(entry.getKey());						
					}
				}				
			}
			else 
			{
				for (Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
				{
					if ((entry.getValue().getClass()) == classType && mTasksRunning.get(entry.getKey()).mWorkstepDocument == workstep) 
					{
						runningToRemove.add(entry.getKey());
					}
				}
			}
	
			for (String task : runningToRemove) 
			{
				ConfigChangeAwareAsyncTask currenttask = mTasksRunning.get(task);
				mTasksRunning.remove(task);
				GeneralUtils.removeAsyncWebServiceTask(currenttask);
			}
					
			ArrayList<ConfigChangeAwareAsyncTask> queuedToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();
			
			if (workstep == null)
			{
				for (ConfigChangeAwareAsyncTask task : mTasksQueued) 
				{
					if ((task.getClass()) == classType)
					{						
						queuedToRemove.add(task);
					}
				}
			}
			else
			{
				for (ConfigChangeAwareAsyncTask task : mTasksQueued) 
				{
					if ((task.getClass()) == classType && task.mWorkstepDocument == workstep) 
					{						
						queuedToRemove.add(task);
					}
				}
			}
			
			for (ConfigChangeAwareAsyncTask task : queuedToRemove) 
			{				
				mTasksQueued.remove(task);
				GeneralUtils.removeAsyncWebServiceTask(task);
			}
		}
	}	
	
	/**
	 * Same two-pass removal as removeTasksOfTypeOfWorkstep, matching mSyncStateId with equals; a
	 * null syncstateid removes every task of the class.
	 */
	public void removeTasksOfTypeWithSyncstateId(Class classType, String syncstateid)
	{
		// Stoppen aller Tasks dieses Types (unabh. von status) mit der syncstateid in mTasksRunning
		ArrayList<String> runningToRemove = new ArrayList<String>();

		synchronized (this) 
		{
			if(syncstateid == null)
			{
				for (Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
				{
					if ((entry.getValue().getClass()) == classType)
					{
						runningToRemove.add(entry.getKey());
					}
				}
			}
			else 
			{
				for (Entry<String, ConfigChangeAwareAsyncTask> entry : mTasksRunning.entrySet())
				{
					// equals is called on the non-null argument, so a task with a null
					// mSyncStateId just fails to match.
					if (((entry.getValue().getClass()) == classType) && (syncstateid.equals(mTasksRunning.get(entry.getKey()).mSyncStateId)))
					{
						runningToRemove.add(entry.getKey());
					}
				}
			}
	
			for (String task : runningToRemove) 
			{
				ConfigChangeAwareAsyncTask currenttask = mTasksRunning.get(task);		
				mTasksRunning.remove(task);
				GeneralUtils.removeAsyncWebServiceTask(currenttask);
			}
					
			ArrayList<ConfigChangeAwareAsyncTask> queuedToRemove = new ArrayList<ConfigChangeAwareAsyncTask>();			
			
			if(syncstateid == null)
			{
				for (ConfigChangeAwareAsyncTask task : mTasksQueued) 
				{
					if ((task.getClass()) == classType)
					{
						queuedToRemove.add(task);
					}
				}				
			}
			else 
			{
				for (ConfigChangeAwareAsyncTask task : mTasksQueued) 
				{
					if (((task.getClass()) == classType) && (syncstateid.equals(task.mSyncStateId)))
					{							
						queuedToRemove.add(task);
					}
				}				
			}
			
			for (ConfigChangeAwareAsyncTask task : queuedToRemove) 
			{				
				mTasksQueued.remove(task);
				GeneralUtils.removeAsyncWebServiceTask(task);
			}
		}
	}	
		
	public void removeTasksOfType(Class type) 
	{
		removeTasksOfTypeOfWorkstep(type, null);		
	}
	
	public boolean taskExists(String taskID)
	{
		synchronized (this) 
		{
			// Unlike get and remove, this compares queued ids case-sensitively.
			if (mTasksRunning.get(taskID) != null)
			{
				return true;
			}
			else
			{
				ArrayList<ConfigChangeAwareAsyncTask> queued = mTasksQueued;
				boolean found = false;
				
				for(ConfigChangeAwareAsyncTask task : queued)
				{
					if(task.mTaskID.equals(taskID))
					{
						found = true;
						break;
					}
				}
				
				return found;
			}
		}
	}
	
	/**
	 * The prefix match is case-sensitive; an empty prefix returns true whenever any task is
	 * running or queued.
	 */
	public boolean taskExistsWithPrefix(String prefix)
	{
		synchronized (this) 
		{
			Collection<ConfigChangeAwareAsyncTask> tasksContainer = mTasksRunning.values();
					
			for (ConfigChangeAwareAsyncTask task : tasksContainer)
			{
				if (task.mTaskID.startsWith(prefix))
				{					
					return true;
				}
			}
			
			ArrayList<ConfigChangeAwareAsyncTask> queued = mTasksQueued;
			for(ConfigChangeAwareAsyncTask task : queued)
			{
				if(task.mTaskID.startsWith(prefix))
				{
					return true;
				}
			}
			
			return false;
		}
	}	
	
	public LinkedHashMap<String,ConfigChangeAwareAsyncTask> getTasksRunning()
	{
		synchronized (this) 
		{
			// Returns the live map itself, so whatever the caller does with it later happens
			// outside this lock.
			return mTasksRunning;			
		}
	}
	
	public ArrayList<ConfigChangeAwareAsyncTask> getTasksQueued()
	{
		return mTasksQueued;
	}
	
	/**
	 * Replaces the whole running map; null is ignored and the current map is kept.
	 */
	public void setTasksRunning(LinkedHashMap<String,ConfigChangeAwareAsyncTask> tasks)
	{	
		if(tasks == null)
			return;
		
		synchronized(this){
			mTasksRunning = tasks;
		}		
	}	
	
	public void setTasksQueued(ArrayList<ConfigChangeAwareAsyncTask> tasksQueued)
	{
		if(tasksQueued == null)
			return;
		
		synchronized(this){
			mTasksQueued = tasksQueued;
		}
	}
	
	/**
	 * Searches only the queue, comparing ids case-sensitively, and returns null when no queued
	 * task matches.
	 */
	public ConfigChangeAwareAsyncTask getFromQueue(String taskId){
		ConfigChangeAwareAsyncTask taskResult = null;		
		synchronized(this){
			for(ConfigChangeAwareAsyncTask task : mTasksQueued){
				if(task.mTaskID.equals(taskId)){
					taskResult = task;
					break;
				}
			}
		}
		return taskResult;
	}
	
	/**
	 * Removes through the list's equals-based remove rather than by id, and does not call
	 * startTasks.
	 */
	public void removeFromQueue(ConfigChangeAwareAsyncTask task){
		if(task == null)
			return;
		
		synchronized(this){
			mTasksQueued.remove(task);
		}
	}

	/**
	 * Drops each queued task that reports waiting for credentials; other queued tasks and all
	 * running tasks stay.
	 */
	public void removeWaitingForCredentialsTasksFromQueue()
	{
		synchronized(this)
		{
			if (mTasksQueued == null)
			{
				return;
			}

			// Tasks are collected first and then removed with removeAll, because removing inside
			// the for-each would throw.
			Collection<ConfigChangeAwareAsyncTask> tasksToDelete = new ArrayList<ConfigChangeAwareAsyncTask>();
			for (ConfigChangeAwareAsyncTask task : mTasksQueued)
			{
				if (!task.isWaitingForCredentials())
				{
					continue;
				}

				tasksToDelete.add(task);
			}

			mTasksQueued.removeAll(tasksToDelete);
		}
	}
	
	/**
	 * Returns the limit the constructor parsed from resources, which replaced the initial 5.
	 */
	public int getMaxRunningTasks()
	{
		return MAX_PARALLEL_TASKS;
	}
}
