/*
 * Runs request packages on a set of priority pools of worker threads, each pool draining its own
 * deque of tasks. A package added through add() goes to a pool picked from its action's priority.
 * A worker polls it and runs ctrlRunnable.execute, which may answer it from the local database
 * through sqlcontroller or send it to the server through hostResolver and networkCtrl; failed
 * sends are queued again on the DELAYED pool. pakhandler turns messages whose what is a pakstatus
 * ordinal into callbacks and broadcasts responses to JSON filters. The four regular pools exist
 * only between the first registerUser and the last unregisterUser; ONESHOT is built in the
 * constructor and CMDCACHE on demand.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ixralor.goods.listsprovider.ListProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Runs request packages (controller.pakkage) on priority thread pools,
 * answering them from the local cache or from the server.
 */
public class controller
{
	static final String APPSRV_HOSTNAME_DEBUG = "debug-server.example";
	static final String APPSRV_HOSTNAME_RELEASE = "app-server.example";
	static final int APPSRV_PORT_DEBUG = 5002;
	/**
	 * The release port is defined as the debug port, so both server modes use the same port unless
	 * hostResolver.setPortOverride sets another.
	 */
	static final int APPSRV_PORT_RELEASE = APPSRV_PORT_DEBUG;
	static final String APPSRV_IP_BOTDBG = "203.0.113.10";
	static final int APPSRV_PORT_BOTDBG = 443;
	/**
	 * Milliseconds networkCtrl.waitForSlot sleeps between attempts to take a network slot.
	 */
	private static final int NET_AWAIT_TIME = 100;
	private static final int MAX_RETRIES = 65536;
	private static final long RETRY_COMMANDS_EVERY = 5000;
	private static final long TIMEOUT_HOST_RESOLVE = 1000;
	/**
	 * Applied by each ctrlThreadFactory thread to itself as the first step of its run().
	 */
	static final int PRIORITY_REQTHREAD = android.os.Process.THREAD_PRIORITY_LOWEST;
	/**
	 * Polling interval in milliseconds for waitForUI while s_uiProcessing stays true.
	 */
	private static final long CHECK_QUEUE_EVERY = 100;
	private static final boolean CTRL_THREAD_RANDOM_DELAY = false;
	/**
	 * When true, a worker sleeps CTRL_THREAD_DEBUG_WAIT_TIME while holding both its run mutex and
	 * its pool's queue mutex, so every other worker of that pool stalls on the queue for that
	 * long.
	 */
	private static final boolean CTRL_THREAD_DEBUG_WAIT = false;
	private static final long CTRL_THREAD_DEBUG_WAIT_TIME = 2000;
	
	/**
	 * Set by the constructor, so get() returns the most recently built controller and is null
	 * until one exists; isAlive() tests exactly this field.
	 */
	private static controller s_controller = null;
	
	/**
	 * The four regular pools below are created by createPool() on the first registered user and
	 * set back to null by killThreadPoolIfExists() on the last; code reading them must expect
	 * null.
	 */
	private threadPool m_executorLow    = null;
	private threadPool m_executorMed    = null;
	private threadPool m_executorHigh   = null;
	private threadPool m_executorDelayed = null;
	private threadPool m_executorCmdCache = null;
	private threadPool m_executorOneshot = null;
	/**
	 * The deprecated ThreadPoolExecutor path; only startThread() assigns it.
	 */
	private ctrlExecutor m_executor = null;
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * Guards creation and shutdown of the regular pools and of the deprecated executor.
	 */
	private Object m_lockExecutor = new Object();
	
	private final static logger.incLogger m_incLoggerSent = new logger.incLogger();
	private final static logger.incLogger m_incLoggerFail = new logger.incLogger();
	private final static logger.incLogger m_incLogger     = new logger.incLogger();
	/**
	 * Static set of users, while registerUser and unregisterUser lock the controller instance; a
	 * user added twice counts once.
	 */
	private static HashSet<controllerUser> s_users = new HashSet<controllerUser>();
	
	/**
	 * Read by every worker at the top of its loop; while it is true each worker loops back at once
	 * without polling its queue or sleeping.
	 */
	static volatile boolean s_uiProcessing = false;
	
	/**
	 * Only the ONESHOT pool exists after construction; packages added before the first
	 * registerUser find their regular pool null and go to ONESHOT only when forceExec is set or
	 * the priority is ONESHOT.
	 */
	public controller(Context context)
	{
		s_controller = this;
		m_executorOneshot = new threadPool(threadPoolPriority.ONESHOT);
	}
	
	public static controller get()
	{
		return s_controller;
	}
	
	static boolean isAlive()
	{
		return null != s_controller;
	}
	
	public void onPakkageFail(pakkage pak)
	{
		// A failure always counts as one retry, so repeated failures move the package toward the
		// MAX_RETRIES abort.
		retryInternal(pak, true);
	}
	
	/**
	 * The MAX_RETRIES limit is checked on every call, whether or not incRetries is set. The abort
	 * starts once retries exceeds 65536, that is, from 65537 on. A
	 * re-queued pak goes to the DELAYED pool with delay set to RETRY_COMMANDS_EVERY (5000 ms), and
	 * execute() sleeps that long before doing anything. Returns true when the pak was re-queued.
	 */
	public boolean retryInternal(pakkage pak, boolean incRetries)
	{
		boolean retried = false;
		
		if(MAX_RETRIES < pak.retries)
		{
			logger.w(String.format("[%s] Retry maximum [%d] reached, aborting. (%s)", pak.getActionStr(), MAX_RETRIES, pak.getUUIDstr()), true);
			// On abort the package goes to sqlcontroller.cachePakIfNeeded instead of being queued
			// again.
			sqlcontroller.cachePakIfNeeded(pak);
		}
		else
		{
			if(incRetries)
			{
				pak.retries++;
			}
			
			pak.delay = RETRY_COMMANDS_EVERY;
			// The package's own forceExec is passed on, so that when no DELAYED pool exists the
			// retry can still fall back to the ONESHOT pool.
			add(pak, threadPoolPriority.DELAYED, pak.isForceExec());
			logger.w(String.format("[%s] Retrying %d / %d (%s)", pak.getActionStr(), pak.retries, MAX_RETRIES, pak.getUUIDstr()), true);
			retried = true;
		}
		
		return retried;
	}
	
	/**
	 * Plain runnables always go to the LOW pool; with no live controller or no LOW pool they are
	 * dropped without a log.
	 */
	public static void add(Runnable r)
	{
		if(isAlive())
		{
			get().addRun(r);
		}
	}
	
	public static UUID add(pakkage pak)
	{
		return add(pak, false);
	}
	
	/**
	 * Calls get() with no liveness check, so a controller must already exist; forceExec is always
	 * false here.
	 */
	public static UUID add(pakkage pak, threadPoolPriority priority)
	{
		return get().add(pak, priority, false);
	}
	
	/**
	 * Routes by the action's own prio field. A package with no recognised action is accepted only
	 * when its last request has type CMD_SENDPHOTO, which goes to MED; anything else is logged and
	 * null is returned. The returned UUID is the handle killTaskByUUID takes.
	 */
	public static UUID add(pakkage pak, boolean forceExec)
	{
		UUID uuid = null;
		
		if(isAlive())
		{
			if(null != pak)
			{
				protocol.actions action = pak.getAction();
				
				if(null != action)
				{
					uuid = get().add(pak, action.prio, forceExec);
				}
				else if(cmdtype.CMD_SENDPHOTO == pak.getRequest().type)
				{
					uuid = get().add(pak, threadPoolPriority.MED, forceExec);
				}
				else
				{
					logger.e(String.format("Cannot add pak with unrecognized action to ctrl!"), info.isDebug());
				}
			}
			else
			{
				logger.e(String.format("Cannot add null pak to ctrl!"), info.isDebug());
			}
		}
		else
		{
			logger.e(String.format("Cannot add pak [%s] to ctrl: it is dead!", pak.getActionStr()), info.isDebug());
		}
		
		return uuid;
	}
	
	/**
	 * The result reports only that retryInternal was called; whether the package was really queued
	 * again or aborted is not passed back.
	 */
	public static boolean retry(pakkage pak, boolean incRetries)
	{
		boolean retried = false;
		
		if(isAlive() && null != pak)
		{
			get().retryInternal(pak, incRetries);
			retried = true;
		}
		
		return retried;
	}
	
	private void addRun(Runnable r)
	{
		threadPool pool = m_executorLow;
		if(null != pool)
		{
			pool.put(r);
		}
	}
	
	/**
	 * ONESHOT and UNDEFINED fall into the default branch, so they use the MED pool while it
	 * exists. The ONESHOT pool is reached only when the chosen pool is null.
	 */
	private UUID add(pakkage pak, threadPoolPriority priority, boolean forceExec)
	{
		if(null != pak)
		{
			threadPool pool;
			
			switch(priority)
			{
			case CMDCACHE:
				if(null == m_executorCmdCache)
				{
					createPoolCmdCache();
				}
				pool = m_executorCmdCache;
				break;
			case HIGH:
				pool = m_executorHigh;
				break;
			case LOW:
				pool = m_executorLow;
				break;
			case DELAYED:
				pool = m_executorDelayed;
				break;
			default:
				pool = m_executorMed;
				break;
			}
			
			// Built with the default PRIORITY_MED; the pools do not order by this value, only the
			// deprecated executor does.
			ctrlRunnable r = new ctrlRunnable(pak);
			String action = r.pak.getActionStr();
			pak.getUUID();
			
			if(null != pool)
			{
				// The pool's debug flag follows the most recently added package and affects every
				// worker of that pool, not just this task.
				pool.setDbgBots(pak.isDbg());
				pool.put(r);
			}
			else
			{
				// With no pool for the priority, the task is run on a one-shot thread only if the
				// priority is ONESHOT or forceExec is set. For example, a DELAYED retry after the
				// last user unregistered, with forceExec false, is logged and null is returned.
				if(null == m_executorOneshot || (!threadPoolPriority.ONESHOT.equals(priority) && !forceExec))
				{
					logger.e(String.format("Failed to add pakkage to pool: %s", pak.getActionStr()));
					return null;
				}
				
				m_executorOneshot.setDbgBots(pak.isDbg());
				m_executorOneshot.put(r);
			}
			
			protocol.actions.ICON_GET.str.equals(action);
			
			return pak.getUUID();
		}
		
		return null;
	}
	
	/**
	 * Lists tasks of the deprecated executor; when that executor was never started getTasks()
	 * returns null and nothing is printed.
	 */
	public static void printTasks()
	{
		Set<Map.Entry<UUID, ctrlFuture>> tasks = get().getTasks();
		if(null != tasks)
		{
			util.printTasks(tasks, true);
		}
	}
	
	/**
	 * Uses the same priority-to-pool mapping as add(), including on-demand creation of CMDCACHE,
	 * and returns null for a null priority or a pool that does not exist.
	 */
	public threadPool getThreadPool(threadPoolPriority priority)
	{
		threadPool pool = null;
		
		if(null != priority)
		{
			switch(priority)
			{
			case CMDCACHE:
				if(null == m_executorCmdCache)
				{
					createPoolCmdCache();
				}
				pool = m_executorCmdCache;
				break;
			case HIGH:
				pool = m_executorHigh;
				break;
			case LOW:
				pool = m_executorLow;
				break;
			case DELAYED:
				pool = m_executorDelayed;
				break;
			default:
				pool = m_executorMed;
				break;
			}
		}
		
		return pool;
	}
	
	/**
	 * Locks the class and then the instance in doKillTaskByUUIDCustom. Only the MED pool is
	 * searched, so a task queued or running in LOW, HIGH, DELAYED, CMDCACHE or ONESHOT is not
	 * found by its UUID.
	 */
	public static synchronized void killTaskByUUID(UUID uuid)
	{
		if(null != uuid && isAlive())
		{
			get().doKillTaskByUUIDCustom(uuid);
		}
	}
	
	private synchronized void doKillTaskByUUIDCustom(UUID uuid)
	{
		if(null != m_executorMed)
		{
			m_executorMed.killThread(uuid);
		}
	}
	
	/**
	 * Removes the task from the deprecated executor's queue, cancels its future without
	 * interrupting, then interrupts the thread recorded in beforeExecute, logging all three
	 * outcomes.
	 */
	@Deprecated private synchronized void doCancelPakByUUID(UUID uuid)
	{
		Set<Map.Entry<UUID, ctrlFuture>> tasks = getTasks();
		
		if(null != tasks)
		{
			ctrlFuture task = getTaskByUUID(uuid);
			
			logger.d(String.format("ACTIVE THREAD COUNT BEFORE KILL: %d", m_executor.getActiveCount()), true);
			util.printTasks(tasks, true);
			
			if(null != task)
			{
				boolean removed = m_executor.getQueue().remove(task);
				boolean canceled = task.cancel(false);
				boolean interrupted = task.runnable.interrupt();
				
				util.printPak(task.runnable.pak, String.format("%s, %s, %s", removed ? "removed" : "not removed", canceled ? "canceled" : "not canceled", interrupted ? "interrupted" : "not interrupted"), true);
			}
			
			util.printTasks(tasks, true);
			logger.d(String.format("ACTIVE THREAD COUNT AFTER KILL: %d", m_executor.getActiveCount()), true);
		}
	}
	
	/**
	 * Linear scan of the deprecated executor's task map entries for a matching UUID; null when
	 * absent or when the executor was never started.
	 */
	@Deprecated private ctrlFuture getTaskByUUID(UUID uuid)
	{
		ctrlFuture future = null;
		
		synchronized(this)
		{
			Set<Map.Entry<UUID, ctrlFuture>> tasks = getTasks();
			
			if(null != tasks)
			{
				Iterator<Map.Entry<UUID, ctrlFuture>> it = tasks.iterator();
				
				while(it.hasNext())
				{
					Map.Entry<UUID, ctrlFuture> entry = it.next();
					
					if(entry.getKey().equals(uuid) && entry.getValue() instanceof ctrlFuture)
					{
						future = entry.getValue();
						break;
					}
				}
			}
		}
		
		return future;
	}
	
	@Deprecated private synchronized Set<Map.Entry<UUID, ctrlFuture>> getTasks()
	{
		Set<Map.Entry<UUID, ctrlFuture>> tasks = null;
		
		if(null != m_executor)
		{
			tasks = m_executor.getTasks().entrySet();
		}
		else
		{
			new IllegalStateException("the executor is not running yet!").printStackTrace();
		}
		
		return tasks;
	}
	
	/**
	 * Deprecated path: wraps the package and submits it to ctrlExecutor under m_lockExecutor, so
	 * it cannot race quitThreadIfExists.
	 */
	@Deprecated protected void proceedRequest(pakkage pak) throws IllegalStateException
	{
		AppGoods.getPerfLogger().start("proceedRequest", "controller");
		
		synchronized(m_lockExecutor)
		{
			ctrlRunnable r = new ctrlRunnable(pak);
			
			if(null != m_executor)
			{
				m_executor.submit(r);
			}
			else
			{
				new IllegalStateException("the executor is not running yet!").printStackTrace();
			}
		}
		
		AppGoods.getPerfLogger().stop("proceedRequest", "controller");
	}
	
