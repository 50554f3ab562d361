/*
 * Keeps database rows that mark data locators as still in use. Each protract call creates or
 * refreshes a monitor for an id and adds owners to it. add creates a bare monitor only when none
 * exists, and delete removes one. Each writing method takes the DAO's exclusive lock before it
 * reads, so the choice between insert and update is not interleaved with another locking writer.
 * The class annotation runs each public method in a serializable read-write transaction that also
 * rolls back on RSException.
 */
package de.welreren.rs.storage.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageItemMonitor;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation of monitor takes string data locators as value and an optional set of owners as owner
 * information.<br>
 * This value might contain, for example, any value that refers to the original entity that depends on the stored data.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class StorageItemMonitorServiceImpl implements StorageItemMonitorService {

    /** The log instance. */
    protected Log log = LogFactory.getLog(getClass());

    /** The batch size is constant for update and insert in case of big lists. */
    private static final int BATCH_SIZE = 25000;

    /** The DAO. */
    private StorageItemMonitorDAO monitorDAO;

    /**
     * Starts the update of every monitor within setup.
     *
     * @throws Exception
     *             In case of an error.
     */
    public void start() throws Exception {
        // Moves every monitor's update time to now in one statement. This resets the age that the
        // garbage collector measures when it selects monitors older than now minus its expire
        // time.
        this.monitorDAO.touchAll();
        this.log.info("started");
    }

    /**
     * Stops the processing.
     */
    public void stop() {
        this.log.info("stopped");
    }

    /** {@inheritDoc} */
    @Override
    public void protract(String aMonitorID) throws RSException {
        // Takes the same path as the owner variant, with null passed as the owner.
        protract(aMonitorID, null);
    }

    /** {@inheritDoc} */
    @Override
    public void protract(String aMonitorID, String aOwner) throws RSException {
        try {
            // The lock is taken before the select, so no other locking writer can insert the same
            // id between the existence check and the insert or update.
            this.monitorDAO.getExclusiveLock();
            StorageItemMonitor monitor = this.monitorDAO.selectByID(aMonitorID);
            if (monitor != null) {
                monitor.touch();
                monitor.add(aOwner);
                this.monitorDAO.update(monitor);
            } else {
                monitor = new StorageItemMonitor();
                monitor.init();
                monitor.setID(aMonitorID);
                monitor.add(aOwner);
                this.monitorDAO.insert(monitor);
            }
        } catch (RSException e) {
            // RSException is rethrown unchanged so it is not wrapped twice. Any other throwable
            // becomes an RSException, which the annotation's rollbackFor turns into a rollback.
            throw e;

        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);

        }
    }

    /**
     * {@inheritDoc} This implementation collects every 25000 monitors for update or insert and calls the dao once for
     * those types.
     */
    @Override
    public void protract(Map<String, Set<String>> aDataLocatorsToOwners) throws RSException {
        try {
            Map<String, StorageItemMonitor> insMonitors = new HashMap<String, StorageItemMonitor>();
            Map<String, StorageItemMonitor> updMonitors = new HashMap<String, StorageItemMonitor>();
            this.monitorDAO.getExclusiveLock();
            // Each entry maps one locator to its owners. Pending maps are flushed once they reach
            // BATCH_SIZE. For example, with 60000 existing locators, update is called at 25000 and
            // 50000, then once more below with the last 10000.
            for (Map.Entry<String, Set<String>> entry : aDataLocatorsToOwners.entrySet()) {
                StorageItemMonitor monitor = this.monitorDAO.selectByID(entry.getKey());
                if (monitor != null) {
                    monitor.touch();
                    for (String owner : entry.getValue()) {
                        monitor.add(owner);
                    }
                    updMonitors.put(entry.getKey(), monitor);
                    if (updMonitors.size() >= BATCH_SIZE) {
                        this.monitorDAO.update(updMonitors);
                        updMonitors.clear();
                    }
                } else {
                    monitor = new StorageItemMonitor();
                    monitor.init();
                    monitor.setID(entry.getKey());
                    for (String owner : entry.getValue()) {
                        monitor.add(owner);
                    }
                    insMonitors.put(entry.getKey(), monitor);
                    if (insMonitors.size() >= BATCH_SIZE) {
                        this.monitorDAO.insert(insMonitors);
                        insMonitors.clear();
                    }
                }
            }
            // Flushes the remainders. Both calls run even when a map is empty; if every locator
            // was new, update receives an empty map.
            this.monitorDAO.update(updMonitors);
            this.monitorDAO.insert(insMonitors);

        } catch (RSException e) {
            throw e;

        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);

        }
    }

    /** {@inheritDoc} */
    @Override
    public void add(String aMonitorID) throws RSException {
        try {
            this.monitorDAO.getExclusiveLock();
            StorageItemMonitor monitor = this.monitorDAO.selectByID(aMonitorID);
            // An existing monitor is left as it is: unlike protract, add neither touches it nor
            // adds owners. The garbage collector's sync relies on this to give orphaned items a
            // monitor.
            if (monitor == null) {
                monitor = new StorageItemMonitor();
                monitor.init();
                monitor.setID(aMonitorID);
                this.monitorDAO.insert(monitor);
            }
        } catch (RSException e) {
            throw e;

        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);

        }
    }

    /** {@inheritDoc} */
    @Override
    public void delete(String aMonitorID) throws RSException {
        try {
            // Deletion goes through the same exclusive lock as the other writes.
            this.monitorDAO.getExclusiveLock();
            this.monitorDAO.delete(aMonitorID);
        } catch (RSException e) {
            throw e;

        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);

        }
    }

    /** {@inheritDoc} */
    @Override
    public StorageItemMonitor getByID(String aID) throws RSException {
        try {
            // Reads without the exclusive lock, unlike the writing methods. Per the DAO contract,
            // the result is null when no monitor has this id.
            StorageItemMonitor monitor = this.monitorDAO.selectByID(aID);
            return monitor;

        } catch (RSException e) {
            throw e;

        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);

        }
    }

    /**
     * @param aMonitorDAO
     *            The monitorDAO to set.
     */
    @SuppressWarnings("javadoc")
    public void setMonitorDAO(StorageItemMonitorDAO aMonitorDAO) {
        this.monitorDAO = aMonitorDAO;
    }
}
