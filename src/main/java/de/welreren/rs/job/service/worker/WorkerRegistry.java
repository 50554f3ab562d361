/*
 * Keeps a list of RSWorker instances made by the injected factory, capped at a configured maximum.
 * start launches the initial batch through startWorkers, stop halts and drops every listed worker,
 * and trimWorkers discards entries whose isAlive is false so that a later startWorkers call can
 * refill up to maxWorkers. The worker list is shared state and is only touched from the
 * synchronized startWorkers, stopWorkers and trimWorkers.
 */
package de.welreren.rs.job.service.worker;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.WorkerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkerRegistry<T extends WorkerFactory> extends RSAbstractService
{
   /**
    * Must be set before startWorkers asks it for a worker.
    */
   private T workerFactory;
   private int initialWorkers = 3;
   private int maxWorkers = 50;
   private List<RSWorker> workers;

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.core.service.RSAbstractService#start()
    */
   @Override
   public void start() throws Exception
   {
      startWorkers(initialWorkers);
      log.info("started");
   }

   /*
    * (non-Javadoc)
    * @see de.welreren.rs.core.service.RSAbstractService#stop()
    */
   @Override
   public void stop()
   {
      try
      {
         stopWorkers();
         log.info("stopped");
      }
      catch(Throwable t)
      {
         log.warn(t.getMessage(),t);
      }
   }
   
   /**
    * Creates the list on first use; it is only reached from synchronized methods, so the lazy
    * creation happens under the lock.
    */
   private List<RSWorker> getWorkers()
   {
      if(workers==null)
         workers = new ArrayList<RSWorker>();
      return workers;
   }
   
   /**
    * Start workers
    * @param aCount
    * @throws Exception
    */
   public synchronized void startWorkers(int aCount) throws Exception
   {
      int count = aCount;
      // Caps the batch so the list does not grow past maxWorkers: with 48 listed, a request for 5
      // and a maximum of 50, count becomes 2; if maxWorkers was lowered below the current size,
      // count is negative and the loop starts nothing.
      if(getWorkers().size()+aCount > maxWorkers)
         count = maxWorkers - getWorkers().size();
      for(int i=0; i<count; i++)
      {
         RSWorker worker = workerFactory.getWorker();
         // The worker is listed before start is called, so one whose start throws stays in the
         // list, and the exception ends the batch with earlier workers kept.
         getWorkers().add(worker);
         worker.start();
      }
      log.info("workers active : "+getWorkers().size()+", maximum is : "+maxWorkers);
   }
   
   /**
    * Stop all workers
    */
   public synchronized void stopWorkers()
   {
      Iterator<RSWorker> workerIterator = getWorkers().iterator();
      while(workerIterator.hasNext())
      {
         RSWorker next = workerIterator.next();
         next.stop();
         // Each worker is removed only after its stop returns; if stop throws, that worker and the
         // rest stay listed and stop() logs the failure.
         workerIterator.remove();
      }
      log.info("stopped all workers");
   }

   /**
    * Normalize worker list -> remove not running workers from the list
    */
   public synchronized void trimWorkers()
   {
      Iterator<RSWorker> workerIterator = getWorkers().iterator();
      while(workerIterator.hasNext())
      {
         RSWorker next = workerIterator.next();
         if(!next.isAlive())
            workerIterator.remove();
      }
   }

   /**
    * required
    * @param aWorkerFactory
    */
   public void setWorkerFactory(T aWorkerFactory)
   {
      this.workerFactory = aWorkerFactory;
   }
   
   /**
    * optional, default is 50
    * @param aMaxWorkers
    */
   public void setMaxWorkers(int aMaxWorkers)
   {
      this.maxWorkers = aMaxWorkers;
   }

   /**
    * optional, default is 3
    * @param aInitialWorkers
    */
   public void setInitialWorkers(int aInitialWorkers)
   {
      this.initialWorkers = aInitialWorkers;
   }
}