	/**
	 * Pools are started only when this call really added the user and the set then holds exactly
	 * one, so registering the same user twice does not rebuild anything.
	 */
	public synchronized void registerUser(controllerUser user)
	{
		boolean added = s_users.add(user);
		int size = s_users.size();
		
		//the first user starts the pools
		if(added && 1 == size)
		{
			createPool();
		}
		
		logger.d(String.format("Controller user registered (%s, now %d users)!", user.toString(), size), info.DEBUG_CTRL_USERS);
	}
	
	/**
	 * Removing an unknown user while the set is empty runs the shutdown again, which does nothing
	 * because each pool is null-checked. CMDCACHE and ONESHOT are not shut down here.
	 */
	public synchronized void unregisterUser(controllerUser user)
	{
		s_users.remove(user);
		int size = s_users.size();
		
		//the last user stops the pools
		if(0 == size)
		{
			killThreadPoolIfExists();
		}
		
		logger.d(String.format("Controller user unregistered (%s, now %d users)!", user.toString(), size), info.DEBUG_CTRL_USERS);
	}
	
	public synchronized int getUsersCount()
	{
		return s_users.size();
	}
	
	@Deprecated private void quitThreadIfExists()
	{
		synchronized(m_lockExecutor)
		{
			if(null != m_executor)
			{
				m_executor.shutdown();
				m_executor = null;
			}
		}
	}
	
	@Deprecated private void startThread()
	{
		synchronized(m_lockExecutor)
		{
			m_executor = new ctrlExecutor();
			m_executor.allowCoreThreadTimeOut(true);
			logger.incLogger.sc("EXECUTOR STARTED");
		}
	}
	
	/**
	 * Blocks the calling thread, checking every CHECK_QUEUE_EVERY (100 ms); interrupts are
	 * swallowed, so only uiProcessing(false) ends the wait.
	 */
	static void waitForUI()
	{
		while(s_uiProcessing)
		{
			try
			{
				Thread.sleep(CHECK_QUEUE_EVERY);
			}
			catch(InterruptedException e) {}
		}
	}
	
	static boolean isUIProcessing()
	{
		return s_uiProcessing;
	}
	
	static void uiProcessing(boolean processing)
	{
		s_uiProcessing = processing;
	}
	
