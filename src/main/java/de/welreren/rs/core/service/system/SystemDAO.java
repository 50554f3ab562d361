/*
 * Persistence for SystemServiceImpl: interval and next supply the size and start of ID blocks, and
 * getToken and updateToken read and write the single lock token, which updateToken(null) clears.
 */
package de.welreren.rs.core.service.system;

import de.welreren.rs.core.api.RSProperties;

public interface SystemDAO {

    long interval() throws Exception;

    long next() throws Exception;

    void updateToken(RSProperties aToken) throws Exception;

    RSProperties getToken() throws Exception;

    void getExclusiveLock() throws Exception;

}
