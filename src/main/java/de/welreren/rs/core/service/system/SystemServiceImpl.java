/*
 * Generates IDs in blocks and keeps one system-wide lock token, both stored through SystemDAO.
 * start reads the block size and a first block start, and getNextID hands out low up to top-1 with
 * a prefix, fetching a new block once the current one is used up. The lock token is written with a
 * 60-second expiry: lockSystem first clears expired tokens and refuses if one remains,
 * protractSystemLock extends a matching token, and unlockSystem clears a matching one. Each DAO
 * step runs in its own transaction, committed on success and rolled back on an exception.
 */
package de.welreren.rs.core.service.system;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.SystemObject;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.api.system.SystemServiceException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.JDBCUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public class SystemServiceImpl implements SystemService, SystemObject {

    protected Log log = LogFactory.getLog(this.getClass());

    private AbstractPlatformTransactionManager txManager;

    private SystemDAO systemDAO;

    private FileSystemService fileSystemService;

    private String prefix;

    private long low;

    private long top;

    private long interval;

    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
        this.txManager = aTxManager;
    }

    /**
     * Creating a temp file checks that the temp directory is usable before the service starts.
     * safeRemove schedules a retry if the test file cannot be deleted at once.
     */
    private void checkTempFile() throws IOException {
        File file = null;
        try {
            file = File.createTempFile("test", null);
            if (!file.exists()) {
                throw new IOException("can't create tmp-file");
            }
        } finally {
            this.fileSystemService.safeRemove(file);
        }
    }

    public void start() throws Exception {

        checkTempFile();
        // Uses the same monitor as getNextID, so the block fields are never read half-set.
        synchronized (this) {
            TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
            try {
                this.interval   = systemDAO.interval();
                this.low        = systemDAO.next();
                // For example, interval 100 and next() 500 give low 500 and top 600, that is IDs
                // 500 to 599.
                this.top        = this.low + this.interval;
                this.txManager.commit(status);
            } catch (Exception e) {
                this.txManager.rollback(status);
                throw e;
            }
        }

        // A null prefix becomes "", and any other prefix is trimmed.
        this.prefix = (this.prefix == null) ? "" : this.prefix.trim();

        log.info("started: prefix["+this.prefix+"]");

    }

    public void stop() {
        log.info("stopped");
    }

    @Override
    public String getNextID() throws SystemServiceException {
        try {
            long value;
            synchronized (this) {
                // low == top means the block is used up. A new block is fetched and committed
                // while the monitor is held, so other callers wait.
                if (this.low == this.top) {
                    TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
                    try {
                        this.low = systemDAO.next();
                        this.top = this.low + this.interval;
                        this.txManager.commit(status);
                    } catch (Exception e) {
                        this.txManager.rollback(status);
                        throw e;
                    }
                }
                // The post-increment hands out the old value. With low 599 and top 600 this
                // returns 599, leaves low at 600, and the next call fetches a new block.
                value = this.low++;
                // This keeps the rule low <= top.
                if (this.low > this.top) {
                    throw new RuntimeException("internal system-error: low > top");
                }
            }
            // With prefix "A" and value 501 the result is "A501".
            return this.prefix + value;
        } catch (SystemServiceException e) {
            throw e;
        } catch(Throwable t) {
            throw new SystemServiceException("can not generate next ID", t);
        }

    }

    @Override
    public RSProperties lockSystem() throws SystemServiceException {

        try {

            if (!unlockExpired()) {
                // old system locks could not be removed -> can't continue
                throw new Exception();
            }

            // This uses its own transaction, committed before the lock transaction below opens.
            // The ID is combined with the current milliseconds and hashed with md5 to form the
            // token.
            String nextID = getNextID();

            TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
            try {
                RSProperties loadedToken = systemDAO.getToken();
                if (loadedToken != null) {
                    // The inner catch wraps this again, so the caller gets "can't lock system"
                    // with this exception as its cause.
                    throw new SystemServiceException("system already locked["+loadedToken.get("token")+"]");
                }

                RSProperties systemToken = new RSProperties();
                systemToken.put("token", HashUtil.md5(nextID+String.valueOf(System.currentTimeMillis())));
                systemToken.put("created", new Date());
                // Expiry is 60000 ms, that is 60 s, from now.
                systemToken.put("expires", new Date(System.currentTimeMillis() + 60000L));

                systemDAO.updateToken(systemToken);

                txManager.commit(status);

                log.info("system locked["+systemToken.get("token")+"]");

                return systemToken;

            } catch (Exception e) {
                txManager.rollback(status);
                throw new SystemServiceException("can't lock system", e);
            }
        } catch (SystemServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemServiceException("can't lock system", e);
        }

    }

    @Override
    public RSProperties protractSystemLock(String aToken) throws SystemServiceException {

        try {

            TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
            try {
                RSProperties loadedToken = systemDAO.getToken();
                // A missing row or a missing token value is reported as a reset lock.
                if ((loadedToken == null) || (loadedToken.get("token") == null)) {
                    throw new SystemServiceException("system lock was reset");
                }
                if (!loadedToken.get("token").equals(aToken)) {
                    throw new SystemServiceException("invalid token : actual["+aToken+"] expected["+loadedToken.get("token") +"]");
                }
                // The new expiry is 60 s from now, not from the old expiry.
                loadedToken.put("expires", new Date(System.currentTimeMillis() + 60000L));

                systemDAO.updateToken(loadedToken);

                txManager.commit(status);

                log.debug("system lock protracted["+loadedToken.get("token")+"]");

                return loadedToken;

            } catch (Exception e) {
                txManager.rollback(status);
                throw new SystemServiceException("can't keep system lock", e);
            }

        } catch (SystemServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemServiceException("can't keep system lock", e);
        }

    }

    @Override
    public void unlockSystem(String aToken) throws SystemServiceException {

        try {

            TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
            try {
                RSProperties loadedToken = systemDAO.getToken();
                if ((loadedToken == null) || (loadedToken.get("token") == null)) {
                    // An absent lock is committed and only logged, so unlocking twice does not
                    // throw.
                    txManager.commit(status);
                    log.warn("system lock was already reset");
                } else {
                    if (!loadedToken.get("token").equals(aToken)) {
                        throw new SystemServiceException("invalid token : actual["+aToken+"] expected["+loadedToken.get("token")+"]");
                    }
                    // updateToken(null) clears the stored lock.
                    systemDAO.updateToken(null);
                    txManager.commit(status);
                    log.info("system unlocked from["+loadedToken.get("token")+"]");
                }
            } catch (Exception e) {
                txManager.rollback(status);
                throw new SystemServiceException("can't delete system lock", e);
            }

        } catch (SystemServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemServiceException("can't delete system lock", e);
        }

    }

    @Override
    public boolean unlockExpired() throws SystemServiceException {

        try {

            TransactionStatus status = JDBCUtil.getTransaction(this.txManager, false);
            try {
                boolean unlocked = false;

                RSProperties loadedToken = systemDAO.getToken();
                if (loadedToken == null) {
                    unlocked = true;
                } else {
                    // Only a token whose expiry has passed is cleared. An unexpired token leaves
                    // the result false.
                    if (System.currentTimeMillis() > ((Date)loadedToken.get("expires")).getTime()) {
                        systemDAO.updateToken(null);
                        unlocked = true;
                    }
                }
                txManager.commit(status);

                if (unlocked) {
                    // loadedToken is null here when no lock existed.
                    log.info("system unlocked expired["+(loadedToken==null ? null : loadedToken.get("token"))+"]");
                } else {
                    log.info("system remains locked["+loadedToken.get("token")+"]");
                }
                return unlocked;

            } catch (Exception e) {
                txManager.rollback(status);
                throw new SystemServiceException("can't delete expired system lock", e);
            }

        } catch (SystemServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemServiceException("can't delete expired system lock", e);
        }

    }

    public void setSystemDAO(SystemDAO aSystemDAO) {
        this.systemDAO = aSystemDAO;
    }

    public void setPrefix(String aPrefix) {
        this.prefix = aPrefix;
    }

    public void setFileSystemService(FileSystemService aFileSystemService) {
        this.fileSystemService = aFileSystemService;
    }

}
