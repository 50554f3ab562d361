/*
 * Hands pooled jobs to workers that ask for work. getWork walks the shared job pool, keeps the
 * first job that one of the request's capabilities accepts, activates it through the job service
 * and takes it out of the pool, returning it with the matching capability. Entries that do not
 * match are put back, so other requests can still claim them. update and terminate pass straight
 * through to the job service.
 */
package de.welreren.rs.job.service.worker;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.pool.IndexPool;
import de.welreren.rs.core.api.pool.IndexPoolItem;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.job.api.worker.RSWorkRequest;
import de.welreren.rs.job.api.worker.RSWorkResponse;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.WorkerService;

public class WorkerServiceImpl extends RSAbstractService implements WorkerService
{
   private IndexPool<RSJob> jobPool;
   private JobService jobService;
   
   /*
    * (non-Javadoc)
    * @see de.welreren.rs.core.service.RSAbstractService#start()
    */
   @Override
   public void start() throws Exception
   {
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
    * Tests the request's capabilities in list order and returns the first whose match accepts the
    * job, or null when none does.
    */
   private RSWorkerCapability match(RSJob aJob, RSWorkRequest aRequest)
   {
      for(RSWorkerCapability next : aRequest.capabilities)
      {
         if(next.match(aJob))
            return next;
      }
      return null;
   }
   
   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.WorkerService#getWork(de.welreren.rs.job.api.worker.RSWorkRequest)
    */
   @Override
   public RSWorkResponse getWork(RSWorkRequest aRequest) throws RSException
   {
      try
      {
         RSWorkerCapability capability = null;
         RSJob job = null;
         // The size is read once, so indexes run against this snapshot; a null from take means
         // that slot has nothing to hand out and is skipped.
         int n = jobPool.size();
         // The loop ends as soon as one job is activated: with three pooled jobs where the first
         // does not match and the second does, the first is put back, the second is activated and
         // removed, and the third is never taken.
         for(int i=0; job==null && i<n; i++)
         {
            IndexPoolItem<RSJob> item = jobPool.take(i);
            if(item!=null)
            {
               try
               {
                  if((capability = match(item.entry,aRequest))!=null)
                  {
                     job = jobService.activate(item.entry.getID(),null);
                     jobPool.remove(item);
                  }
                  else
                     jobPool.putBack(item);       // no match
               }
               catch(RSStatusChangeException e)
               {
                  // The item is dropped from the pool rather than put back, and the scan goes on
                  // with the next index.
                  log.warn("possible race-condition: "+e.getMessage());
                  jobPool.remove(item);
               }
               catch(Throwable t)
               {
                  // Any other failure returns the item to the pool before rethrowing, so the job
                  // stays available; the outer handler passes RSException through and wraps
                  // anything else in one.
                  jobPool.putBack(item);
                  throw t;
               }
            }
         }
         // Without a match the shared no-job response is returned rather than null.
         return (job!=null) ? new RSWorkResponse(job,capability,1000L) : RSWorkResponse.getNoJob();
      }
      catch(RSException e)
      {
         throw e;
      }
      catch(Throwable t)
      {
         throw new RSException(t);
      }
   }
   
   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.WorkerService#update(java.lang.String, de.welreren.rs.core.api.RSProperties)
    */
   @Override
   public RSJob update(String aID, RSProperties aProperties) throws RSException
   {
      // Delegates to jobService.protract, passing the given properties along.
      return jobService.protract(aID,aProperties);
   }
   
   /*
    * (non-Javadoc)
    * @see de.welreren.rs.job.api.worker.WorkerService#terminate(java.lang.String, de.welreren.rs.core.api.RSProperties)
    */
   @Override
   public RSJob terminate(String aID, RSProperties aProperties) throws RSException
   {
      return jobService.terminate(aID,aProperties);
   }

   /**
    * required
    * @param aJobService
    */
   public void setJobService(JobService aJobService)
   {
      this.jobService = aJobService;
   }
   
   /**
    * required
    * @param aJobPool
    */
   public void setJobPool(IndexPool<RSJob> aJobPool)
   {
      this.jobPool = aJobPool;
   }
}
