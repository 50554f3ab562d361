/*
 * Wraps another ProductionBundleFetcher, looked up by bean id, and keeps a serialized copy of each
 * successful fetch on disk so a later fetch with the same kind, destination and id can still be
 * answered while the remote side is unreachable. Each fetch asks the target first; on success
 * saveOfflineResult stores the result and records the call time. On failure readOfflineResult
 * returns the stored copy only if offline mode is on, the error is a connection problem, the
 * offline window is still open, and the copy exists, is unexpired and its data directory exists;
 * otherwise the original error is rethrown.
 */
package de.welreren.rs.client.production;

import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.Exceptions;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.MD5Util;
import de.welreren.rs.core.util.Streams;
import de.welreren.rs.workspace.api.RSProductionBundle;

import java.io.File;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.RemoteAccessException;

public class ProductionBundleFetcherCached extends AbstractClientService implements ApplicationContextAware, ProductionBundleFetcher {

    /**
     * Exception classes counted as connection trouble; only an error with one of these nested in
     * it may be answered from the offline copy.
     */
    private static final List<Class <? extends Exception> > REMOTE_EXCEPTIONS = new ArrayList<>();

    static {
        REMOTE_EXCEPTIONS.add(ConnectException.class);
        REMOTE_EXCEPTIONS.add(UnknownHostException.class);
        REMOTE_EXCEPTIONS.add(RemoteAccessException.class);
    }

    private ApplicationContext context;
    private FileSystemService fileSystemService;

    private String workDir;
    private String targetBeanId;

    /**
     * Starts at construction time, so before any successful remote call the offline window is
     * measured from startup.
     */
    private long lastRemoteCallTime = System.currentTimeMillis();
    /**
     * The default of -1 leaves offline mode off: nothing is saved and every failure is rethrown.
     * Any value above 0 is both the offline window and the maximum age of a stored copy, in
     * milliseconds.
     */
    private long maxOfflineTimeout = -1;

