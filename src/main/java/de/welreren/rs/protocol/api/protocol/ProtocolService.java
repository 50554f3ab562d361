/*
 * Declares the storage side of the protocol: create takes a record and returns one, and getByQuery
 * answers an RSProtocolQuery with an RSProtocolQueryResult. Both may throw RSException.
 */
package de.welreren.rs.protocol.api.protocol;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolQueryResult;
import de.welreren.rs.protocol.api.RSProtocolRecord;

/**
 * Stores protocol records and finds them by query.
 */
public interface ProtocolService {

    RSProtocolRecord create(RSProtocolRecord aRecord) throws RSException;

    RSProtocolQueryResult getByQuery(RSProtocolQuery aQuery) throws RSException;
}
