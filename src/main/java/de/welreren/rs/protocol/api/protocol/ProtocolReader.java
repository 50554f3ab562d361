package de.welreren.rs.protocol.api.protocol;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.protocol.api.RSProtocolRecord;

import java.util.List;

/**
 * Reads the protocol records of one object.
 */
public interface ProtocolReader {

    List<RSProtocolRecord> getByObject(String aObject) throws RSException;
}
