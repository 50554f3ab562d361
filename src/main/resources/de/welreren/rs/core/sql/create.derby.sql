-- Derby tables of this module, as its DAOs check them at start (validateTableStructure).

CREATE TABLE RS_SYSTEM (
    GUID_ID BIGINT,
    GUID_INTERVAL BIGINT,
    TOKEN BLOB
);

-- the one row of the id counter, unless the database has it already (the scripts run at every start)
INSERT INTO RS_SYSTEM (GUID_ID, GUID_INTERVAL, TOKEN)
    SELECT 1000, 100, CAST(NULL AS BLOB) FROM SYSIBM.SYSDUMMY1 WHERE NOT EXISTS (SELECT * FROM RS_SYSTEM);
