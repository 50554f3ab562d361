-- Derby tables of this module, as its DAOs check them at start (validateTableStructure).

CREATE TABLE RS_LOCK (
    ID CHAR(64) NOT NULL,
    CREATED TIMESTAMP,
    UPDATED TIMESTAMP,
    GENERATION BIGINT,
    EDITION BIGINT,
    LOCKS BLOB,
    RESOURCE VARCHAR(4000),
    EXPIRES TIMESTAMP,
    GROUP_ CHAR(254),
    PROPERTIES BLOB,
    PRIMARY KEY (ID)
);