    @Override
    public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination, String aContract, InterruptController aController) throws Exception {
        return fetchProductionBundleByDocxworldContract(aDestination, aContract, aController, false);
    }
    @Override
    public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination, String aContract, InterruptController aController, boolean aAuthenticated) throws Exception {
        try {
            // A null destination makes getKey throw before the target is asked, and the second
            // getKey call in the catch throws again, so the caller gets that RuntimeException.
            return saveOfflineResult(workDir,getKey("dw-contract", aDestination, aContract), getTarget().fetchProductionBundleByDocxworldContract(aDestination, aContract, aController, aAuthenticated));
        } catch (Exception e) {
            return readOfflineResult(workDir,aDestination,getKey("dw-contract", aDestination, aContract),e);
        }
    }
    @Override
    public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination, String aName, InterruptController aController) throws Exception {
        return fetchProductionBundleByLinkName(aDestination, aName, aController, false);
    }
    @Override
    public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination, String aName, InterruptController aController, boolean aAuthenticated) throws Exception {
        try {
            return saveOfflineResult(workDir,getKey("link-name", aDestination, aName), getTarget().fetchProductionBundleByLinkName(aDestination, aName, aController, aAuthenticated));
        } catch (Exception e) {
            return readOfflineResult(workDir,aDestination,getKey("link-name", aDestination, aName),e);
        }
    }
    @Override
    public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination, String aBundleID, InterruptController aController) throws Exception {
        return fetchProductionBundleByID(aDestination, aBundleID, aController, false);
    }
    @Override
    public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination, String aBundleID, InterruptController aController, boolean aAuthenticated) throws Exception {
        try {
            return saveOfflineResult(workDir,getKey("bundle-id", aDestination, aBundleID), getTarget().fetchProductionBundleByID(aDestination, aBundleID, aController, aAuthenticated));
        } catch (Exception e) {
            return readOfflineResult(workDir,aDestination,getKey("bundle-id", aDestination, aBundleID),e);
        }
    }


    private String getKey(String aContext, File aDestination, String aID) throws Exception {
        if( aDestination == null ) {
            throw new RuntimeException("destination-dir can't be null");
        }
        // Example: kind "bundle-id", destination /data/out and id 42 hash
        // "bundle-id|/data/out|42"; the same id fetched into another directory gets another key
        // and so a separate stored copy.
        return MD5Util.md5(aContext+"|"+aDestination.getAbsolutePath()+"|"+aID);
    }

    private boolean isOfflineModeEnabled() {
        if( maxOfflineTimeout > 0 )
            return true;
        return false;
    }

    private long getRemainingOfflineModeTime() {
        // Example: with a timeout of 60000 ms and the last successful call 45000 ms ago this
        // returns 15000; at 70000 ms ago it returns -10000, logged below as exceeded by 10000ms.
        return this.maxOfflineTimeout - (System.currentTimeMillis() - this.lastRemoteCallTime);
    }


    /**
     * Save the current fetchResult inn offline mode
     *
     * @param aWorkDir
     * @param aKey
     * @param aResult
     * @return aResult
     * @throws Exception
     */
    private ProductionBundleFetchResult saveOfflineResult(String aWorkDir, String aKey, ProductionBundleFetchResult aResult) throws Exception {
        // Updated before the offline check, so every successful remote call restarts the offline
        // window even when nothing is stored.
        lastRemoteCallTime = System.currentTimeMillis();

        // offline mode not enabled!
        if( !isOfflineModeEnabled() ) {
            return aResult;
        }

        if( aResult == null ) {
            log.warn("ignoring request to cache production-bundler-fetch = null");
            return aResult;
        }

        File tmpFile = null;;
        try {
            // Writing a temp file in the work dir and then moving it atomically over <key>.data
            // lets a reader see either the old or the new complete copy, never a partly written
            // one.
            tmpFile = File.createTempFile(aKey, ".tmp", Files.ensureWorkDir(new File( aWorkDir )));
            Streams.objectToFile(wrapProductionBundleFetchResult(aResult), tmpFile);
            java.nio.file.Files.move( tmpFile.toPath(), new File( aWorkDir, aKey + ".data").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch( Throwable t ) {
            // A failed save is only logged; the fresh result is still returned to the caller.
            log.warn("can't save offline-production-bundle-file["+( tmpFile != null ? tmpFile.getAbsolutePath() :"null")+"]", t);
        } finally {
            // After a successful move the temp path is already gone; after a failure this removes
            // the leftover temp file.
            fileSystemService.safeRemove(tmpFile);
        }
        return aResult;
    }


    private ProductionBundleFetchResult readOfflineResult(String aWorkDir, File aDestination, String aKey, Exception aError) throws Exception {
        // no offline-mode enabled
        if( !isOfflineModeEnabled() ) {
            throw aError;
        }

        // not connection problems
        if( !Exceptions.hasNestedExceptionOfClass(aError, REMOTE_EXCEPTIONS) ) {
            throw aError;
        }

        // offline-timeout exceeded?
        long remaining = getRemainingOfflineModeTime();
        if( remaining <= 0) {
            log.error("max-offline-timeout["+maxOfflineTimeout+"]  limit exceeded by "+Math.abs(remaining)+"ms");
            throw aError;
        }

        File sourceBundleFile = new File(aWorkDir,aKey + ".data");
        if( !sourceBundleFile.exists() ) {
            log.warn("offline-mode enabled, but can't find the offline-production-bundle-file["+sourceBundleFile.getAbsolutePath()+"]");
            throw aError;
        }

        try {
           ProductionBundleFetchResultWrapper wrapper = (ProductionBundleFetchResultWrapper)Streams.fileToObject(sourceBundleFile);
           // Expiry counts from when the copy was written, apart from the offline window: a copy
           // saved 90000 ms ago with a 60000 ms timeout is deleted and not used even if the window
           // is still open.
           if( wrapper.isExpired( this.maxOfflineTimeout ) ) {
               log.warn("offline-bundle-file["+sourceBundleFile.getAbsolutePath()+"] expired -> trying to remove");
               Files.safeDelete(sourceBundleFile);
               // This throw, like the RSException below, is caught by the catch at the end, logged
               // and followed by rethrowing aError, so the caller sees the original remote
               // failure.
               throw aError;
           }

           ProductionBundleFetchResult result = wrapper.result;

            // Look if the data-directory exists?
           File dir = result.getProductionBundleDir();
           if( !dir.exists() ) {
               throw new RSException("no data directory["+dir.getAbsolutePath()+"] for production-bundle found");
           }
           // Marks the result as served from the offline copy so callers can tell it apart from a
           // fresh fetch.
           result.setCacheHit(true);
           return result;
        } catch( Throwable t ) {
            log.error("can't read offline-bundle-file["+sourceBundleFile.getAbsolutePath()+"]", t);
        }

        throw aError;
    }

    public File getProductionBundleDir(File aDestination, RSProductionBundle aBundle) throws Exception {
        // Resolves to a subdirectory of aDestination named by the bundle's ID.
        return new File(aDestination,aBundle.getID());
    }

    /**
     * Wraps the productionBundle-fetch into offline-bundle.
     *
     * @param aResult the production-bundle-result to be wrapped into a serializable object
     * @return never null
     */
    private ProductionBundleFetchResultWrapper wrapProductionBundleFetchResult(ProductionBundleFetchResult aResult) {
        ProductionBundleFetchResultWrapper res = new ProductionBundleFetchResultWrapper();

        res.result = aResult;

        res.properties = new Properties();
        // Records the write time under CREATED_KEY; isExpired reads it back after deserialization.
        res.properties.put(ProductionBundleFetchResultWrapper.CREATED_KEY, new Date());

        return res;
    }

    /**
     * An internal wrapper for a {@link ProductionBundleFetchResult} in order to get some meta information about the
     * offline-production-bundle like the {@link Date#getTime()} created.
     *
     */
    private static class ProductionBundleFetchResultWrapper implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final String CREATED_KEY = "created";

        /** The {@link ProductionBundleFetchResult} to be carried */
        public ProductionBundleFetchResult result;

        /** Some meta information */
        public Properties properties;

        public boolean isExpired(long aMaxOfflineTimeout) {
            Date created = (Date)properties.get(CREATED_KEY);
            // A missing creation date counts as time 0, so such a copy is treated as expired.
            if( (System.currentTimeMillis() - (created != null ? created.getTime() : 0)) > aMaxOfflineTimeout ) {
                return true;
            }
            return false;
        }
    }

    public ProductionBundleFetcher getTarget() {
        // Looked up on every call, so the application context must be set and targetBeanId must
        // name a bean implementing ProductionBundleFetcher, or the lookup or the cast fails.
        return (ProductionBundleFetcher) context.getBean(targetBeanId);
    }

    public void setTargetBeanId(String aTargetBeanId) {
        this.targetBeanId = aTargetBeanId;
    }

    public void setWorkDir(String aWorkDir) {
        this.workDir = aWorkDir;
    }

    public void setFileSystemService(FileSystemService aFileSystemService) {
        this.fileSystemService = aFileSystemService;
    }

    public void setMaxOfflineTimeout(long aTimeout) {
        this.maxOfflineTimeout = aTimeout;
    }

    @Override
    public void setApplicationContext(ApplicationContext aContext) throws BeansException {
        this.context = aContext;
    }

}