	/**
	 * Creates at most one pool per priority; ONESHOT and UNDEFINED are ignored. Regular pools
	 * start their worker threads inside the threadPool constructor.
	 */
	public void createPool(threadPoolPriority priority)
	{
		if(null != priority)
		{
			switch(priority)
			{
			case CMDCACHE:
				if(null == m_executorCmdCache)
				{
					m_executorCmdCache = new threadPool(threadPoolPriority.CMDCACHE);
				}
				break;
			case HIGH:
				if(null == m_executorHigh)
				{
					m_executorHigh = new threadPool(threadPoolPriority.HIGH);
				}
				break;
			case LOW:
				if(null == m_executorLow)
				{
					m_executorLow = new threadPool(threadPoolPriority.LOW);
				}
				break;
			case DELAYED:
				if(null == m_executorDelayed)
				{
					m_executorDelayed = new threadPool(threadPoolPriority.DELAYED);
				}
				break;
			case MED:
				if(null == m_executorMed)
				{
					m_executorMed = new threadPool(threadPoolPriority.MED);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * After a pool is shut down its field is null, so later adds for that priority go to ONESHOT
	 * only when forced, as in add().
	 */
	public void shutdownPool(threadPoolPriority priority)
	{
		if(null != priority)
		{
			switch(priority)
			{
			case CMDCACHE:
			{
				threadPool pool = m_executorCmdCache;
				if(null != pool)
				{
					pool.shutdown();
					m_executorCmdCache = null;
				}
				break;
			}
			case HIGH:
			{
				threadPool pool = m_executorHigh;
				if(null != pool)
				{
					pool.shutdown();
					m_executorHigh = null;
				}
				break;
			}
			case LOW:
			{
				threadPool pool = m_executorLow;
				if(null != pool)
				{
					pool.shutdown();
					m_executorLow = null;
				}
				break;
			}
			case DELAYED:
			{
				threadPool pool = m_executorDelayed;
				if(null != pool)
				{
					pool.shutdown();
					m_executorDelayed = null;
				}
				break;
			}
			case MED:
			{
				threadPool pool = m_executorMed;
				if(null != pool)
				{
					pool.shutdown();
					m_executorMed = null;
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Idempotent under m_lockExecutor; with the counts in threadPoolPriority this starts 2 + 4 + 2
	 * + 1 = 9 worker threads for LOW, MED, HIGH and DELAYED.
	 */
	private void createPool()
	{
		synchronized(m_lockExecutor)
		{
			if(null == m_executorLow)
			{
				m_executorLow = new threadPool(threadPoolPriority.LOW);
			}
			if(null == m_executorMed)
			{
				m_executorMed = new threadPool(threadPoolPriority.MED);
			}
			if(null == m_executorHigh)
			{
				m_executorHigh = new threadPool(threadPoolPriority.HIGH);
			}
			if(null == m_executorDelayed)
			{
				m_executorDelayed = new threadPool(threadPoolPriority.DELAYED);
			}
			
			logger.incLogger.sc("CUSTOM EXECUTORS STARTED");
			logger.autoLogger.incCounter("THREADPOOL CREATE", true);
		}
	}
	
	/**
	 * Synchronised on the controller instance rather than m_lockExecutor, matching
	 * shutdownPoolCmdCache, which a CMDCACHE worker calls when its workload is done.
	 */
	public synchronized void createPoolCmdCache()
	{
		if(null == m_executorCmdCache)
		{
			m_executorCmdCache = new threadPool(threadPoolPriority.CMDCACHE);
		}
	}
	
	public synchronized void shutdownPoolCmdCache()
	{
		if(null != m_executorCmdCache)
		{
			m_executorCmdCache.shutdown();
			m_executorCmdCache = null;
		}
	}
	
	/**
	 * Each pool's shutdown caches unfinished packages before the field is cleared; the error-level
	 * log marks every shutdown, not only failures.
	 */
	private void killThreadPoolIfExists()
	{
		synchronized(m_lockExecutor)
		{
			logger.autoLogger.incCounter("THREADPOOLS SHUTDOWN", true);
			
			if(null != m_executorLow)
			{
				m_executorLow.shutdown();
				m_executorLow = null;
			}
			if(null != m_executorMed)
			{
				m_executorMed.shutdown();
				m_executorMed = null;
			}
			if(null != m_executorHigh)
			{
				m_executorHigh.shutdown();
				m_executorHigh = null;
			}
			if(null != m_executorDelayed)
			{
				m_executorDelayed.shutdown();
				m_executorDelayed = null;
			}
			
			logger.e(String.format("executor disabled"), true);
		}
	}
	
	
	/**
	 * count is the size of each pool's worker array: the number of long-lived workers for regular
	 * pools and the most one-shot threads alive at once for ONESHOT.
	 */
	enum threadPoolPriority
	{
		LOW    ("LOW",    2),
		MED    ("MED",    4),
		HIGH   ("HIGH",   2),
		CMDCACHE ("CMDCACHE", 1),
		DELAYED ("DELAYED", 1),
		ONESHOT("ONESHOT", 2),
		UNDEFINED("UNDEF", 1)
		;
		
		String str;
		int count;
		
		threadPoolPriority(String s, int c)
		{
			str = s;
			count = c;
		}
	}
	
	
	/**
	 * A pool worker loops polling its parent's queue, running one task at a time and sleeping
	 * between cycles; a one-shot worker runs the runnable it was built with and then leaves the
	 * loop.
	 */
	static class worker extends Thread
	{
		private static final long SLEEP_DELAYED_DEFAULT = 2000;
		private static final long SLEEP_DEFAULT = 100;
		private threadPool m_parent = null;
		private long m_sleepTime = SLEEP_DEFAULT;
		private int id = -1;
		/**
		 * The current task; taken and cleared under runMutex so getPak() sees a consistent value.
		 */
		private volatile Runnable run = null;
		public Object runMutex = new Object();
		private volatile boolean busy = false;
		private volatile boolean canceled = false;
		private boolean oneShot = false;
		/**
		 * Set only after the loop exits, so the debug posts guarded by it are sent on every cycle
		 * for the thread's whole life.
		 */
		private boolean m_firstCycleOk = false;
		private SQLHelper m_activeSqlHelper = null;
		
		public void setCanceled(boolean c){ canceled = c; }
		public int getWorkerId(){ return id; }
		public threadPool getPool(){ return m_parent; }
		
		/**
		 * The delegated constructor picks the sleep by priority; the explicit sleepTime then
		 * overrides it, and the default uncaught-exception handler is saved for removal in
		 * onThreadDeath.
		 */
		worker(threadPool parent, long sleepTime, int workerId)
		{
			this(parent, workerId);
			m_parent = parent;
			m_sleepTime = sleepTime;
			id = workerId;
			
			setUncaughtExceptionHandler(parent);
			global.exceptionHandler.saveDefaultUncaughtExceptionHandler(this);
		}
		worker(threadPool parent, int workerId)
		{
			m_parent = parent;
			
			// DELAYED workers poll every 2000 ms, all others every 100 ms.
			if(threadPoolPriority.DELAYED == m_parent.getPrio())
			{
				m_sleepTime = SLEEP_DELAYED_DEFAULT;
			}
			else{ m_sleepTime = SLEEP_DEFAULT; }
			
			id = workerId;
			
			setUncaughtExceptionHandler(parent);
			
			if(m_parent.isDbgBots())
			{
				util.sendHttpPostFromCurThread(String.format("WORKER: thread created with prio %s", m_parent.getPrio()));
			}
		}
		/**
		 * A non-null runnable is preloaded, so the first cycle skips polling and the worker leaves
		 * the loop after that task; with null it behaves as a pool worker.
		 */
		worker(threadPool parent, int workerId, long sleepTime, Runnable r)
		{
			this(parent, sleepTime, workerId);
			if(null != r)
			{
				setRunnable(r);
				oneShot = true;
			}
		}
		/**
		 * createThread uses this constructor for every worker, passing null for regular pool
		 * workers and the task for one-shot threads.
		 */
		worker(threadPool parent, int workerId, Runnable r)
		{
			this(parent, workerId);
			if(null != r)
			{
				setRunnable(r);
				oneShot = true;
			}
		}
		
		@Override public void run()
		{
			if(!m_firstCycleOk && m_parent.isDbgBots())
			{
				util.sendHttpPostFromCurThread(String.format("WORKER: run"));
			}
			
			// killThread sets canceled before interrupting, so a worker that ends its task without
			// noticing the interrupt still stops at this check.
			while(!canceled && !isInterrupted())
			{
				if(!m_firstCycleOk && m_parent.isDbgBots())
				{
					util.sendHttpPostFromCurThread(String.format("WORKER: cycling..."));
				}
				
				if(controller.isUIProcessing())
				{
					continue;
				}
				
				if(m_parent.isDbgBots())
				{
					util.sendHttpPostFromCurThread(String.format("WORKER: getting queue..."));
				}
				
				try
				{
					// Polling happens only with no task held; lock order is runMutex, then the
					// pool's queue mutex.
					if(null == run)
					{
						synchronized(runMutex)
						{
							if(m_parent.isDbgBots())
							{
								util.sendHttpPostFromCurThread(String.format("WORKER: run mutex ok"));
							}
							
							synchronized(m_parent.m_queueMutex)
							{
								if(m_parent.isDbgBots())
								{
									util.sendHttpPostFromCurThread(String.format("WORKER: parent queue mutex ok"));
								}
								
								if(CTRL_THREAD_DEBUG_WAIT)
								{
									Thread.sleep(CTRL_THREAD_DEBUG_WAIT_TIME);
								}
								
								if(m_parent.isDbgBots())
								{
									util.sendHttpPostFromCurThread(String.format("WORKER: acquiring task"));
								}
								
								// pollQueue takes from the tail while put appends at the tail, so
								// the newest task runs first: with A, B, C queued, a worker takes
								// C, then B, then A.
								Runnable r = m_parent.pollQueue();
								
								if(m_parent.isDbgBots())
								{
									util.sendHttpPostFromCurThread(String.format("WORKER: task acquired"));
								}
								
								if(null != r)
								{
									if(m_parent.isDbgBots())
									{
										util.sendHttpPostFromCurThread(String.format("WORKER: task ok"));
									}
									
									setRunnable(r);
									busy = true;
									m_parent.onTaskStart(this, r);
								}
							}
						}
					}
					
					if(null != run)
					{
						if(m_parent.isDbgBots())
						{
							util.sendHttpPostFromCurThread(String.format("WORKER: executing task..."));
						}
						
						// ctrlRunnable.run() is empty; its work is in execute(), which may throw
						// and land in the catch below.
						if(run instanceof ctrlRunnable)
						{
							ctrlRunnable ctrlR = (ctrlRunnable) run;
							ctrlR.execute();
						}
						else
						{
							run.run();
						}
						
						if(m_parent.isDbgBots())
						{
							util.sendHttpPostFromCurThread(String.format("WORKER: finished executing task"));
						}
						
						synchronized(runMutex)
						{
							busy = false;
							m_parent.onTaskFinish(this, run);
							
							// A one-shot worker keeps its runnable after finishing, so getPak()
							// and getUUID() still answer while the thread winds down.
							if(oneShot)
							{
								break;
							}
							else
							{
								//remove it only if it's not oneshot.
								//otherwise keep it for instance checks.
								setRunnable(null);
							}
						}
						
					}
					
					// Sleeps after every cycle, busy or not; an interrupt during this sleep ends
					// the loop through the catch.
					sleep(m_sleepTime);
				}
				catch(Exception e){
					if(m_parent.isDbgBots())
					{
						util.sendHttpPostFromCurThread(String.format("WORKER: exception (thread kill?): %s", e.toString()));
					}
					
					// Any exception from execute ends up here, including the InterruptedException
					// from killThread. The network slot is released in case the task held one; on
					// interrupt or in one-shot mode the worker stops, otherwise the task is
					// dropped and the loop continues.
					util.passException(e);
					
					networkCtrl.releaseSlot(run);
					
					if(e instanceof InterruptedException || oneShot)
					{
						break;
					}
					
					synchronized(runMutex)
					{
						busy = false;
						setRunnable(null);
					}
				}
			}
			
			m_firstCycleOk = true;
			// Runs on every exit path of the loop, so the SQL helper binding and saved exception
			// handler of this thread are always removed.
			m_parent.onThreadDeath(this);
		}
		
		
		/**
		 * Returns the package only for ctrlRunnable tasks; ctrlRunnableDelayer and plain runnables
		 * give null.
		 */
		public pakkage getPak()
		{
			synchronized(runMutex)
			{
				return (null != run && run instanceof ctrlRunnable) ?
							((ctrlRunnable) run).pak : null;	
			}
		}
		
		
		/**
		 * Unlike getPak(), also looks inside a ctrlRunnableDelayer for its package.
		 */
		public String getAction()
		{
			return null != run ?
					(run instanceof ctrlRunnable ?
							((ctrlRunnable) run).pak.getActionStr() : (run instanceof ctrlRunnableDelayer ?
									(((ctrlRunnableDelayer) run).getPak().getActionStr()) : null))
						: null;
		}
		
		public UUID getUUID()
		{
			return null != run ?
					(run instanceof ctrlRunnable ?
							((ctrlRunnable) run).pak.getUUID() : (run instanceof ctrlRunnableDelayer ?
									(((ctrlRunnableDelayer) run).getPak().getUUID()) : null))
						: null;
		}

		public void setRunnable(Runnable r)
		{
			run = r;
		}
		public Runnable getRunnable()
		{
			return run;
		}
		
		public SQLHelper getActiveSQLHelper()
		{
			return m_activeSqlHelper;
		}
		
		public void setActiveSQLHelper(SQLHelper sqlHelper)
		{
			m_activeSqlHelper = sqlHelper;
		}
		public boolean isBusy()
		{
			return busy;
		}
	}
	
	/**
	 * One priority's workers and task deque. Lock order is m_poolMutex, then m_queueMutex; workers
	 * take their own runMutex before m_queueMutex.
	 */
	static class threadPool implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Sized by the priority's count; null before createPool(), after shutdown(), and for
		 * ONESHOT until its first put.
		 */
		private worker[] m_pool = null;
		private Object m_poolMutex = new Object();
		private ConcurrentLinkedDeque<Runnable> m_queue = null;
		private Object m_queueMutex = new Object();
		/**
		 * put() drops the oldest queued task once this many are waiting.
		 */
		private int QUEUE_MAX_TASKS = 500;
		/**
		 * Set by shutdown() and not cleared; uncaughtException reads it to decide between
		 * replacing a killed worker and clearing the queue.
		 */
		private boolean m_shutdown = false;
		private threadPoolPriority m_prio = threadPoolPriority.UNDEFINED;
		private boolean m_oneshot = false;
		private boolean m_dbgBots = false;
		
		/**
		 * ONESHOT and CMDCACHE pools start no workers: ONESHOT builds a thread per put, and
		 * CMDCACHE gets workers only through an explicit createPool() call.
		 */
		threadPool(threadPoolPriority prio)
		{
			synchronized(m_queueMutex) { m_queue = new ConcurrentLinkedDeque<Runnable>(); }
			m_prio = prio;
			
			if(threadPoolPriority.ONESHOT != prio && threadPoolPriority.CMDCACHE != prio)
			{
				createPool();
			}
			else if(threadPoolPriority.ONESHOT == prio) /** the pool will be created on the fly */
			{
				m_oneshot = true;
			}
		}
		
		synchronized void setDbgBots(boolean onOff)
		{
			m_dbgBots = onOff;
		}
		synchronized boolean isDbgBots()
		{
			return m_dbgBots;
		}
		
		public boolean isOneShot()
		{
			return m_oneshot;
		}
		
		public threadPoolPriority getPrio()
		{
			return m_prio;
		}
		
		/**
		 * Logging and debug posting only; called by a worker holding its runMutex and the queue
		 * mutex.
		 */
		protected synchronized void onTaskStart(worker master, Runnable r)
		{
			if(isDbgBots())
			{
				String asyncMsg = "THREADPOOL: task start";
				util.sendHttpPostFromCurThread(asyncMsg);
			}
			
			logger.d(String.format("THREADPOOL: [%s] task START: %s [#%d] (run=%s)", master.getUUID(), master.getAction(), master.id, master.getRunnable()), info.DEBUG_THREAD_POOL_CALLBACKS);
			
			logger.autoLogger.incCounter("onTaskStart", true);
		}
		
		/**
		 * For a CMDCACHE pool, a finished task with an empty queue and no busy worker shuts the
		 * whole pool down. The worker clears its busy flag before calling, so it does not block
		 * its own shutdown: with one worker and nothing queued, the pool closes after that task.
		 */
		protected void onTaskFinish(worker master, Runnable r)
		{
			boolean shutdownCmdCache = false;
			
			synchronized(this)
			{
				if(isDbgBots())
				{
					String asyncMsg = "THREADPOOL: task finish";
					util.sendHttpPostFromCurThread(asyncMsg);
				}
				
				logger.i(String.format("THREADPOOL: [%s] task FINISH: %s [#%d]", master.getUUID(), master.getAction(), master.id), info.DEBUG_THREAD_POOL_CALLBACKS);
				
				logger.autoLogger.incCounter("onTaskFinish", true);
				
				
				if(threadPoolPriority.CMDCACHE == m_prio)
				{
					//if the task queue is empty and no worker is busy, the whole workload is done. shutdown.
					boolean canShutdown = true;
					
					synchronized(m_queueMutex)
					{
						if(m_queue.isEmpty())
						{
							for(worker w : m_pool)
							{
								if(w.isBusy())
								{
									canShutdown = false;
									break;
								}
							}
							
							shutdownCmdCache = canShutdown;
						}
					}
				}
			}
			
			// Called with no pool lock held, so the order m_poolMutex, then m_queueMutex is kept.
			if(shutdownCmdCache)
			{
				controller.get().shutdownPoolCmdCache();
			}
		}
		
		/**
		 * Reports a ctrlRunnable's package as canceled through protocol when its worker died by
		 * interrupt.
		 */
		protected synchronized void onTaskKill(worker master, Runnable r)
		{
			logger.e(String.format("THREADPOOL: [%s] task KILL: %s [#%d] interrupted=%s; isAlive=%s;", master.getUUID(), master.getAction(), master.id, master.isInterrupted(), master.isAlive()), info.DEBUG_THREAD_POOL_CALLBACKS);
			
			if(isDbgBots())
			{
				String asyncMsg = "THREADPOOL: task killed";
				util.sendHttpPostFromCurThread(asyncMsg);
			}
			
			if(r instanceof ctrlRunnable)
			{
				protocol.onCanceledInternal(((ctrlRunnable) r).pak, null);
			}
			
			logger.autoLogger.incCounter("onTaskKill", true);
		}
		
		/**
		 * Called by put() for the task dropped when the queue is full, so its package gets a
		 * cancel notification instead of disappearing silently.
		 */
		protected synchronized void onTaskCanceled(Runnable r)
		{
			logger.e(String.format("THREADPOOL: onTaskCanceled %s, %s, %s", r, r.getClass(), r.getClass().getSimpleName()), info.DEBUG_THREAD_POOL_CALLBACKS);
			
			if(isDbgBots())
			{
				String asyncMsg = "THREADPOOL: task canceled";
				util.sendHttpPostFromCurThread(asyncMsg);
			}
			
			if(r instanceof ctrlRunnable)
			{
				final ctrlRunnable ctrlR = (ctrlRunnable) r;

				logger.e(String.format("THREADPOOL: [%s] task CANCELED: %s", ctrlR.pak.getUUID(), ctrlR.pak.getAction()), info.DEBUG_THREAD_POOL_CALLBACKS);
				
				protocol.onCanceledInternal(ctrlR.pak, null);
			}
			
			logger.autoLogger.incCounter("onTaskCanceled", true);
		}
		
		/**
		 * Detaches the thread's SQL helper binding and its saved default exception handler; called
		 * from both the worker's loop exit and uncaughtException.
		 */
		public synchronized void onThreadDeath(Thread t)
		{
			sqlcontroller.removeThreadIdToHelperBind(t.getId());
			global.exceptionHandler.removeDefaultUncaughtExceptionHandler(t);
		}
		
		/**
		 * Replaces the worker array and starts one thread per slot; calling it while workers run
		 * leaves the old threads untracked.
		 */
		public void createPool()
		{
			synchronized(m_poolMutex)
			{
				m_pool = new worker[m_prio.count];
				
				for(int i = 0; i < m_prio.count; i++)
				{
					createThread(i);
				}
			}
		}
		
		/**
		 * shutdown() caches the packages of running and queued tasks first, then a fresh set of
		 * workers is started.
		 */
		protected void resetPool()
		{
			shutdown();
			createPool();
		}
		
		/**
		 * For a regular pool, with QUEUE_MAX_TASKS at 500, the 501st waiting task makes the head
		 * (oldest) one drop and get a cancel callback before the new one is added.
		 */
		protected void put(Runnable r)
		{
			boolean ok = false;
			
			synchronized(m_poolMutex)
			{
				if(!isOneShot())
				{
					synchronized(m_queueMutex)
					{
						int qSize = m_queue.size();
						
						//queue is full: drop the oldest task
						if(QUEUE_MAX_TASKS <= qSize)
						{
							Runnable rDel = m_queue.pollFirst();
							
							onTaskCanceled(rDel);
						}
						
						ok = m_queue.add(r);
					}
				}
				else
				{
					synchronized(m_poolMutex)
					{
						// The first one-shot task allocates the array and uses slot 0; later ones
						// take the first slot that is empty or whose thread has died. With two
						// one-shot threads alive, a third task finds no slot and is not started.
						if(null == m_pool)
						{
							m_pool = new worker[m_prio.count];
							
							createThread(0, r);
						}
						else
						{
							for(int i = 0; i < m_prio.count; i++)
							{
								if(null == m_pool[i] || !m_pool[i].isAlive())
								{
									createThread(i, r);
									break;
								}
							}
						}
					}
				}
			}
			
			if(!ok)
			{
				logger.e(String.format("!!!CANNOT ADD RUNNABLE TO QUEUE!!!"));
			}
		}
		
		/**
		 * Installed only on this pool's workers, hence the cast. Logs, shows a toast in debug
		 * server mode, releases any network slot, and on an interrupt either replaces the worker
		 * under the same id or, after shutdown, cancels everything still queued.
		 */
		@Override public void uncaughtException(Thread t, final Throwable e)
		{
			worker w = (worker) t;
			int workerId = w.getWorkerId();
			Runnable r = w.getRunnable();
			
			logger.e(String.format("=== WORKER THREAD #%d EXCEPTION %s ===", workerId, r), true);
			e.printStackTrace();
			
			if(info.isDebug() && info.isServerDebug())
			{
				final String toastMsg = String.format("WORKER EXCEPTION: \n%s||\n%s", e.getClass().getSimpleName(), e.getMessage());
				util.showToast(toastMsg, Toast.LENGTH_LONG);
			}
			
			logger.e(String.format("--- WORKER THREAD #%d EXCEPTION %s ---", workerId, e), true);
			logger.d(String.format("%d (exception thread id)\n%d (current thread)", t.getId(), Thread.currentThread().getId()), true);
			logger.autoLogger.incCounter("uncaughtException", true);
			
			networkCtrl.releaseSlot(r);
			
			if((e instanceof InterruptedException) && (t instanceof worker))
			{
				onTaskKill(w, w.getRunnable());
				
				if(!m_shutdown)//otherwise, we don't need a new thread
				{
					createThread(workerId);
				}
				else//otherwise just clear the whole queue
				{
					this.clearQueue();
				}
			}
			
			onThreadDeath(t);
		}
		
		/**
		 * Iteration over the concurrent deque tolerates the removals; each queued ctrlRunnable's
		 * package gets a cancel callback first.
		 */
		private void clearQueue()
		{
			for(Runnable r : m_queue)
			{
				if(r instanceof ctrlRunnable)
				{
					ctrlRunnable ctrlR = (ctrlRunnable) r;
					if(null != ctrlR.pak)
					{
						protocol.onCanceledInternal(ctrlR.pak, null);
					}
				}
				
				m_queue.remove(r);
			}
		}
		
		private void createThread(int workerId)
		{
			createThread(workerId, null);
		}
		
		/**
		 * Requires m_pool to be allocated. A workerId beyond the array still starts a thread, but
		 * it is not tracked in m_pool. Workers are daemon threads at minimum priority, so they
		 * never keep the process alive.
		 */
		private void createThread(int workerId, Runnable r)
		{
			synchronized(m_poolMutex)
			{
				if(isDbgBots())
				{
					String asyncMsg = String.format("THREADPOOL: creating thread with prio %s", m_prio);
					util.sendHttpPostAsync(asyncMsg);
				}
				
				worker thread = new worker(this, workerId, r);
				
				if(workerId < m_pool.length)
				{
					m_pool[workerId] = thread;
				}
				
				thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                
                thread.start();
			}
		}
		
		/**
		 * Waits on each worker's monitor for up to 1000 ms in turn while holding m_poolMutex, so
		 * with four workers it can block for up to four seconds; startLagging's notifyAll ends
		 * those waits early.
		 */
		public void stopLagging()
		{
			synchronized(m_poolMutex)
			{
				for(worker w : m_pool)
				{
					try {
						synchronized(w)
						{
							w.wait(1000);
						}
					} catch (InterruptedException e) {}
				}
			}
		}
		
		public void startLagging()
		{
			synchronized(m_poolMutex)
			{
				for(worker w : m_pool)
				{
					synchronized(w)
					{
						w.notifyAll();
					}
				}
			}
		}
		
		/**
		 * Expects every slot to hold a worker; returns true as soon as one is not busy.
		 */
		public boolean hasIdleThreads()
		{
			boolean has = false;
			
			synchronized(m_poolMutex)
			{
				for(int i = 0; i < m_pool.length; i++)
				{
					if(!m_pool[i].isBusy())
					{
						has = true;
						break;
					}
				}
			}
			
			return has;
		}
		
		/**
		 * The canceled flag is set first so the worker finishes its current step, then the
		 * interrupt breaks its sleep. The slot is set to null and no replacement is started here;
		 * an id past the array end is ignored.
		 */
		public void killThread(int workerId)
		{
			synchronized(m_poolMutex)
			{
				worker w = m_pool.length > workerId ? m_pool[workerId] : null;
				
				if(null != w && !w.isInterrupted() && w.isAlive())
				{
					boolean canceled = true;
					w.setCanceled(canceled);//first, to finish the task gracefully
					w.interrupt();
					m_pool[workerId] = null;
				}
			}
		}
		
		/**
		 * Removes every queued ctrlRunnable carrying the UUID and stops any worker running it. A
		 * stopped worker is not replaced by this method, so for example a MED pool of four runs
		 * with three until it is rebuilt.
		 */
		public boolean killThread(UUID uuid)
		{
			boolean found = false;
			
			if(null != uuid)
			{
				synchronized(m_queueMutex)
				{
					//1) look through queue for pak with such UUID;
					
					Iterator<Runnable> it = m_queue.iterator();
					boolean foundInQueue = false;
					logger.v(String.format("[%s] ATTEMPTING TO KILL", uuid.toString()), true);
					
					while(it.hasNext())
					{
						Runnable r = it.next();
						
						if(r instanceof ctrlRunnable)
						{
							ctrlRunnable ctrlR = (ctrlRunnable) r;
							if(uuid.equals(ctrlR.pak.getUUID()))
							{
								boolean removed = m_queue.remove(ctrlR);
								logger.v(String.format("[%s] removed from queue: %s", uuid.toString(), removed), true);
								logger.autoLogger.incCounter("REMOVED FROM QUEUE", true);
								foundInQueue = true;
							}
						}
					}
					
					//2) look through our thread pool and restart threads with such UUID.
					boolean foundInThreadPool = false;
					for(int i = 0; i < m_pool.length; i++)
					{
						worker w = m_pool[i];
						
						if(null != w && uuid.equals(w.getUUID()))
						{
							logger.v(String.format("restarting thread %s", uuid.toString()), true);
							killThread(i);
							foundInThreadPool = true;
						}
					}
					
					logger.v(String.format("KILLER [%s]: foundInQueue=%s; foundInThreadPool=%s", uuid.toString(), foundInQueue, foundInThreadPool), true);
					
					if(foundInQueue || foundInThreadPool)
					{
						found = true;
					}
				}
			}
			
			return found;
		}
		
		public void printPool(Thread master, String whoAreYou, boolean print)
		{
			if(print)
			{
				synchronized(m_poolMutex)
				{
					// Indexes m_pool with the worker's id, which matches its slot for workers
					// created by createPool or createThread.
					String forMeAndMaster = String.format("CLR: %s; NEED: %s", master, master instanceof worker ? m_pool[((worker) master).getWorkerId()] : "NOT WORKER" );
					
		            String msg = String.format("=== THREAD POOL [%s]: %s ===", m_prio, whoAreYou);
					logger.d(msg, true);
					logger.d(forMeAndMaster, true);
		            
		            for(int i = 0; i < m_pool.length; i++)
		            {
		            	worker w = m_pool[i];
		            	if(null != w)
		            	{
		                    String s = String.format(" %d: [%s] %s - %d", i, w.getUUID(), w.getAction(), w.getWorkerId());
		                    logger.d(s, true);
		            	}
		            	else
		            	{
		                    String s = String.format(" %d: empty", i);
		                    logger.d(s, true);
		            	}
		            	
		            }
		            logger.d(String.format("--- THREAD POOL [%s]: %s ---", m_prio, whoAreYou), true);
				}
			}
		}
		
		/**
		 * Prints from head to tail: index 0 is the oldest task and the last one a worker will
		 * poll.
		 */
		public void printQueue(boolean print)
		{
			if(print)
			{
				synchronized(m_queueMutex)
				{
		            logger.d(String.format("=== TASK QUEUE [%s] ===", m_prio), true);
		            int i = 0;
		            for(Runnable r : m_queue)
		            {
		            	if(r instanceof ctrlRunnable)
		            	{
		            		ctrlRunnable ctrlR = (ctrlRunnable) r;
		                    String s = String.format(" %d - [%s] %s", i, ctrlR.pak.getUUIDstr(), ctrlR.pak.getActionStr());
		                    logger.d(s, true);
		            	}
		            	else
		            	{
		                    String s = String.format(" %d - %s", i, r);
		                    logger.d(s, true);
		            	}
		            	
		            	i++;
		            }
		            logger.d(String.format("--- TASK QUEUE [%s] ---", m_prio), true);
				}
			}
		}
		
		@Override public void finalize()
		{
			shutdown();
		}
		
		/**
		 * Outside CMDCACHE, the package of each worker's current task and then every queued
		 * package, newest first, go to sqlcontroller.cachePakIfNeeded. CMDCACHE queues are neither
		 * cached nor drained here.
		 */
		public void shutdown()
		{
			synchronized(m_poolMutex)
			{
				m_shutdown = true;
				
				if(null != m_pool)
				{
					for(int i = 0; i < m_pool.length; i++)
					{
						worker w = m_pool[i];
						
						if(null != w && !threadPoolPriority.CMDCACHE.equals(getPrio()))
						{
							sqlcontroller.cachePakIfNeeded(w.getPak()); //store nonexecuted tasks
						}
						
						killThread(i);
					}

					if(!threadPoolPriority.CMDCACHE.equals(getPrio()))
					{
						synchronized(m_queueMutex)
						{
							Runnable r = m_queue.pollLast();
							
							while(null != r)
							{
								if(r instanceof controller.ctrlRunnable)
								{
									controller.ctrlRunnable ctrlR = (controller.ctrlRunnable) r;
									
									sqlcontroller.cachePakIfNeeded(ctrlR.pak); //store nonexecuted tasks
								}
								
								r = m_queue.pollLast();
							}
						}
					}
					
					m_pool = null;
					
					logger.incLogger.sc(String.format("[%s] CUSTOM EXECUTOR SHUTDOWN", m_prio));
				}
			}
		}

		public Runnable pollQueue()
		{
			synchronized(m_queueMutex)
			{
				// Tail poll, giving the newest-first order described in the worker loop.
				return m_queue != null ? m_queue.pollLast() : null;
			}
		}
		
		public void lockQueue()
		{
			// Returns only after any thread currently holding the queue mutex has released it.
			synchronized(m_queueMutex) {}
		}
	}
	
	
	/**
	 * Deprecated executor path. Its queue is unbounded, so by the usual ThreadPoolExecutor rules
	 * it never grows beyond the 5 core threads. The queue and task map are static and shared by
	 * every instance.
	 */
	@Deprecated static class ctrlExecutor extends ThreadPoolExecutor
	{
		private static final int KEEP_ALIVE_TIME = 10;
		private static final TimeUnit TIMEUNIT = TimeUnit.SECONDS;
		private static final int CORE_THREADS_COUNT = 5;
		private static final int MAX_THREADS_COUNT = 10;
		/**
		 * Ordered by ctrlFuture.compareTo: the smaller priority number is taken first. Tasks from
		 * proceedRequest all carry PRIORITY_MED (50), so they compare equal.
		 */
		private static final PriorityBlockingQueue<Runnable> s_queue = new PriorityBlockingQueue<Runnable>(); // priority via comparison
		private static final ConcurrentHashMap<UUID, ctrlFuture> s_tasksMap = new ConcurrentHashMap<UUID, ctrlFuture>();
		private final String TAG = getClass().getSimpleName();
		
		public ctrlExecutor(){
			super(CORE_THREADS_COUNT,
					MAX_THREADS_COUNT,
					KEEP_ALIVE_TIME,
					TIMEUNIT,
					s_queue,
					new ctrlThreadFactory());
			
			// Starts all five core threads at once instead of on the first submit.
			prestartAllCoreThreads();
		}
		
		protected ConcurrentHashMap<UUID, ctrlFuture> getTasks()
		{
			return s_tasksMap;
		}
		
		
		/**
		 * Records the running thread in the ctrlRunnable so ctrlRunnable.interrupt() can reach it.
		 */
		@Override protected void beforeExecute(Thread t, Runnable r)
		{
			AppGoods.getPerfLogger().start("beforeExecute", "ctrlExecutor");
			
			if(null != r && r instanceof ctrlFuture)
			{
				ctrlFuture ctrlF = (ctrlFuture) r;
				ctrlRunnable ctrlR = ctrlF.runnable;
				
				ctrlR.setThread(t);
				
				if(info.DEBUG_REQUEST_QUEUE)
				{
					JSONObject request = ctrlR.pak.getRequestJson();
					
					if(null != request)
					{
						String action = protocol.getActionFromJson(request);
						logger.v(false, String.format("[%s] starting...", action), info.DEBUG_CTRL_EXECUTOR_TASKS);
						util.printJSON(request, "REQUEST: " + action, info.DEBUG_CTRL_EXECUTOR_TASKS);
					}
				}
			}
			
			AppGoods.getPerfLogger().stop("beforeExecute", "ctrlExecutor");
		}
		
		/**
		 * The command must be a ctrlRunnable: newTaskFor returns null otherwise, and
		 * ftask.runnable then fails. Tasks without a package UUID run but are not entered in the
		 * task map.
		 */
		@Override public Future<?> submit(Runnable command)
		{
			AppGoods.getPerfLogger().start("submit", "ctrlExecutor");
			
			if(command == null) throw new NullPointerException();
			ctrlFuture<?> ftask = (ctrlFuture<?>) newTaskFor(command, null);
			
			//get the task uuid. we will put the task into the hashmap with it. 
			UUID uuid = null;
			if(null != ftask.runnable && null != ftask.runnable.pak)
			{
				uuid = ftask.runnable.pak.getUUID();
			}
			
			if(!ftask.isCancelled())
			{
				execute(ftask);
				
				if(uuid != null)
				{
					s_tasksMap.put(uuid, ftask);
				}
				else
				{
					logger.e(String.format("WARNING: EXTERNAL ACCESS TO TASK NOT ENABLED (task=%s)", ftask), info.isDebug());
				}
			}
			
			AppGoods.getPerfLogger().stop("submit", "ctrlExecutor");
			
			return ftask;
		}
		
		/**
		 * Wraps only ctrlRunnable; other runnables give null.
		 */
		@Override protected <T> RunnableFuture<T> newTaskFor(Runnable r, T value)
		{
			if(r instanceof ctrlRunnable)
			{
				ctrlFuture<T> result = new ctrlFuture<T>(r);
				
				if(result.isCancelled())
				{
					result = null;
				}
				
				return result;
			}
			
			return null;
		}
		
		/**
		 * The future catches the task's exception, so t is null here; get() on the finished future
		 * rethrows it, and a failure releases the network slot the task may still hold.
		 */
		@Override protected void afterExecute(Runnable r, Throwable t)
		{
			AppGoods.getPerfLogger().start("afterExecute", "ctrlExecutor");
			
			if(t == null && r instanceof Future<?>)
			{
				if(r instanceof ctrlFuture)
				{
					ctrlFuture ctrlF = (ctrlFuture) r;
					ctrlRunnable ctrlR = ctrlF.runnable;
					ctrlR.setThread(null);
					
					UUID uuid = ctrlR.pak.getUUID();
					boolean removed = s_tasksMap.remove(uuid) != null;

					logger.d(String.format("REMOVED FROM MAP: %s", removed), true);
				}
				
				try
				{
					((Future<?>) r).get();
				}
				catch(CancellationException ce)
				{
					t = ce;
				}
				catch(ExecutionException ee)
				{
					t = ee.getCause();
				}
				catch(InterruptedException ie)
				{
					Thread.currentThread().interrupt(); //ignore/reset
				}
				
				if(t != null)
				{
					logger.e(String.format("WORKER THREAD EXCEPTION:\n  r=%s;\n  t=%s;\n  msg=%s;  act=%s", r, t, t.getMessage(), r instanceof ctrlFuture ? ((ctrlFuture) r).runnable.pak.action : null));
					networkCtrl.releaseSlot(r);
					t.printStackTrace();
				}
			}
			
			AppGoods.getPerfLogger().stop("afterExecute", "ctrlExecutor");
		}
	
		
		static class ctrlThreadFactory implements ThreadFactory
		{
			/**
			 * Threads set their Android priority on start, and their handler releases the network
			 * slot held by the wrapped task if it dies.
			 */
			@Override public Thread newThread(final Runnable task)
			{
				Thread thread = new Thread(task)
				{
					private final String TAG = getClass().getSimpleName();
					@Override
					public void run()
					{
						android.os.Process.setThreadPriority(PRIORITY_REQTHREAD);
						logger.v(false, String.format(" = = = > [%s] STARTED", task.getClass().getSimpleName()), info.DEBUG_CTRL_EXECUTOR_TASKS);
						
						task.run();
					}
				};
				
				
				Thread.UncaughtExceptionHandler hdr = new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable e) {
						e.printStackTrace();
						networkCtrl.releaseSlot(task);
					}
				};
				thread.setUncaughtExceptionHandler(hdr);
		
				return thread;
			}
		}
	}
	
	/**
	 * Carries the ctrlRunnable and copies its priority so the deprecated executor's queue can
	 * order tasks.
	 */
	@Deprecated static class ctrlFuture<T> extends FutureTask<T> implements Comparable<ctrlFuture<T>>
	{
		ctrlRunnable runnable;
		int priority = pakkage.PRIORITY_MED;
		
		public ctrlFuture(Runnable runnable)
		{
			super(runnable, null);

			if(!(runnable instanceof ctrlRunnable))
			{
				throw new IllegalArgumentException(String.format("the runnable must be derived from ctrlRunnable! (arg0=%s)", runnable));
			}
			
			this.runnable = (ctrlRunnable) runnable;
			this.priority = this.runnable.priority;	
		}

		@Override public int compareTo(ctrlFuture<T> future)
		{
			return (null != runnable) ? runnable.compareTo(future.runnable) : 0;
		}
		
		@Override public boolean cancel(boolean ir)
		{
			return super.cancel(ir);
		}
	}
	
	/**
	 * Inner class, so a failed send can call the controller's onPakkageFail and retry.
	 */
	class ctrlRunnable implements Runnable, Comparable<ctrlRunnable>
	{
		final int priority;
		final boolean dbg = true;
		pakkage pak;
		private Thread thread = null;
		final uncaughtExceptionHdr m_exhdr = new uncaughtExceptionHdr();
		private boolean canceled = false;
		private protocol m_proto = null;
		
		public ctrlRunnable(int prio, pakkage p)
		{
			this.priority = prio;
			this.pak = p;
		}
		
		public ctrlRunnable(pakkage p)
		{
			pak = p;
			priority = pakkage.PRIORITY_MED;
		}
		
		/**
		 * Empty on purpose: workers detect ctrlRunnable and call execute() instead.
		 */
		@Override public void run() {}
		
		@Deprecated public void setThread(Thread t)
		{
			thread = t;
		}
		
		/**
		 * Marks the task canceled and interrupts the thread recorded by the deprecated executor
		 * only if it is alive and not already interrupted; returns whether it interrupted.
		 */
		@Deprecated public boolean interrupt()
		{
			canceled = true;
			logger.d(String.format("interrupt(): thread=%s; alive=%s; interrupted=%s", thread, (null != thread ? thread.isAlive() : "null"), (null != thread ? thread.isInterrupted() : "null")), true);
			
			boolean interrupt = null != thread && thread.isAlive() && !thread.isInterrupted();
			if(interrupt)
			{
				thread.interrupt();
				logger.e(String.format("THREAD INTERRUPTED!"), true);
			}
			
			return interrupt;
		}
		
    	private class uncaughtExceptionHdr implements Thread.UncaughtExceptionHandler
    	{
    		@Override
			public void uncaughtException(Thread t, Throwable e) {
    			logger.e(String.format("!UNCAUGHT EXCEPTION IN WORKER THREAD!\n  action=%s", pak != null ? protocol.getActionFromJson(pak.getRequestJson()) : "pak_null"));
    			if(!(e instanceof InterruptedException))
    			{
    				e.printStackTrace();
    			}
    			
    			networkCtrl.releaseSlot(ctrlRunnable.this);// in case we did not release the slot before.
			}
    	}
		
		/**
		 * runs the package: answers it from the local db where allowed, otherwise from the server
		 * @throws Exception 
		 */
		public void execute() throws Exception
		{
			if(null != pak)
			{
				boolean dbg = pak.isDbg();
				
				if(dbg) util.sendHttpPostFromCurThread(String.format("TASK - running task... [%d]", pak.getIncDbgStep()));
				
				// pak.delay is 0 for new packages and RETRY_COMMANDS_EVERY (5000 ms) after
				// retryInternal, so retries wait here on the worker thread.
				Thread.sleep(pak.delay);
				
				JSONObject[] jsons;
				request[] reqs = pak.reqs;
				
				new hostResolver();
				
				// execute() must run on a pool worker thread, since the current thread is cast to
				// worker for the protocol object.
				worker master = (worker) Thread.currentThread();
				m_proto = new protocol(master, pak);
				
				if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - protocol and hostResolver initialized... [%d]", pak.getIncDbgStep()));
				
				if(reqs != null)
				{
					if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - request jsons found: %d [%d]", reqs.length, pak.getIncDbgStep()));
					
					// Only the first request's source and type steer the routing, though
					// CMD_SIMPLE and CMD_SENDPHOTO then pass the whole request array to
					// getFromServer.
					request req = reqs[0];
					
					if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - processing request #%d [%d]", 0, pak.getIncDbgStep()));
					
					{
						getfrom where = req.from;
						JSONObject json = req.json;
						String action = protocol.getActionFromJson(json);
												
						if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - got action from pak: %s [%d %s]", action, pak.getIncDbgStep(), action));
						
						// A package whose dependency context or fragment is gone ends here without
						// any callback.
						if(null != pak.cond && pak.cond.doBreak())
						{
							logger.autoLogger.incCounter("BREAK pakkage", true);
							return;
						}
						
						if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - pak condition is ok; where to get: %s [%d %s]", where, pak.getIncDbgStep(), action));
						
						// Only LOCNET and NETWORK requests go further; LOCAL and NETLOC requests
						// end execute() with no action. LOCNET, the request default, first asks
						// the local database.
						boolean trySendLocal = getfrom.LOCNET.equals(where);
						boolean trySendRemote = getfrom.NETWORK.equals(where);
						
						if(trySendLocal || trySendRemote)
						{
							cmdtype type = req.type;
							
							switch(type)
							{				
							case CMD_SIMPLE:
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - cmdtype: %s [%d %s]", type, pak.getIncDbgStep(), action));
								
								if((true) && protocol.actions.ATTRLIST_GET.str.equals(action)) {}
								if((true) && protocol.actions.GOOD_GET.str.equals(action)) {}
								if((true) && protocol.actions.PUBPROFILE_GET.str.equals(action)) {}
								if((true) && protocol.actions.AUTH.str.equals(action)) {}
								if((true) && protocol.actions.ERRORLOG.str.equals(action)) {}
								
								boolean workWithIcon = protocol.isActionEqual(json, protocol.actions.ICON_GET);
								boolean retrieveAttrList = protocol.isActionEqual(json, protocol.actions.ATTRLIST_GET);
								boolean trySendPhoto = protocol.isActionEqual(json, protocol.actions.PHOTO_SENDOPEN);
								
								boolean getFromCache = false;
								
								if(trySendLocal)
								{
									if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - trying to get data from local db... [%d %s]", pak.getIncDbgStep(), action));
									
									// sqlcontroller.onRequest reports whether the local database
									// answered the package.
									getFromCache = sqlcontroller.onRequest(pak);
									
									if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - done: %s [%d %s]", getFromCache, pak.getIncDbgStep(), action));
								}
								
								// A cached icon whose update time is newer on the server side has
								// its cached bitmap deleted and is fetched again.
								boolean shouldDeleteIcon = getFromCache && workWithIcon && protocol.isUpdateGreater(pak);
								
								if(shouldDeleteIcon)
								{
									String token = (String) util.getShitFromJsonObj(req.json, "token", String.class, null);
									
									if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - should update local icon, deleting cached bitmap...[%d %s]", pak.getIncDbgStep(), action));
									
									storageManager.deleteCachedBitmap(token);
								}
								
								//icons and attribute lists may be answered from the cache; everything else goes to the server
								boolean getFromServer = (!workWithIcon && !retrieveAttrList)
																		|| (workWithIcon && !getFromCache)
																		|| shouldDeleteIcon
																		|| (retrieveAttrList && !getFromCache);
								
								// For example, a cached ICON_GET not needing an update stays
								// local, while a PROFILE_GET answered from cache is still sent to
								// the server.
								if(getFromServer)
								{
									if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - beginning server communication... [%d %s]", pak.getIncDbgStep(), action));
									
									boolean isNetworkAllowed = true;
									
									// Icon downloads and photo uploads obey the user's network
									// preferences; all other actions are always allowed.
									if(workWithIcon) {
										isNetworkAllowed = prefManager.prefNetworkAllow.isIconLoadAllowed();
                                    }
									else if (trySendPhoto) {
										isNetworkAllowed = prefManager.prefNetworkAllow.isPhotoUpLoadAllowed();
                                    }
									
									logger.d(String.format("[%s] isNetworkAllowed: %s\n", action, isNetworkAllowed), info.DEBUG_NETWORK_RESTRICTION);
									
									if(isNetworkAllowed)
									{
										getFromServer(reqs);
									}
									else if(!util.hasFlag(pak.getFlags(), pakkage.FLAG_CREATED_FROM_CMDCACHE))
									{
										sqlcontroller.cachePakIfNeeded(pak);
									}
									
									if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK - server communication done [%d %s]", pak.getIncDbgStep(), action));
									
									logger.autoLogger.incCounter("CTRL_GET_NETWORK", info.DEBUG_CONTROLLER_GET_SOURCE);
									logger.e(String.format("GOT FROM SERVER [%s]", action), info.DEBUG_CONTROLLER_GET_SOURCE);
								}
								else
								{
									logger.autoLogger.incCounter("CTRL_GET_CACHE", info.DEBUG_CONTROLLER_GET_SOURCE);
									logger.e(String.format("GOT FROM CACHE [%s", action), info.DEBUG_CONTROLLER_GET_SOURCE);
								}
									
								break;
							case CMD_MULT_RESPONSES_PHOTO_GET:
								getFromServer(req);
								break;
								
							case CMD_SENDPHOTO:	
								// obj1 must hold a Boolean and obj0 a protocol.phototype, or the
								// casts throw; the built requests replace the package's own.
								jsons = protocol.formSendPhoto(req.datastr1, (Boolean) req.obj1, req.datastr2, (protocol.phototype) req.obj0);
								reqs = new request[jsons.length];
								
								for(int i = 0; i < reqs.length; i++)
								{
									reqs[i] = new request(jsons[i]);
								}
								
								pak.setRequests(reqs);
								
								boolean isNetworkAllowed = prefManager.prefNetworkAllow.isPhotoUpLoadAllowed();
								if(isNetworkAllowed)
								{
									getFromServer(reqs);
								}
								else
								{
									sqlcontroller.cachePakIfNeeded(pak);
								}
								
								break;
							// CMD_UPDATEPHOTO requests are accepted but do nothing.
							case CMD_UPDATEPHOTO:
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Returns the first non-null server response, or null. Each failed address raises a
		 * refused callback and moves the resolver on; once every address failed, the package is
		 * retried through onPakkageFail. Offline packages are cached without taking a slot.
		 */
		private JSONObject getFromServer(request[] reqs)
		{
			System.currentTimeMillis();
			String actionDbg = pak.getActionStr();
			boolean retry = false;
			
			if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - getting shit from server...[%d %s]", pak.getIncDbgStep(), actionDbg));
			
			JSONObject resultJson = null;
			
			if(global.isInternetAvailable())
			{
				retry = true;
				hostResolver resolver = new hostResolver();
				
				if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - host resolver initialized [%d %s]", pak.getIncDbgStep(), actionDbg));
				
				// The resolver's address cursor is reset and the host is resolved again for every
				// send. TIMEOUT_HOST_RESOLVE (1000 ms) is passed to waitForInternet. If this
				// fails, refreshed is false, the loop below never runs, and the method returns
				// null with no retry and no caching.
				boolean refreshed = resolver.resetAddress(pak);
				
				if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - host resolver: address reset [%s], waiting for free internet slot... [%d %s]", refreshed, pak.getIncDbgStep(), actionDbg));
				
				
				/** limits the number of clients talking to the host at the same time */
				networkCtrl.waitForSlot(this);
				
				if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - internet slot acquired, entering address cycle [%d %s]", pak.getIncDbgStep(), actionDbg));
				
				while(refreshed && retry)
				{
					InetSocketAddress addr = resolver.addr(pak);
					
					if(null != addr)
					{
						if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - address acquired: %s [%d %s]", addr.toString(), pak.getIncDbgStep(), actionDbg));

						// Several requests are sent together through the protocol in one call; a
						// single request is checked and sent by its type below.
						if(1 < reqs.length)
						{
							if(info.isDebug())
							{
								pak.getAction().equals(protocol.actions.GOOD_GET);
							}
							
							resultJson = m_proto.sendPackageAndGetResponse(addr, pak, null);
							
							String.format("<multiple; 1st: %s>", util.getActionFromPak(pak));
						}
						else 
						{
							if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - we have single request [%d %s]", pak.getIncDbgStep(), actionDbg));
							
							if(info.isDebug())
							{
								pak.getAction().equals(protocol.actions.GOOD_GET);
							}
							
							request req = reqs[0];
							util.getActionFromPak(pak);
							protocol.isActionEqual(req.json, protocol.actions.ICON_GET);
							
							if(req == null)
							{
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - WARNING: the request is null, releasing internet slot and throwing NPE... [%d %s]", pak.getIncDbgStep(), actionDbg));
								
								networkCtrl.releaseSlot(this);
								
								logger.e("request cannot be null!");
								throw new NullPointerException("request cannot be null!");
							}
							
							if(req.json == null)
							{
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - WARNING: the request json is null, releasing internet slot and throwing NPE... [%d %s]", pak.getIncDbgStep(), actionDbg));
								
								networkCtrl.releaseSlot(this);
								
								logger.e("request json cannot be null!");
								throw new NullPointerException("request json cannot be null!");
							}
							
							switch(req.type)
							{
							case CMD_SIMPLE:
								if(protocol.actions.GOOD_GET.str.equals(pak.getAction())) {}
								
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - beginning to execute protocol shit... [%d %s]", pak.getIncDbgStep(), actionDbg));
								
								// In HTTP mode the resolved address is not used, but the address
								// loop still runs: with three resolved addresses and a failing
								// request, the same request is sent three times, giving three
								// refused callbacks before onPakkageFail.
								if(info.isHttpProto())
								{
									String str = null;
									
									try
									{
										// Sends only the last request's JSON; on success the
										// response is stored and the completion callback is raised
										// here rather than by the protocol.
										str = util.sendHttpRequestFromCurThreadAndReadResponse("https://api.example/data/app.php", pak.getRequestJson().toString(), true);

										JSONObject json = new JSONObject(str);
										resultJson = json;

										logger.d(String.format("json parsed:\n%s", str), info.DEBUG_HTTP_PROTO);
										
										pak.setResponse(json, true);
										
										pakhandler.pakjson pakJson = new pakhandler.pakjson();
										pakJson.pak = pak; pakJson.json = json;
										if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER_PROTOCOL - ALL DONE!!! Response: %s [%d %s]", pakJson.json.toString(), pak.getIncDbgStep(), actionDbg));
										protocol.onCompletedInternal(pakJson, pak.hdr, pakkage.GOTFROM_NETWORK, false);
									}
									catch(Exception e)
									{
										e.printStackTrace();
										logger.e(String.format("exception, str:\n%s", str));
										
										String traceStr = "";
										StackTraceElement[] traces = e.getStackTrace();
										
										int i = 0;
										for(StackTraceElement element : traces)
										{
											String procClass = element.getClassName();
											String procFile = element.getFileName();
											procClass.substring(procClass.lastIndexOf(".") + 1);
											String procMethod = element.getMethodName();
											int procLine = element.getLineNumber();
											traceStr += String.format("%d       %s() at %s(%s:%d)", i++, procMethod, procClass, procFile, procLine);
										}
								        
										if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - EXCEPTION during http method! %s [%d %s] trace: %s", e.toString(), pak.getIncDbgStep(), actionDbg, traceStr));
									}
								}
								else
								{
									resultJson = m_proto.sendStrAndGetResponse(addr, pak, req, null, true);
								}
								
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - done with protocol shit [%d %s]", pak.getIncDbgStep(), actionDbg));
								break;
							case CMD_MULT_RESPONSES_PHOTO_GET:
								resultJson = m_proto.getPhoto(addr, pak, null);
								break;
							default:
								logger.e(String.format("   [%s] cannot send to server: cmd type not recognized: %d", pak.getUUIDstr(), req.type));
								break;
							}
						}
						
						if(resultJson != null)
						{
							if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - result from server is not null! Finishing! :) [%d %s]", pak.getIncDbgStep(), actionDbg));
							
							retry = false; //finish cycle
							break;
						}
						else
						{
							if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - result is null, trying different address... [%d %s]", pak.getIncDbgStep(), actionDbg));
							
							//resultJson == null <=> send failed. retry with the next address
							logger.d(String.format(" RESULT ::::::::::::::::: %s", resultJson), true);
							
							// A false result means the address list is used up, which ends the
							// loop below.
							retry = resolver.nextAddress(pak);
							
							m_incLoggerFail.c(String.format("[%s] Failed sending to host: %s [%s]", pak.getUUIDstr(), addr.getAddress().getHostAddress(), pak.getActionStr()));
							
							protocol.onRefusedInternal(pak, null);
							
							//all addresses failed
							if(!retry)
							{	
								if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - pakkage sending failed (next address is not ok) [%d %s]", pak.getIncDbgStep(), actionDbg));
								
								onPakkageFail(pak);
							}
							else if(pak.isDbg())
							{
								util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - next address is ok, trying it... [%d %s]", pak.getIncDbgStep(), actionDbg));
							}
						}
					}
					else
					{
						// A null address ends the attempt without onPakkageFail, so no retry is
						// queued for it.
						if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - WARNING: ADDRESS IS NULL!!! Breaking. [%d %s]", pak.getIncDbgStep(), actionDbg));
						
						//ADDRESS NULL
						retry = false;
					}
				}
			}
			else
			{
				//NO NETWORK CONNECTION
				sqlcontroller.cachePakIfNeeded(pak);
			}
			
			//release the network slot as we've finished using it
			networkCtrl.releaseSlot(this);
			
			if(pak.isDbg()) util.sendHttpPostFromCurThread(String.format("TASK_GETFROMSERVER - internet slot released [%d %s]", pak.getIncDbgStep(), actionDbg));
			
			return resultJson;
		}
		
		private JSONObject getFromServer(request req)
		{
			return getFromServer(new request[]{req});
		}

		private void getFromCache(pakkage pak)
		{
			
		}
		
		@Override
		public int compareTo(ctrlRunnable comprable)
		{
			// Priorities lie between PRIORITY_LOW (0) and PRIORITY_HIGH (100), so the subtraction
			// cannot overflow.
			int prio = this.priority - comprable.priority;
			return prio;
		}
	}
	
	/**
	 * Sleeps for the given delay, then adds the package through the normal action-based routing;
	 * an interrupt during the sleep drops the package without adding it.
	 */
	class ctrlRunnableDelayer implements Runnable
	{
		private long m_delayMs = 4000;
		private pakkage m_pak = null;
		
		public ctrlRunnableDelayer(long delayMs, pakkage pak)
		{
			m_delayMs = delayMs;
			m_pak = pak;
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(m_delayMs);
			}
			catch(InterruptedException e)
			{
				return;
			}
				
			controller.add(m_pak);
		}
		public pakkage getPak() { return m_pak; }
	}
	
	/**
	 * Receives package status messages, logs each status and calls the matching overridable hook,
	 * then broadcasts completed responses to listeners registered by filter.
	 */
	public static class pakhandler extends Handler implements interfaces.interfaceJSONListener
	{
		private Context m_ctx;
		private final String TAG = getClass().getSimpleName();
		/**
		 * filter defines no equals or hashCode here, so keys compare by identity: two filters with
		 * the same content are separate entries.
		 */
		private HashMap<filter, ArrayList<Object>> m_listeners = new HashMap<filter, ArrayList<Object>>();
		
		static class pakjson
		{
			JSONObject json;
			pakkage pak;
		}
		
		public pakhandler()
		{
			super();
			
			// The built-in filters register a null listener each, so broadcast calls
			// onJSONKeyFoundInternal once per matching built-in filter; that drives the profile,
			// token and bonus side effects.
			addSpecialListeners();
		}
		
		public pakhandler(Context ctx)
		{
			this();
			
			setContext(ctx);
		}
		
		public void addSpecialListeners()
		{
			addBonusListener();
			addProfileGetListener();
			addProfileSetListener();
			addValuesSetListener();
			addErrorListeners();
			addInitStatusListener();
		}
		
		private void addInitStatusListener()
		{
			filter fltr = new filter("", new protocol.key[]{protocol.key.ACTION}, new String[]{protocol.actions.INIT_STATUS.str});
			addListener(fltr, null);
		}
		
		private void addErrorListeners()
		{
			filter fltr = new filter("", new protocol.key[]{protocol.key.ERRORCODE}, new String[]{protocol.errorcode.ERRORDB.str});
			addListener(fltr, null);
		}
		
		private void addBonusListener()
		{
			// A null expected value matches any response, so every response passes this filter and
			// the toast fires whenever it carries an integer pt value.
			filter fltr = new filter("pt", new protocol.key[]{protocol.key.PT}, new Object[]{null});
			addListener(fltr, null);
		}

		private void addProfileGetListener()
		{
			// Both keys must match: the action and an OK error code.
			filter fltr = new filter("", new protocol.key[] { protocol.key.ACTION, protocol.key.ERRORCODE },
					new Object[] { protocol.actions.PROFILE_GET.str, protocol.errorcode.OK.str});
			addListener(fltr, null);
		}
		
		private void addProfileSetListener()
		{
			filter fltr = new filter("", new protocol.key[] { protocol.key.ACTION, protocol.key.ERRORCODE },
					new Object[] { protocol.actions.PROFILE_SET.str, protocol.errorcode.OK.str});
			addListener(fltr, null);
		}
		
		private void addValuesSetListener()
		{
			filter fltr = new filter("", new protocol.key[] { protocol.key.ACTION, protocol.key.ERRORCODE },
					new Object[] { protocol.actions.VALUES_SET.str, protocol.errorcode.OK.str});
			addListener(fltr, null);
		}

		public Context getContext()
		{
			return m_ctx;
		}
		
		public void setContext(Context ctx)
		{
			m_ctx = ctx;
		}
		
		@Override public void handleMessage(Message msg)
		{
			String action;
			pakjson pakJson;
			pakkage pak;
			JSONObject json;
			JSONObject requestJson;
			JSONObject responseJson;
			int progress;
			int total;
			
			// msg.obj is either a pakjson or a bare pakkage; any other type fails the cast.
			if((true) && msg.obj instanceof pakjson)
			{
				pakJson = (pakjson) msg.obj;
				pak = pakJson.pak;
			}
			else
			{
				pak = (pakkage) msg.obj;
				pakJson = new pakjson();
				pakJson.pak = pak;
			}
			
			requestJson = pak == null ? null : pak.getRequestJson();
			responseJson = pak != null ? pak.getResponse() : null;
			if(null != requestJson)
			{
				action = protocol.getActionFromJson(requestJson);
			}
			
			// what holds a pakstatus ordinal. NONE, SENT, WAITING and
			// COMPLETED_WITH_JSON_REQUESTED have no branch and are ignored.
			if(pakstatus.PAKKAGE_PROGRESSES.ordinal() == msg.what)
			{
				progress = msg.arg1;
				total = msg.arg2;
				
				onInternalProgresses(pak, progress, total);
				
				onProgress(pak, progress, total);
			}
			else if(pakstatus.PAKKAGE_SENDING.ordinal() == msg.what)
			{
				onInternalSending(pak);
				
				onSending(pak);
			}
			else if(pakstatus.PAKKAGE_COMPLETED.ordinal() == msg.what)
			{
				boolean isAuth = protocol.isActionEqual(pak, protocol.actions.AUTH);
				
				onInternalCompleted(pak);
				onCompleted(pak);
				
				json = pakJson.json;
				// The JSON hooks run only when the sender supplied a pakjson with a JSON object.
				if(null != pakJson.json)
				{
					onInternalCompletedJson(pak, json);
					onCompletedJson(pak, json);
				}
			}
			else if(pakstatus.PAKKAGE_ERROR_TIMEOUT.ordinal() == msg.what)
			{
				onInternalTimeout(pak);
				onTimeout(pak);
			}
			else if(pakstatus.PAKKAGE_ERROR_REFUSED.ordinal() == msg.what)
			{
				onInternalRefused(pak);
				onRefused(pak);
			}
			else if(pakstatus.PAKKAGE_ERROR.ordinal() == msg.what)
			{
				onInternalError(pak);
				onError(pak);
			}
			else if(pakstatus.PAKKAGE_CANCELED.ordinal() == msg.what)
			{
				onInternalCanceled(pak);
				onCanceled(pak);
			}
			else if(pakstatus.PAKKAGE_CACHED.ordinal() == msg.what)
			{
				onInternalCached(pak);
				onCached(pak);
			}
		}
		
		private void onInternalCached(pakkage pak)
		{
			logger.d(String.format("[%s] CACHED; request: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onCached(pakkage pak)
		{
		}
		
		private void onInternalSending(pakkage pak)
		{
			logger.d(String.format("[%s] SENDING; request: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onSending(pakkage pak)
		{
		}
		
		private void onInternalProgresses(pakkage pak, int progress, int total)
		{
			logger.d(String.format("[%s] PROGRESS; [%d / %d] request: %s", pak.getUUIDstr(), progress, total, util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onProgress(pakkage pak, int progress, int total)
		{
		}
		
		/**
		 * A non-OK error code opens a dialog in debug builds. BADKTOKEN, unless ignored through
		 * IGNORE_ERRORCODE_BADKTOKEN (0x2), reports the error and starts a relogin instead of
		 * broadcasting; every other response is broadcast.
		 */
		private void onInternalCompleted(pakkage pak)
		{
			JSONObject resp = pak.getResponse();
			
			if(null != resp && (!protocol.isErrorCodeOk(resp) && info.isDebug()))
			{
				util.showErrorCodeNotOkDialog(resp);
			}
			
			if(!util.ifInt(pak.ignore_errorcodes & pakkage.IGNORE_ERRORCODE_BADKTOKEN) && protocol.isErrorCodeEqual(pak, protocol.errorcode.BADKTOKEN))
			{
				protocol.sendError(contextManager.getActivity(), protocol.errorcode.BADKTOKEN.str, String.format("action: %s", pak.getActionStr()));
				global.relogin(true);
			}
			else
			{
				broadcastToJSONListeners(pak);
			}
			
			logger.d(String.format("[%s] COMPLETED from %s; request: %s", pak.getUUIDstr(),
					pakkage.GOTFROM_LOCAL == pak.gotFrom ? "CACHE" : (pakkage.GOTFROM_NETWORK == pak.gotFrom ? "SERVER" : "unknown"),
					util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onCompleted(pakkage pak)
		{
		}
		private void onInternalCompletedJson(pakkage pak, JSONObject json)
		{
		}
		protected void onCompletedJson(pakkage pak, JSONObject json)
		{
		}
		
		private void onInternalError(pakkage pak)
		{
			logger.d(String.format("[%s] ERROR from %s; request: %s", pak.getUUIDstr(),
					pakkage.GOTFROM_LOCAL == pak.gotFrom ? "CACHE" : (pakkage.GOTFROM_NETWORK == pak.gotFrom ? "SERVER" : "unknown"),
					util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onError(pakkage pak)
		{
		}
		
		private void onInternalCanceled(pakkage pak)
		{
			logger.d(String.format("[%s] CANCELED: request: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onCanceled(pakkage pak)
		{
		}
		
		private void onInternalTimeout(pakkage pak)
		{
			logger.d(String.format("[%s] TIMEOUT; request: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onTimeout(pakkage pak)
		{
		}
		
		private void onInternalRefused(pakkage pak)
		{
			logger.d(String.format("[%s] REFUSED; request: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_PAKHANDLER_CALLBACKS);
		}
		protected void onRefused(pakkage pak)
		{
		}
		
		/**
		 * For each filter matching the response, reads the value at the filter's path and calls
		 * found or not-found once per listener in that filter's list.
		 */
		private void broadcastToJSONListeners(pakkage pak)
		{
			if(null != pak)
			{
				JSONObject response;
				
				response = pak.getResponse();
				
				util.printJSON(response, String.format("[%s] BROADCAST: %s", pak.getUUIDstr(), util.getActionFromPak(pak)), info.DEBUG_JSON_BROADCAST);
				if(null != response)
				{
					for(Map.Entry<filter, ArrayList<Object>> entry : m_listeners.entrySet())
					{
						filter fltr = entry.getKey();
						
						if(fltr.filters(response))
						{
							String jsonKey = fltr.path;
							Object jsonValue = util.getShitFromJsonObj(response, jsonKey);
							
							boolean keyFound = null != jsonValue;
							
							ArrayList<Object> listeners = entry.getValue();
							
							for(Object listener : listeners)
							{
								if(keyFound)
								{
									onJSONKeyFoundInternal(pak, jsonKey, jsonValue, listener);
								}
								else
								{
									onJSONKeyNotFoundInternal(pak, jsonKey, listener);
								}		
								
							}
						}
					}
				}
			}
		}

		/**
		 * Runs once per listener, so side effects here repeat for a filter holding several
		 * listeners. The user-facing hook onJSONKeyFound is called last.
		 */
		protected void onJSONKeyFoundInternal(pakkage pak, String jsonKey, Object jsonValue, Object listener)
		{
			JSONObject json = pak.getResponse();
			
			if(protocol.key.PT.str.equals(jsonKey) && (jsonValue != null && jsonValue instanceof Integer))
			{
				guiFactory.showKaypukToastView((Integer)jsonValue);
			}
			if(protocol.isActionEqual(pak, protocol.actions.PROFILE_SET) && protocol.isErrorCodeOk(pak))
			{
				//update our prev location only if everything's gone fine
				Location location = util.getLocationFromJson(json, "", null);
				if(null != location)
				{
					locationManager.setPrevLocation(location);
				}
			}

			if(protocol.isActionEqual(pak, protocol.actions.PROFILE_GET) && protocol.isErrorCodeOk(pak))
			{
				//contacts
				JSONObject contacts = (JSONObject) util.getShitFromJsonObj(json, "contacts", JSONObject.class, null);

				// Called even when contacts is null; the five access tokens are stored only when
				// it is present.
				social.setContacts(contacts);
				
				if(null != contacts)
				{
					String fb_t = util.getStrFromJsonObj(contacts, "fb_t", null);
					String fq_t = util.getStrFromJsonObj(contacts, "fq_t", null);
					String vk_t = util.getStrFromJsonObj(contacts, "vk_t", null);
					String gp_t = util.getStrFromJsonObj(contacts, "gp_t", null);
					String tw_t = util.getStrFromJsonObj(contacts, "tw_t", null);
					
					sqlcontroller.setAccessTokens(gp_t, vk_t, fb_t, fq_t, tw_t);
				}
				
				JSONObject common = (JSONObject) util.getShitFromJsonObj(json, "common", JSONObject.class, null);
				if(null != common)
				{
					String ktoken = sqlcontroller.getKToken();
					
					String userToken = (String) util.getShitFromJsonObj(common, "ut", String.class, null);
					String currency = (String) util.getShitFromJsonObj(common, "cur", String.class, null);
					String lang = (String) util.getShitFromJsonObj(common, "lang", String.class, null);
					int priceExp = (int) util.getIntFromJsonObj(common, "price_exp", 0);
					String nick = (String) util.getShitFromJsonObj(common, "nickname", String.class, null);
					JSONObject ptoken = (JSONObject) util.getShitFromJsonObj(common, "ptoken", JSONObject.class, null);
					
					// The user record is written only when ktoken, ut, cur and lang are all
					// non-empty.
					boolean isUserOk = util.isStrNotEmpty(ktoken) && util.isStrNotEmpty(userToken)  && util.isStrNotEmpty(currency) && util.isStrNotEmpty(lang);
					
					if(isUserOk)
					{
						sqlcontroller.setUser(ktoken, userToken, currency, priceExp, lang, nick, ptoken);
					}
					
					// Fetches the user icon only while no user bitmap is held and the profile
					// carries a ptoken; the bitmap is decoded through the current activity's
					// resources, so nothing is stored when no activity exists.
					if(!sharedStuff.hasUserBmp() && null != ptoken)
					{
						//load the user icon from the ptoken
						protocol.getIconFromPtoken(null, ptoken, new pakhandler(m_ctx)
						{							
							@Override public void onCompleted(pakkage pakkg)
							{
								JSONObject bmpJson = pakkg.getResponse();
								
								if(null != bmpJson)
								{
									interfaces.callback bmpCalback = new interfaces.callback()
									{				
										@Override public void call(Object bmp)
										{
											if(null != bmp)
											{
												sharedStuff.setUserBmp((Bitmap) bmp);
											}
										}
									};
									
									Resources r = null != contextManager.getActivity() ? contextManager.getActivity().getResources() : null;
									
									if(null != r)
									{
										util.imageLoaderJson imLoader = new util.imageLoaderJson(bmpCalback, R.drawable.gdiconmask2x, r);
										imLoader.executeAsyncTask(pakkg.getResponse());
									}
								}
							}
						}, R.drawable.gdiconmask2x, true, null);
						
					}
				}
			}
			
			if(protocol.isActionEqual(pak, protocol.actions.VALUES_SET) && protocol.isErrorCodeOk(pak))
			{
				String ktokenResp = util.getStrFromJsonObj(json, "ktoken", null);
				JSONObject request = pak.getRequestJson();
				
				// The price exponent comes from the request, not the response, with -1 when the
				// request had none.
				int priceExp = (int) util.getIntFromJsonObj(request, "price_exp", -1);
				sqlcontroller.setUser(null, null, null, priceExp, null, null, null);
				
				// A new ktoken in the response clears the cache and drops the list database before
				// the token and the request's currency and language are stored.
				if(util.isStrNotEmpty(ktokenResp))
				{
					//ktoken changed: drop the cache and the db
					sqlcontroller.clearCache();
					
					ListProvider.dropDB();
					
					sqlcontroller.setKtoken(ktokenResp);
					protocol.setKtoken(ktokenResp);
					sqlcontroller.setUser(null, null, util.getStrFromJsonObj(request, "cur", null), -1, util.getStrFromJsonObj(request, "lang", null), null, null);
				}
			}
			
			if(protocol.isActionEqual(pak, protocol.actions.INIT_STATUS) && protocol.isErrorCodeOk(pak))
			{
				sqlcontroller.onInitStatus(json);
			}
			
			if(protocol.isErrorCodeEqual(pak, protocol.errorcode.ERRORDB))
			{
				// Database errors from the server queue the package again with its retry count
				// increased.
				controller.retry(pak, true);
			}
			
			onJSONKeyFound(pak, jsonKey, jsonValue, listener);
		}
		public void onJSONKeyNotFoundInternal(pakkage pak, String jsonKey, Object listener)
		{
			onJSONKeyNotFound(pak, jsonKey, listener);
		}
		@Override public void onJSONKeyFound(pakkage pak, String jsonKey, Object jsonValue, Object listener)
		{
		}
		@Override public void onJSONKeyNotFound(pakkage pak, String jsonKey, Object listener)
		{
		}
		
		/**
		 * Adds to an existing list only if the listener is not already in it; a new filter gets a
		 * fresh list.
		 */
		public void addListener(filter fltr, Object listener)
		{
			ArrayList<Object> listeners = m_listeners.get(fltr);
			
			if(null != listeners)
			{
				if(!listeners.contains(listener))
				{
					listeners.add(listener);
				}
			}
			else
			{
				setListener(fltr, listener);
			}
		}
		
		/**
		 * Replaces any list already stored under this filter.
		 */
		public void setListener(filter fltr, Object listener)
		{
			ArrayList<Object> listeners = new ArrayList<Object>();
			listeners.add(listener);
			m_listeners.put(fltr, listeners);
		}
		
		/**
		 * With a null listener, every filter whose path equals jsonKey is removed; otherwise each
		 * occurrence of the listener is removed from those filters, and emptied lists stay
		 * registered.
		 */
		public void removeListener(String jsonKey, Object listener)
		{
			Iterator<Map.Entry<filter, ArrayList<Object>>> it = m_listeners.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry<filter, ArrayList<Object>> entry = it.next();
				
				if(null != jsonKey && jsonKey.equals(entry.getKey().path))
				{
					if(null != listener)
					{
						ArrayList<Object> listeners = entry.getValue();
						while(listeners.remove(listener)) {}
					}
					else
					{
						it.remove();
					}
				}
			}
		}
		
		public void removeListener(filter fltr)
		{
			m_listeners.remove(fltr);
		}

		/**
		 * A response path plus a key-to-expected-value map; null expected values match anything.
		 */
		static class filter
		{
			String path = "";
			
			private HashMap<String, Object> filters = new HashMap<String, Object>();
			
			public filter(String arg0, String [] arg1, Object [] arg2)
			{
				this(arg1, arg2);
				path = arg0;
			}
			public filter(String arg0, protocol.key[] arg1s, Object[] arg2)
			{
				this(arg1s, arg2);
				path = arg0;
			}
			/**
			 * The result of addFilterArray is not checked here, so mismatched arrays give an empty
			 * filter, which filters() never matches.
			 */
			public filter(protocol.key[] arg1s, Object[] arg2)
			{
				addFilterArray(util.keysToStr(arg1s), arg2);
			}
			
			public filter(String[] arg1, Object [] arg2)
			{
				boolean error = !addFilterArray(arg1, arg2);
				if(error)
				{
					throw new IllegalArgumentException(String.format("neither keys nor values must not be null and the amount of keys must match the amount of values!\n  given:\n   keys=%s\n   values=%s", arg1, arg2));
				}
			}
			
			/**
			 * Later duplicate keys overwrite earlier ones; false when either array is null or
			 * their lengths differ.
			 */
			public boolean addFilterArray(String [] arg1, Object [] arg2)
			{
				if(arg1 != null && arg2 != null)
				{
					int arg1Len = arg1.length;
					
					if(arg1Len == arg2.length)
					{
						for(int i = 0; i < arg1Len; i++)
						{
							filters.put(arg1[i], arg2[i]);
						}
						
						return true;
					}
					else
					{
						return false;
					}
				}
				
				return false;
			}
			
			/**
			 * @param json
			 * @return true if the filter has entries and every filter value is null or equals the json value under its key; otherwise, false
			 */
			public boolean filters(JSONObject json)
			{
				// Entries are ANDed: every entry must match. Non-null values must be Strings, or
				// the cast throws ClassCastException.
				for(Map.Entry<String, Object> filter : filters.entrySet())
				{
					String jsonKey = filter.getKey();
					Object jsonValueN = filter.getValue();
					String jsonValueC = (String) jsonValueN;
					
					Object jsonValue = util.getShitFromJsonObj(json, jsonKey, Object.class, null);
					
					if(jsonValueN != null && !jsonValueC.equals(jsonValue))
					{
						return false;
					}
				}
				
				return !filters.isEmpty();
			}
		}
	}
	
	/**
	 * One unit of work: the requests to send, their server and cache responses, routing flags, a
	 * dependency condition and timing stamps.
	 */
	public static class pakkage
	{
		
		final static int GOTFROM_NONE = 0;
		final static int GOTFROM_LOCAL = 1;
		final static int GOTFROM_NETWORK = 2;
		
		/**
		 * Used only by ctrlFuture ordering in the deprecated executor.
		 */
		final static int PRIORITY_LOW    =   0;
		final static int PRIORITY_MED    =  50;
		final static int PRIORITY_HIGH   = 100;
		
		/**
		 * Bit flags combined with addFlag; FLAG_CREATED_FROM_CMDCACHE keeps a package out of the
		 * cache again when its network use is refused.
		 */
		final static int FLAG_CACHE = 0x2;
		final static int FLAG_NO_DEPENDANCY_BREAK = 0x4;
		final static int FLAG_CREATED_FROM_CMDCACHE = 0x8;
		
		final static int IGNORE_ERRORCODE_BADKTOKEN = 0x2;
		
		/**
		 * FLAG_NO_DEPENDANCY_BREAK is on by default, so a package built with a dependency stops
		 * once its context or fragment is gone.
		 */
		final static int FLAGS_DEFAULT = FLAG_NO_DEPENDANCY_BREAK;
		final static int IGNORE_ERRORCODES_DEFAULT = 0;
		
		/**
		 * Random per package; the key for killTaskByUUID and queue searches, replaceable through
		 * setUUIDstr.
		 */
		private UUID uuid = UUID.randomUUID();
		private pakstatus status = pakstatus.PAKKAGE_NONE;
		int gotFrom = GOTFROM_NONE;
		int retries = 0;
		/**
		 * Milliseconds execute() sleeps before doing anything.
		 */
		long delay = 0;
		
		pakhandler hdr;
		
		/**
		 * Set only when a dependency is given; execute() checks it, and refreshAddress passes it
		 * to waitForInternet.
		 */
		private global.condition cond;
		
		private pakdep dependency = null;
		
		
		private int flags = FLAGS_DEFAULT;
		private int ignore_errorcodes = IGNORE_ERRORCODES_DEFAULT;
		private protocol.actions action = null;
		private sharedStuff.iconStorage.icon icon = null;
		
		private long updatedCache = 0;
		private long updatedServer = 0;
		private long created = util.now();
		private long started = 0;
		private long finished = 0;
		private long canceled = 0;
		
		private Object obj0 = null;
		
		private JSONObject[] responsesServer;
		private JSONObject[] responsesCache;
		private request[] reqs;
		
		private boolean dbg = false;
		private int dbgStep = 0;
		private boolean forceExec = false;
		
		public synchronized void setDbg(boolean onoff){ dbg = onoff; }
		public synchronized boolean isDbg(){ return dbg; }
		public synchronized int getIncDbgStep()
		{
			// Post-increment: the first call returns 0.
			return dbgStep++;
		}
		
		public pakkage(request r)
		{
			reqs = new request[] { r };
			// Only this constructor and those chaining to it fill the action field; getAction()
			// itself always derives the action from the last request's JSON.
			action = protocol.getActionByStr((String) util.getShitFromJsonObj(r.json, "action", String.class, null));
		}
		
		public pakkage(request r, pakdep dep)
		{
			reqs = new request[] { r };
			dependency = dep;
			setCondition();
		}
		
		// allows packing pakket from multiple already created and prepared requests
		public pakkage(request[] arr)
		{
			this.reqs = arr;
		}
		
		public pakkage(request r, int flags, pakhandler pakhdr)
		{
			this(r);
			this.flags = flags;
			this.hdr = pakhdr;
		}
		
		public pakkage(JSONObject json)
		{
			this(new request(json));
		}
		
		public pakkage(JSONObject json, pakhandler pakhdr)
		{
			this(json);
			hdr = pakhdr;
		}
		
		public pakkage(JSONObject json, int flags, pakhandler pakhdr)
		{
			this(json, pakhdr);
			this.flags = flags;
		}

		public pakkage(JSONObject json, int flags, pakhandler pakhdr, pakdep dep)
		{
			this(json, flags, pakhdr);
			dependency = dep;
			setCondition();
		}
		
		public pakkage(JSONObject json, pakhandler pakhdr, pakdep dep)
		{
			this(json, pakhdr);
			dependency = dep;
			setCondition();
		}
		
		public pakkage(request r, int flags, pakhandler pakhdr, pakdep dep)
		{
			this(r, flags, pakhdr);
			dependency = dep;
			setCondition();
		}
		
		public pakkage(request[] arr, int flags, pakhandler pakhdr)
		{
			this(arr);
			this.flags = flags;
			this.hdr = pakhdr;
			setCondition();
		}
		
		public pakkage(request[] arr, int flags, pakhandler pakhdr, pakdep dep)
		{
			this(arr, flags, pakhdr);
			dependency = dep;
			setCondition();
		}
		
		public void setForceExec(boolean forceExec)
		{
			this.forceExec = forceExec;
		}
		
		public boolean isForceExec()
		{
			return forceExec;
		}
		
		public void onExecStart()
		{
			started = util.now();
		}
		
		public void onExecEnd()
		{
			finished = util.now();
		}
		
		public void onExecCancel()
		{
			canceled = util.now();
		}
		
		public long getCreated()
		{
			return created;
		}
		public long getStarted()
		{
			return started;
		}
		public long getFinished()
		{
			return finished;
		}
		public long getCanceled()
		{
			return canceled;
		}
		
		
		
		public UUID getUUID()
		{
			return uuid;
		}
		
		public String getUUIDstr()
		{
			return uuid.toString();
		}
		
		/**
		 * Empty input is ignored; a malformed UUID string is logged and replaced by a new random
		 * UUID.
		 */
		public void setUUIDstr(String s)
		{
			if(util.isStrNotEmpty(s))
			{
				try
				{
					this.uuid = UUID.fromString(s);
				}
				catch(IllegalArgumentException  e)
				{
					e.printStackTrace();
					this.uuid = UUID.randomUUID();
				}
			}
		}
		
		public synchronized void setObj0(Object obj)
		{
			obj0 = obj;
		}
		
		public synchronized Object getObj0()
		{
			return obj0;
		}
		
		public void setIcon(sharedStuff.iconStorage.icon icon1)
		{
			icon = icon1;
		}
		
		public sharedStuff.iconStorage.icon getIcon()
		{
			return icon;
		}
		
		private void setCondition()
		{
			if(null != dependency)
			{
				cond = new dependancyCondition();
			}
		}
		
		final class dependancyCondition implements global.condition
		{
			@Override public boolean isOk()
			{
				return !doBreak();
			}
			/**
			 * Breaks only when FLAG_NO_DEPENDANCY_BREAK is set (it is part of FLAGS_DEFAULT) and
			 * the ctx or the frag of the dependency is non-null and no longer known to
			 * contextManager. The log below is reached only when dependency is null.
			 */
			@Override public boolean doBreak()
			{
				if(util.ifInt(getFlags() & pakkage.FLAG_NO_DEPENDANCY_BREAK))
				{
					if(null != dependency)
					{
						return (null != dependency.ctx && !contextManager.has(dependency.ctx))
								|| (null != dependency.frag && !contextManager.has(dependency.frag));
					}
					
					logger.d(2, String.format("pakkageCondition: dependency: ctx=%s; frag=%s; flags=%d", dependency != null ? dependency.ctx : "dep_null", dependency != null ? dependency.frag : "dep_null", flags), true);
				}
				
				return false;
			}
		}
		
		synchronized void setFlags(int flgs)
		{
			flags = flgs;
		}
		
		synchronized void addFlag(int flag)
		{
			flags = flags | flag;
		}
		
		synchronized void setIgnoreErrorcodes(int flags)
		{
			ignore_errorcodes = flags;
		}
		
		
		synchronized int getFlags()
		{
			return flags;
		}
		
		/**
		 * returns response set by the override param
		 * @param server
		 * @return the latest response from specified src, or null if no responses found.
		 */
		synchronized JSONObject getResponse(boolean server)
		{
			return server ? getResponseServer() : getResponseCache();
		}
		/**
		 * Falls back to cache responses when there are no server ones; an index past the end gives
		 * the last element, so with two responses idx 5 returns element 1.
		 */
		synchronized JSONObject getResponseServer(int idx)
		{
			JSONObject result = null;
			
			if(null == responsesServer)
			{
				if(null != responsesCache)
				{
					result = responsesCache.length > idx ? responsesCache[idx] : responsesCache[responsesCache.length - 1];
				}
			}
			else
			{
				result = responsesServer.length > idx ? responsesServer[idx] : responsesServer[responsesServer.length - 1];
			}
			
			return result;
		}
		/**
		 * The latest server response wins over the latest cache response.
		 */
		public synchronized JSONObject getResponse()
		{
			JSONObject result = null;
			
			if(null == getResponseServer())
			{
				if(null != getResponseCache())
				{
					result = getResponseCache();
				}
			}
			else
			{
				result = getResponseServer();
			}
			
			return result;
		}
		synchronized JSONObject getResponseServer()
		{
			return null == responsesServer ? null : responsesServer[responsesServer.length - 1];
		}
		synchronized JSONObject getResponseCache()
		{
			return null == responsesCache ? null : responsesCache[responsesCache.length - 1];
		}
		synchronized int getResponseCount()
		{
			// Counts cache responses only while no server responses exist; otherwise returns 0.
			return null == responsesServer && null != responsesCache ? responsesCache.length : 0;
		}
		
		synchronized controller.request getRequest()
		{
			// The last request defines the package's action and request JSON.
			return null == reqs ? null : reqs[reqs.length - 1];
		}
		synchronized JSONObject getRequestJson()
		{
			JSONObject json = null;
			request r = getRequest();
			if(null != r)
			{
				json = r.json;
			}
			
			return json;
		}
		synchronized request[] getRequests()
		{
			return reqs;
		}
		
		synchronized long getUpdated(boolean server)
		{
			return server ? updatedServer : updatedCache;
		}
		synchronized void setUpdated(long updated, boolean server)
		{
			if(server)
				updatedServer = updated;
			else
				updatedCache = updated;
		}
		
		synchronized void setRequest(request r)
		{
			reqs = new request[]{r};
		}
		synchronized void setRequests(request[] r)
		{
			reqs = r;
		}
		
		synchronized void addRequest(JSONObject json)
		{
			addRequest(new request(json));
		}
		/**
		 * Grows the array by one, copying the old references.
		 */
		synchronized void addRequest(request r)
		{
			synchronized(this)
			{
				request[] oldReqs = reqs;
				int arrLen = 0;
				if(null != oldReqs)
				{
					arrLen = oldReqs.length;
				}
				
				request[] newReqs = new request[arrLen + 1];
				
				int i = 0;
				for(; i < arrLen; i++)
				{
					newReqs[i] = oldReqs[i]; //shallow copy
				}
				newReqs[i] = r;
				
				reqs = newReqs;
			}
		}
		
		/**
		 * Inserts obj at idx and shifts later entries: old [a, b] with idx 1 gives [a, obj, b],
		 * and idx 2 or more appends, giving [a, b, obj]. Does nothing while no array of that kind
		 * exists.
		 */
		void setResponse(JSONObject obj, int idx, boolean server)
		{
			synchronized(this)
			{
				JSONObject[] oldResponses = server ? responsesServer : responsesCache;
				int arrLen = null != oldResponses ? oldResponses.length : -1;
				
				if(0 <= arrLen)
				{
					JSONObject[] newResponses = new JSONObject[arrLen + 1];
					
					for(int i = 0, j = 0; i <= arrLen; i++)
					{
						newResponses[i] = (i == idx || j == arrLen) ? obj : oldResponses[j++];
					}
					
					if(server)
					{
						responsesServer = newResponses;
					}
					else
					{
						responsesCache = newResponses;
					}
				}
			}
		}
		/**
		 * Replaces all responses of the given source with a single one.
		 */
		synchronized void setResponse(JSONObject obj, boolean server)
		{
			if(server)
			{
				responsesServer = new JSONObject[] { obj };
			}
			else
			{
				responsesCache = new JSONObject[] { obj };
			}
		}
		/**
		 * Appends, creating the array if none exists yet.
		 */
		void addResponse(JSONObject json, boolean server)
		{
			synchronized(this)
			{
				JSONObject[] oldResponses = server ? responsesServer : responsesCache;
				int arrLen = 0;
				if(null != oldResponses)
				{
					arrLen = oldResponses.length;
				}
				
				JSONObject[] newResponses = new JSONObject[arrLen + 1];
				
				int i = 0;
				for(; i < arrLen; i++)
				{
					newResponses[i] = oldResponses[i];
				}
				newResponses[i] = json;
				
				if(server) 
				{
					responsesServer = newResponses;
				}
				else
				{
					responsesCache = newResponses;
				}
			}
		}
		
		
		synchronized pakstatus getStatus()
		{
			return status;
		}
		synchronized void setStatus(pakstatus status)
		{
			this.status = status;
		}
		
		synchronized protocol.actions getAction()
		{
			return protocol.getActionByStr(getActionStr());
		}
		synchronized String getActionStr()
		{
			String str = null;
			JSONObject json = getRequestJson();
			if(null != json)
			{
				str = protocol.getActionFromJson(json);
			}
			
			return str;
		}
	}
	
	/**
	 * Either reference may be null; a null one is not checked by the dependency condition.
	 */
	static class pakdep
	{
		Context ctx;
		Fragment frag;
		
		pakdep()
		{
		}
		
		pakdep(Context ctx)
		{
			this.ctx = ctx;
		}
		
		pakdep(Fragment frag)
		{
			this.frag = frag;
		}
		
		pakdep(Context ctx, Fragment frag)
		{
			this.ctx = ctx;
			this.frag = frag;
		}
	}
	
	/**
	 * execute() handles only LOCNET (local database first, then server as needed) and NETWORK
	 * (server only).
	 */
	public static enum getfrom
	{
		LOCAL,
		NETWORK,
		LOCNET,
		NETLOC
	}

	enum cmdtype
	{
		CMD_SIMPLE,
		CMD_MULT_RESPONSES_PHOTO_GET,
		CMD_SENDPHOTO,
		CMD_UPDATEPHOTO
	}
	/**
	 * Ordinals travel as Message.what to pakhandler, so reordering these constants changes which
	 * status a message means.
	 */
	enum pakstatus
	{
		PAKKAGE_NONE,
		PAKKAGE_PROGRESSES,
		PAKKAGE_SENDING,
		PAKKAGE_SENT,
		PAKKAGE_WAITING,
		PAKKAGE_ERROR,
		PAKKAGE_CANCELED,
		PAKKAGE_ERROR_TIMEOUT,
		PAKKAGE_ERROR_REFUSED,
		PAKKAGE_COMPLETED,
		PAKKAGE_COMPLETED_WITH_JSON_REQUESTED,
		PAKKAGE_CACHED
	}
	
	static class tagholder
	{
		String action;
		long id;
	}

	/**
	 * Only the overrides are static and shared; each instance keeps its own address list and
	 * cursor.
	 */
	static class hostResolver
	{
		private static final String TAG = "controller.host";
		private InetSocketAddress address = null;
		private int address_cur_idx = -1;
		private InetAddress[] addresses = null;
		
		/**
		 * An empty host and a port of -1 mean no override.
		 */
		private static String hostOverride = "";
		private static int portOverride = -1;
		
		static void setHostOverride(String host)
		{
			hostOverride = host;
		}
		
		static void setPortOverride(int port)
		{
			portOverride = port;
		}
		
		/**
		 * The host override wins over the debug or release server name chosen by
		 * info.isServerDebug().
		 */
		static String getDnsName()
		{
			return util.isStrNotEmpty(hostOverride) ? hostOverride : (info.isServerDebug() ? APPSRV_HOSTNAME_DEBUG : APPSRV_HOSTNAME_RELEASE);
		}
		static int getPort()
		{
			return portOverride > -1 ? portOverride : (info.isServerDebug() ? APPSRV_PORT_DEBUG : APPSRV_PORT_RELEASE);
		}
		
		/**
		 * Resolves again only when the current address is missing or the cursor ran past the list.
		 */
		synchronized InetSocketAddress addr(pakkage pak)
		{
			if(!isAddressOk())
			{
				refreshAddress(pak);
			}
			
			return address;
		}
		synchronized boolean resetAddress(pakkage pak)
		{
			address = null;
			address_cur_idx = -1;
			
			return refreshAddress(pak);
		}
		/**
		 * Advances the cursor: with three addresses, cursor 0 moves to 1 and 2 successfully, and
		 * the move to 3 returns false without changing the address.
		 */
		synchronized boolean nextAddress(pakkage pak)
		{
			address_cur_idx++;
			
			boolean ok = isAddressOk();
			
			if(ok)
			{
				setAddress();
			}
			
			return ok;
		}
		private synchronized void setAddress()
		{
			address = new InetSocketAddress(addresses[address_cur_idx], getPort());
			
			logger.d(3, String.format("ADDRESS set to: %s:%d [%d of %s]", address==null?null:address.getAddress().getHostAddress(),
					                                                      getPort(),
					                                                      address_cur_idx+1,
					                                                      addresses!=null?addresses.length:null)
					                                                          , info.DEBUG_HOST);
		}
		
		synchronized boolean isAddressOk()
		{
			return null != address && addresses.length > address_cur_idx;
		}
		
		/**
		 * Waits up to TIMEOUT_HOST_RESOLVE for connectivity, then resolves the host and points the
		 * cursor at the first address; false when offline or unresolved.
		 */
		synchronized boolean refreshAddress(pakkage pak)
		{
			boolean ok = false;
			
			boolean netOk = global.waitForInternet(TIMEOUT_HOST_RESOLVE, pak != null ? pak.cond : null);
			if(netOk)
			{
				ok = acquireAddresses();
				if(ok)
				{
					address_cur_idx = 0;
					setAddress();
				}
				else
				{
					logger.e(1, String.format("Error getting addresses for host [%s]", getDnsName()));
				}
			}
			
			return ok;
		}
		
		/**
		 * Resolves on a separate thread while the caller spins until it ends. An
		 * UnknownHostException leaves addresses null, so the method returns false.
		 */
		boolean acquireAddresses()
		{
			Runnable r = new Runnable()
			{
				@Override public void run()
				{
					String dnsName = getDnsName();
					
					boolean isInternetAvailable = global.isInternetAvailable();
					
					InetAddress[] addrs = null;
					
					if(isInternetAvailable)
					{
						InetAddress[] res = null;
						
						try
						{
							res = InetAddress.getAllByName(dnsName);
							int length = 0;
							
							// When info.isWrongServerToConnect() is true, three fixed entries are
							// placed ahead of the resolved ones, so the send loop reaches the real
							// addresses only after those three fail.
							if(info.isWrongServerToConnect() && null != res && 0 < (length = res.length))
							{
								addrs = new InetAddress[length + 3];
								
								//debug: bad addresses first, the real ones after them
								addrs[0] = InetAddress.getByName("13.66.66.66");
								addrs[1] = InetAddress.getByName("localhost");
								addrs[2] = InetAddress.getByName("1.1.1.1");
								
								
								for(int i = 0; i < length; i++)
								{
									addrs[i + 3] = res[i];
								}
							}
							else
							{
								addrs = res;
							}
						}
						catch(UnknownHostException e)
						{
							Log.e(TAG, String.format("Unknown host exception: %s", dnsName));
							e.printStackTrace();
							addrs = res;
						}
					}
					
					if(info.DEBUG_HOSTRESOLVER)
					{
						String msg = String.format("Host [%s] NOT RESOLVED", dnsName);
						
						if(addrs != null && addrs.length > 0)
						{
			                msg = String.format("Host [%s]: (debug=%s)", dnsName, info.isDebug());
			                
			                for(InetAddress addr : addrs)
			                {
			                    msg += String.format("\n%s",  addr.getHostAddress());
			                }
						}
		                
		                logger.d(msg, info.DEBUG_HOSTRESOLVER);
					}
		            
					
		            addresses = addrs;
				}
			};
			
			Thread t = new Thread(r);
			t.start();
			
			while(t.isAlive()){}
			
			return null != addresses;
		}
	}
	
	static class request
	{
		JSONObject json;
		cmdtype type;
		getfrom from;
		Object obj0;
		Object obj1;
		String datastr1;
		String datastr2;
		
		/**
		 * Defaults to a simple command answered local-first; a null JSON leaves json null.
		 */
		public request(JSONObject j)
		{
			type = cmdtype.CMD_SIMPLE;
			from = getfrom.LOCNET;
			if(null != j)
			{
				json  = j;
			}
		}
		public request(JSONObject j, cmdtype t)
		{
			this(j); type = t;
		}
		
		public request()
		{
			type = cmdtype.CMD_SIMPLE;
			from = getfrom.LOCNET;
		}
		
	}
	
	/**
	 * Caps concurrent server conversations at MAX_CONCURRENT_NET_CLIENTS (10), counting each
	 * master object once; with ten held, an eleventh caller polls every 100 ms until one is
	 * released.
	 */
	static final class networkCtrl
	{
		private static final int MAX_CONCURRENT_NET_CLIENTS = 10;
		private static final HashSet<Object> s_netClients = new HashSet<Object>();
		private static Object s_netClientsMutex = new Object();
		
		static synchronized boolean hasFreeNetSlots()
		{
			return MAX_CONCURRENT_NET_CLIENTS > s_netClients.size();
		}
		
		static synchronized int getClientsCount()
		{
			return s_netClients.size();
		}
		
		/**
		 * waits until a network slot is free, then takes it
		 * @param master
		 */
		static void waitForSlot(Object master)
		{
			// An interrupt ends the wait without a slot, and the caller continues as if it had
			// one.
			while(!takeFreeSlot(master))
			{
				try
				{
					logger.d(1, String.format("waiting for internet slot... (%d / %d)", getClientsCount(), MAX_CONCURRENT_NET_CLIENTS), info.DEBUG_NETCTRL);
					Thread.sleep(NET_AWAIT_TIME);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					util.passException(e);
					return;
				}
			}
		}
		
		/**
		 * Takes a slot for master if one is free; the check and the add happen under one lock.
		 */
		private static synchronized boolean takeFreeSlot(Object master)
		{
			if(!hasFreeNetSlots())
			{
				return false;
			}
			
			onClientConnected(master);
			return true;
		}
		
		static synchronized int onClientConnected(Object master)
		{
			// The set ignores a master already present, so a second add for it is not counted.
			boolean added = s_netClients.add(master);
			if(added)
			{
				logger.autoLogger.incCounter("NETCTRL", info.DEBUG_NETCTRL);
			}
			
			return getClientsCount();
		}
		
		/**
		 * A master holding no slot changes nothing, so the several failure paths may each call
		 * this for the same task.
		 */
		static synchronized int releaseSlot(Object master)
		{
			boolean removed = s_netClients.remove(master);
			if(removed)
			{
				logger.autoLogger.decCounter("NETCTRL", info.DEBUG_NETCTRL);
			}
			
			return getClientsCount();
		}
	}
}
