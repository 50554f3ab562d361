package de.welreren.rs.protocol.api.protocol;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.protocol.api.RSProtocolRecord;

/**
 * Writes a record to the protocol (audit log) for the current user.
 */
public interface ProtocolWriter {

    RSProtocolRecord write(RSProtocolRecord aRecord) throws RSException;
}
