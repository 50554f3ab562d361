-- The Derby table of the protocol. There is no Derby protocol DAO: on Derby every scope goes to
-- MySQLSharedProtocolDAO, whose SQL Derby reads (FETCH FIRST for the limit; the dedicated DAOs write
-- MySQL's LIMIT), on a data source without the structure check, which looks for MySQL's LONGBLOB.

CREATE TABLE RS_PROTOCOL (
    ID CHAR(64) NOT NULL,
    CREATED TIMESTAMP,
    UPDATED TIMESTAMP,
    GENERATION BIGINT,
    EDITION BIGINT,
    LOCKS BLOB,
    WORKSPACE CHAR(64),
    SCOPE CHAR(64),
    OBJECT CHAR(254),
    ACTOR CHAR(254),
    ACTN CHAR(64),
    MESSAGE CHAR(254),
    PROPERTIES BLOB,
    PRIMARY KEY (ID)
);
