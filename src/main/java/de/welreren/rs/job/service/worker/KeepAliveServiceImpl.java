package de.welreren.rs.job.service.worker;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.job.api.worker.KeepAliveService;

import java.util.HashSet;
import java.util.Set;

/**
 * keepAlive service for jobs.<br>
 * all jobs which are active with a worker are located in this way.
 * KeepAlive service will request a protraction on this jobs to
 * keep them active. 
 *
 */
public class KeepAliveServiceImpl extends RSAbstractService implements KeepAliveService
{
   /**
    * Looked up by protract() and protractAll(); nothing in this class checks for null, so it must
    * be set before either is called.
    */
   private JobService jobService;
   /**
    * Created in start(); add, isActive and remove fail with a NullPointerException before that.
    * Guarded by this object's monitor.
    */
   private Set<String> jobs;

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.core.service.RSAbstractService#start()
    */
   @Override
   public void start() throws Exception
   {
      jobs = new HashSet<String>();
      log.info("started");
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.core.service.RSAbstractService#stop()
    */
   @Override
   public void stop()
   {
      log.info("stopped");
   }

   /**
    * Returns a copy taken under the lock, so protractAll can loop and call the job service without
    * holding the monitor. Concurrent add or remove calls cannot disturb that loop.
    */
   private synchronized Set<String> getJobs()
   {
      return new HashSet<String>(jobs);
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.KeepAliveService#add(java.lang.String)
    */
   @Override
   public synchronized void add(String aJob) throws RSException
   {
      jobs.add(aJob);
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.KeepAliveService#isActive(java.lang.String)
    */
   @Override
   public synchronized boolean isActive(String aJob) throws RSException
   {
      return jobs.contains(aJob);
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.KeepAliveService#remove(java.lang.String)
    */
   @Override
   public synchronized void remove(String aJob) throws RSException
   {
      jobs.remove(aJob);
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.KeepAliveService#protract(java.lang.String)
    */
   @Override
   public boolean protract(String aJob) throws RSException
   {
      // The check and the later remove each take the lock separately, and the protract call runs
      // without it, so another thread may remove the job in between.
      if(isActive(aJob))
      {
         try
         {
            jobService.protract(aJob,null);
            return true;
         }
         catch(Throwable t)
         {
            // Any failure, including Errors, drops the job, so it is no longer kept alive by later
            // calls.
            log.warn("can not protract job["+aJob+"] -> job will be removed: "+t.getMessage());
            remove(aJob);
            return false;
         }
      }
      else
         return false;
   }
   
   /**
    * Protract all registered jobs; jobs which can not be protracted are removed
    */
   public void protractAll()
   {
      try
      {
         // Works on a snapshot: jobs added during the loop wait for the next call, and remove()
         // below does not affect this iteration.
         Set<String> jbs = getJobs();
         for(String next : jbs)
         {
            try
            {
               jobService.protract(next,null);
            }
            catch(Throwable t)
            {
               log.warn("can not protract job["+next+"] -> job will be removed: "+t.getMessage());
               remove(next);
            }
         }
      }
      catch(Throwable t)
      {
         // Nothing escapes this method; failures are only logged, for example when start() was
         // never called.
         log.error("can not protract jobs",t);
      }
   }
   
   /**
    * Required
    * @param aJobService
    */
   public void setJobService(JobService aJobService)
   {
      this.jobService = aJobService;
   }
}
