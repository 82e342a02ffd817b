package com.zalderen.pmes.jobmanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.util.ConfigManager;

/**
 * This class represents wallClockThread
 * this calss is to check wallclock time
 */
public class WallClockThread extends Thread {
    
    private ConfigManager configManager = null;
    
    private JobInstance job;
    /**
     * Wall clock limit in minutes, read once when the thread is built.
     */
    private Integer wallClockLimit;
    volatile boolean thread_live = true;
    
    /**
    * Constructor class <code>WallClockThread </code>
    * @param threadName Name of the thread
    * @param theJob     the job to be monitored; its wall clock limit is read from it
    */
    public WallClockThread(String threadName, JobInstance theJob) {
      super(threadName);
      
      try {
        configManager = ConfigManager.getConfigManager();
        job = theJob;
        wallClockLimit = job.getWallClockLimit();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
      
  /**
   * Execution method of the thread, checks if job exceeds wallclock time
   * 
   */
  public void run() {
    JobManager jm = JobManager.getJobManager();
    while(thread_live) {
      try {
        // The poll interval is configured in seconds. The limit is checked only after each sleep,
        // so detection can lag by up to one interval. For example, a 30-minute limit trips once
        // 1800 seconds have passed since the start time.
        sleep(Integer.parseInt(configManager.WALLCLOCKTHREAD_POLLTIME) * 1000);
        
        // Elapsed seconds compared against the limit in minutes
        if ((((System.currentTimeMillis() - job.getStartTime() ) / 1000) >= (wallClockLimit.intValue() * 60 ))) {          
          // The job is terminated first, then the flag and error message are stored in the
          // database. Clearing thread_live ends the loop after this pass.
          jm.terminateJob( job.getId() );
          job.setWallClockLimitReached();
          DBController.updateBoolean( job.getId(), "wallreached", job.isWallClockLimitReached() );
            job.setJobErrorMsg( "Job " + job.getJobName() + " wall clock time limit reached.");
            DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
            thread_live = false;
        }
      } catch (Exception e) {
        e.printStackTrace();
        // An interrupt or a failed termination ends the watch instead of retrying it forever.
        thread_live = false;
      }
    }
  }
      
  /**
   * Stops the WallClockThread
   * 
   */
  public void stop_thread() {
        // The loop sees this only after its current sleep and one more limit check.
        thread_live = false;
  }
}
