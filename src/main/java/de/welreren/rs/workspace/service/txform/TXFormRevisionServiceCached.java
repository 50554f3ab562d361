/*
 * Wraps another TXFormRevisionService and keeps revisions in a JCS cache, keyed by revision ID
 * within one group. Calls that change a revision are forwarded to the target, and the returned
 * revision is then stored, so a later getByID is served from the cache. getByID is the only method
 * that reads the cache, and delete is the only one that drops an entry. A null result is stored as
 * a string marker, so a lookup can tell a revision known to be absent from one never cached.
 * setCache and setTarget must both be called before any other method.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;

import java.util.List;
import java.util.Set;

import org.apache.jcs.JCS;

public class TXFormRevisionServiceCached extends RSAbstractService implements TXFormRevisionService
{
   /**
    * Stored in place of a null revision, because JCS returns null for a missing key; getCacheHit
    * treats any String value as this marker and maps it back to null.
    */
   private static String CACHE_OBJECT_NULL = "null";
   /**
    * Single JCS group that holds every entry, with revision IDs as keys; getByID, addToCache and
    * removeFromCache must all use this same group name or they would miss each other's entries.
    */
   private static String CACHE_GROUP_ID = "id";

   /**
    * Null until setCache is called; every method on this instance shares it.
    */
   private JCS cache;
   /**
    * Service that does the real work; each method delegates to it, answers from the cache or
    * throws.
    */
   private TXFormRevisionService target;

   @Override
   public RSRevision<RSTXFormContent> create(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      // An RSException from the target is rethrown unchanged; any other Throwable, including
      // checked exceptions from addToCache, is wrapped with the revision in the message, so
      // callers only ever see RSException. The methods below repeat this pattern.
      try
      {
         RSRevision<RSTXFormContent> result = target.create(aRevision);
         // Keyed by the ID on the returned revision, not on the argument; a null result is
         // returned without being cached, unlike the update methods, which store the null marker.
         return result != null ? addToCache(result.getID(), result) : null;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't create revision", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> createAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      // Rejects the call for any input without touching the target or the cache; the other accept,
      // callable and quickAccept variants below do the same.
      throw new RSException("unsupported method call");
   }

   @Override
   public RSRevision<RSTXFormContent> copy(String aID, String aVersion) throws RSException
   {
      try
      {
         // The copy is not cached; the first getByID on its ID loads it from the target.
         return target.copy(aID, aVersion);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't copy revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> update(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.update(aRevision);
         // Caches under the argument's ID even if the target returns null. In that case the null
         // marker is stored, and getByID answers null without asking the target until another
         // write or a delete replaces the entry.
         return addToCache(aRevision.getID(), result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't update revision[" + aRevision.getID() + "]", t);
      }
   }
   
   @Override
   public RSRevision<RSTXFormContent> updateLocked(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.updateLocked(aRevision);
         // Same caching as update, so the cached entry reflects whatever lock state the target
         // returns after a locked save.
         return addToCache(aRevision.getID(), result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't update revision[" + aRevision.getID() + "]", t);
      }
   }   

   @Override
   public void protractLocks(String aID, List<String> aLocks) throws RSException
   {
      // Lock upkeep returns no revision, so the cached entry is left as it was; exceptions from
      // the target pass through unwrapped.
      target.protractLocks(aID, aLocks);
   }

   @Override
   public void checkLocks(String aID, List<String> aLocks) throws RSException
   {
      // Only a check with no result, so the cache is not involved.
      target.checkLocks(aID, aLocks);
   }   

   @Override
   public RSRevision<RSTXFormContent> releaseLocks(String aID, List<String> aLocks) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.releaseLocks(aID, aLocks);
         // The revision the target reports after the release replaces the cached one, so a later
         // getByID returns that state.
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't release locks from revision[" + aID + "]", t);
      }
   }   

   @Override
   public List<String> getLocksOwners(String aID) throws RSException
   {
      try
      {
         // Lock owners are fetched from the target every time; nothing here is cached.
         return target.getLocksOwners(aID);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't get lock owners from revision[" + aID + "]", t);
      }
   }   

   @Override
   public RSRevision<RSTXFormContent> updateRemote(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.updateRemote(aRevision);
         // Remote updates refresh the cache the same way as local ones.
         return addToCache(aRevision.getID(), result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't update revision[" + aRevision.getID() + "]", t);
      }
   }
   
   @Override
   public RSRevision<RSTXFormContent> updateLockedRemote(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.updateLockedRemote(aRevision);
         return addToCache(aRevision.getID(), result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't update revision[" + aRevision.getID() + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      throw new RSException("unsupported method call");
   }

   @Override
   public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException
   {
      throw new RSException("unsupported method call");
   }
   
   @Override
   public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException
   {
      throw new RSException("unsupported method call");
   }   

   @Override
   public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException
   {
      throw new RSException("unsupported method call");
   }

   @Override
   public RSRevision<RSTXFormContent> switchToEdit(String aID) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToEdit(aID);
         // Every lifecycle switch stores the target's result under aID, overwriting the previous
         // state, including with the null marker if the target returns null.
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch status of revision[" + aID + "]", t);
      }
   }


   @Override
   public RSRevision<RSTXFormContent> switchToTest(String aID) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToTest(aID);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch status of revision[" + aID + "]", t);
      }
   }


   @Override
   public RSRevision<RSTXFormContent> switchToRejected(String aID)
         throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToRejected(aID);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch status of revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> switchToAccepted(String aID) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToAccepted(aID);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch status of revision[" + aID + "]", t);
      }
   }
   
   @Override
   public RSRevision<RSTXFormContent> switchToAccepted(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException
   {
      throw new RSException("unsupported method call");
   }   

   @Override
   public RSRevision<RSTXFormContent> quickAccept(String aID) throws RSException
   {
      throw new RSException("unsupported method call");
   }

   @Override
   public RSRevision<RSTXFormContent> quickAccept(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException
   {
      throw new RSException("unsupported method call");
   }
   
   @Override
   public RSRevision<RSTXFormContent> switchToDeprecated(String aID) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToDeprecated(aID);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch status of revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> resetContentStatus(String aID, String aJobID, String aMessage) throws RSException
   {
      try
      {
         // The content-status methods below follow the same pattern: forward to the target, then
         // cache its result under aID.
         RSRevision<RSTXFormContent> result = target.resetContentStatus(aID, aJobID, aMessage);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch content status of revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> activateContentStatus(String aID, String aJobID, String aMessage) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.activateContentStatus(aID, aJobID, aMessage);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch content status of revision[" + aID + "]", t);
      }
   }   

   @Override
   public RSRevision<RSTXFormContent> completeContentStatus(String aID, String aJobID, String aMessage) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.completeContentStatus(aID, aJobID, aMessage);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch content status of revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> errorContentStatus(String aID, String aJobID, RSProperties aProperties, String aMessage) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.errorContentStatus(aID, aJobID, aProperties, aMessage);
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch content status of revision[" + aID + "]", t);
      }
   }


   @Override
   public RSRevision<RSTXFormContent> lock(String aID, boolean aRemoteCall) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.lock(aID, aRemoteCall);
         // The locked revision replaces the cached entry, so a later getByID shows the new lock
         // list rather than a stale unlocked copy.
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't lock revision[" + aID + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> relock(RSRevision<RSTXFormContent> aRevision, boolean aRemoteCall) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.relock(aRevision, aRemoteCall);
         // Keyed by the argument's ID; the result, or the null marker, overwrites that entry.
         return addToCache(aRevision.getID(), result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't relock revision[" + aRevision.getID() + "]", t);
      }
   }

   @Override
   public RSRevision<RSTXFormContent> getByID(String aID) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = null;

         // JCS returns null only when nothing is stored for aID; a stored null marker comes back
         // as a String and is handled by getCacheHit.
         Object obj = cache.getFromGroup(aID, CACHE_GROUP_ID);
         if (obj == null)
         {
            // nicht im Cache
            result = target.getByID(aID);
            // Example: the first getByID("200") misses, loads from the target and stores the
            // revision; a second call finds the entry and returns it from the cache without
            // calling the target.
            result = addToCache(aID, result);
         }
         else
         {
            result = getCacheHit(aID, obj);
         }
         return result;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't get revision by id [" + aID + "]", t);
      }
   }


   @Override
   public List<RSRevision<RSTXFormContent>> getByTXForm(String aTXForm) throws RSException
   {
      // List queries bypass the cache: they neither read nor fill it.
      return target.getByTXForm(aTXForm);
   }


   @Override
   public List<RSRevision<RSTXFormContent>> getByTXFormAndPhases(String aTXForm, Set<RSLifecyclePhase> aPhases) throws RSException
   {
      return target.getByTXFormAndPhases(aTXForm, aPhases);
   }


   @Override
   public void delete(String aID) throws RSException
   {
      // The entry is dropped before the target delete runs, so even if that delete fails, the next
      // getByID reloads from the target. Exceptions from either call are not wrapped here.
      removeFromCache(aID);
      target.delete(aID);
   }


   @Override
   public RSRevision<RSTXFormContent> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException
   {
      try
      {
         RSRevision<RSTXFormContent> result = target.switchToLifecyclePhase(aID, aPhase);
         // The phase is included in the wrapped error message; the result is cached like the other
         // switches.
         return addToCache(aID, result);
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException("can't switch to lifecycle-phase[" + aPhase + "] of revision[" + aID + "]", t);
      }
   }


   /**
    * Stores aRevision, or the null marker when it is null, then returns aRevision unchanged so
    * callers can return the call's result directly.
    */
   private RSRevision<RSTXFormContent> addToCache(String aKey, RSRevision<RSTXFormContent> aRevision) throws Exception
   {
      if (log.isDebugEnabled())
      {
         log.debug("caching the revision[" + aKey + "]");
      }
      cache.putInGroup(aKey, CACHE_GROUP_ID, aRevision != null ? aRevision : CACHE_OBJECT_NULL);
      return aRevision;
   }


   /**
    * Treats any non-String entry as a revision and casts it unchecked; addToCache only writes
    * revisions or the String marker, so a String maps back to null.
    */
   private RSRevision<RSTXFormContent> getCacheHit(String aID, Object aObject) throws Exception
   {
      if (! (aObject instanceof String) )
      {
         if (log.isDebugEnabled())
         {
            log.debug("revision cache-hit [" + aID + "]");
         }
         return (RSRevision<RSTXFormContent>)aObject;
      }
      // else ==> null!

      if (log.isDebugEnabled())
      {
         log.debug("revision null cache-hit [" + aID + "]");
      }
      return null;
   }


   private void removeFromCache(String aID) throws RSException
   {
      cache.remove(aID, CACHE_GROUP_ID);
   }

   @Override
   public void getExclusiveLock() throws RSException
   {
	  // Passed straight to the target; the cache is not consulted.
	  target.getExclusiveLock();	   
   }
   
   public void setCache(JCS aCache)
   {
      // Must be set before any method that reads or writes the cache.
      cache = aCache;
   }

   public void setTarget(TXFormRevisionService aTarget)
   {
      // Must be set before use; every delegating method dereferences it.
      target = aTarget;
   }

}
