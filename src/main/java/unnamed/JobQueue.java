/*
 * Runs jobs on worker threads that are added on demand up to maxWorkers and exit after waiting
 * idle for timeoutMillis. enqueueAll puts each job in the ready queue or, with a positive delay,
 * in the delayed queue, and a single DelayChecker thread moves delayed jobs to the ready queue
 * once their group's time passes. Workers list a job as active while handle runs and report start,
 * finish and idle to the optional listener. The queues, lists and checkerThread are guarded by the
 * JobQueue monitor.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JobQueue {

	public LinkedBlockingQueue<Job> readyQueue = new LinkedBlockingQueue<>();
	public LinkedBlockingQueue<Job> delayedQueue = new LinkedBlockingQueue<>();
	public ArrayList<Job> activeJobs = new ArrayList<>();
	public ArrayList<Worker> workers = new ArrayList<>();
	/**
	 * One-slot list reused by enqueueDelayed to hand a single job to enqueueAll; the constructor
	 * fills the slot with null so set(0) works.
	 */
	public ArrayList<Job> singleJobList = new ArrayList<>(1);
	public final int maxWorkers;
	public final String name;
	public JobListener listener = null;
    public DelayChecker checkerThread = null;
	/**
	 * Execution time in epoch milliseconds keyed by group id, not by job, so delayed jobs of one
	 * group share the time put last.
	 */
	public DelayTable<Long> delays = new DelayTable<>();
	/**
	 * How long an idle worker waits on the ready queue before checking whether it may exit; the
	 * JobConfig constructor replaces it with keepAliveSeconds.
	 */
	public long timeoutMillis = TimeUnit.SECONDS.toMillis(30);
	
	public JobQueue(int maxWorkers, JobListener listener, String name) {
		this.name = name;
		this.maxWorkers = maxWorkers;
		this.listener = listener;
		singleJobList.add(null);
	}
	
	public JobConfig config;

	public JobQueue(JobConfig config) {
		this(config.maxWorkers, null, "JobQueue");
		this.config = config;
		timeoutMillis = TimeUnit.SECONDS.toMillis(config.keepAliveSeconds);
	}

	/**
	 * Reads config.context, so it needs the JobConfig constructor; after the other constructor
	 * config is null and this throws NullPointerException.
	 */
	public void addJob(BackgroundJob job) {
		job.setAppContext(config.context);
		job.onAdded();
		enqueue(job);
	}

	public synchronized void enqueue(Job job) {
		enqueueDelayed(job, 0);
	}

	/**
	 * Synchronized so a concurrent caller cannot overwrite the shared slot before enqueueAll reads
	 * it.
	 */
	public synchronized void enqueueDelayed(Job job, long delayMillis) {
		singleJobList.set(0, job);
		enqueueAll(singleJobList, delayMillis);
	}

	public void enqueueAll(ArrayList<Job> jobs, long delayMillis) {
		// nothing to do
		if(jobs == null) {
			return;
		}
		synchronized(this) {
            for(Job job : jobs) {
                // this is a delayed job
                if(delayMillis > 0) {
                    // Example: a delay of 500 at clock time 1000 stores 1500 for the job's group.
                    long executionTime = System.currentTimeMillis() + delayMillis;
                    delayedQueue.add(job);
                    delays.put(job.getGroupId(), executionTime);
                    if (checkerThread == null) {
                        checkerThread = new DelayChecker();
                        checkerThread.start();
                    }
                } else {
                    readyQueue.add(job);
                }
                Job.setState(job, Job.State.PENDING);
                // Workers needed for the enqueued jobs, capped at the maximum
                int activeWorkers = Math.min(maxWorkers, readyQueue.size() + delayedQueue.size());
                // Start only the workers that are missing
                int workersToStart = activeWorkers - workers.size();
                // Delayed jobs are counted because DelayChecker only moves them to the ready queue
                // and relies on workers already running. Example: maxWorkers 4, three workers and
                // one queued job give 1 - 3 = -2, clamped so none start.
                if(workersToStart < 0) {
                    workersToStart = 0;
                }
                // create necessary workers
                for(int ii = 0; ii < workersToStart; ++ii) {
                    Worker nWorker = new Worker();
                    workers.add(nWorker);
                    nWorker.start();
                }
            }
		}
	}
	
	public boolean isIdle() {
		synchronized (this) {
			return readyQueue.isEmpty() && activeJobs.isEmpty() && delayedQueue.isEmpty();
		}
	}

	/**
	 * Returns whether a currently running job
	 * has the given group.
	 */
	public boolean hasJob(long groupId) {
		synchronized (this) {
			for(Job job: activeJobs) {
				if(job.getGroupId() == groupId) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void cancel(long groupId) {
		// -1 is the wildcard in removeMatching, so passing it would remove every job; it is
		// ignored instead.
		if(groupId == -1) {
			return;
		}
		cancelMatching(groupId, -1);
	}
	
	/**
	 * Callers hold the monitor. Example: group 7 with tag -1 removes every job of group 7 whatever
	 * its tag.
	 */
	public final void removeMatching(Iterator<Job> iterator, long groupId, long tagId) {
		while (iterator.hasNext()) {
			Job t = iterator.next();
			// -1 matches any group or tag
			if((groupId != -1 && t.getGroupId() != groupId) || (tagId != -1 && t.getTagId() != tagId)) {
				continue;
			}
			iterator.remove();
			Job.setState(t, Job.State.REMOVED);
		}
	}
	
	public void cancelMatching(long groupId, long tagId) {
		boolean isIdleNow = false;
		// Removing an active job only drops it from the list; its handle keeps running and the
		// worker's finally block still marks it FINISHED.
		synchronized (this) {
			// Nothing to do
			if(readyQueue.isEmpty() && activeJobs.isEmpty() && delayedQueue.isEmpty()) {
				return;
			}
			
			// Remove from ready queue
			removeMatching(readyQueue.iterator(), groupId, tagId);
			// Remove from currently active
			removeMatching(activeJobs.iterator(), groupId, tagId);
			// Remove from delayed queue
			removeMatching(delayedQueue.iterator(), groupId, tagId);

			// Check if queue is idle now
			if(readyQueue.isEmpty() && activeJobs.isEmpty() && delayedQueue.isEmpty()) {
				isIdleNow = true;
			}
		}
		
		// The listener is called after the lock is released.
		if(isIdleNow) {
			if(listener != null) {
				listener.onQueueIdle(JobQueue.this);
			}
		}
	}

	public class DelayChecker extends Thread {
		@Override
		public void run() {
			// Starts at 0 so the first pass scans without sleeping.
			long nextExecutionCheck = 0;
			while(true) {
				synchronized (JobQueue.this) {
					if(delayedQueue.isEmpty()) {
						// Cleared under the lock that enqueueAll also holds when it checks the
						// field, so the next delayed job starts a new checker.
						checkerThread = null;
						return;
					} else {
						Log.d("JobQueue", "Will check again in " + nextExecutionCheck);
					}
				}
				if(nextExecutionCheck > 0) {
					SystemClock.sleep(nextExecutionCheck);
				}
				// -1 means no remaining delay found yet; if every job is due it stays -1, and the
				// next pass finds the queue empty and exits.
				nextExecutionCheck = -1;
				synchronized (JobQueue.this) {
					Iterator<Job> it = delayedQueue.iterator();
					while(it.hasNext()) {
						Job task = it.next();
						long other = JobQueue.this.delays.get(task.getGroupId());
						long now = System.currentTimeMillis();
						/* Delay of the task has elapsed? */
						if(other <= now) {
							it.remove();
							// No worker is started here; one is already waiting, since workers do
							// not exit while the delayed queue is non-empty.
							JobQueue.this.readyQueue.add(task);
						} else {
							long delay = other - now;
							if(delay < 0) {
								delay = 0;
							}
							/* This task could be scheduled for later or we don't have a check yet */
							if(nextExecutionCheck < 0 || delay < nextExecutionCheck) {
								// Example: jobs due in 500 and 200 ms leave 200 here, so the
								// checker sleeps 200 ms before the next scan.
								nextExecutionCheck = delay;
							}
						}
					}
				}
			}
		}
	}

	public class Worker extends Thread {
		public Worker() {
			// Numbered by the worker count before this one is added, so numbers can repeat after
			// earlier workers exit.
			super(name + " - " + "Thread " + String.valueOf(workers.size()));
		}

		@Override
		public void run() {
			while (true) {
				Job nextTask = null;
				long timeout = timeoutMillis;
				try {
					// An interrupt is swallowed and handled like a timeout.
					nextTask = readyQueue.poll(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {}
				
				// Shutdown task in case it didn't receive any one for the given timeout
				// If we don't do this, we'd kill each inactive thread in queue immediately
				// so we'd never be quite sure threads remain pending.
				if(nextTask == null) {
					synchronized (JobQueue.this) {
						// Pending delayed jobs keep the worker alive, matching the count used in
						// enqueueAll.
						if(readyQueue.isEmpty() && delayedQueue.isEmpty()) {
							workers.remove(this);
							Log.d("JobQueue", "FINISHING");
							return;
						}
					}
					Log.d("JobQueue", "TIMED OUT BUT TRY AGAIN");
					continue;
				}

				long groupId = nextTask.getGroupId();
				// If this task is unique (all other currently executed have different targets) pick it for execution
				if(!hasJob(groupId)) {
					synchronized (JobQueue.this) {
						// Listed before handle runs so hasJob and isIdle see the job while it
						// executes.
						activeJobs.add(nextTask);
					}
					Job.setState(nextTask, Job.State.ACTIVE);
					if(listener != null) {
						listener.onJobStarted(JobQueue.this, nextTask);
					}
					try {
						nextTask.handle();
					} catch(Exception e) {
						Log.e("JobQueue", "handle error", e);
					} finally {
						// Runs whether or not handle throws, so a failing job is still removed
						// from activeJobs.
						Job.setState(nextTask, Job.State.FINISHED);
						if(listener != null) {
							listener.onJobFinished(JobQueue.this, nextTask);
						}
						synchronized (JobQueue.this) {
							activeJobs.remove(nextTask);
							// isIdle takes the same monitor again, which Java's reentrant locks
							// allow.
							if(isIdle()) {
								if(listener != null) {
									listener.onQueueIdle(JobQueue.this);
								}
							}
						}
					}
				}
			}
		}

	}
}
