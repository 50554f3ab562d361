-- Derby tables of this module, as its DAOs check them at start (validateTableStructure).

CREATE TABLE RS_SYSTEM (
    GUID_ID BIGINT,
    GUID_INTERVAL BIGINT,
    TOKEN BLOB
);

-- the one row of the id counter
INSERT INTO RS_SYSTEM (GUID_ID, GUID_INTERVAL, TOKEN) VALUES (1000, 100, NULL);
