-- MySQL (MariaDB) tables of this module, as its DAOs check them at start (validateTableStructure).

CREATE TABLE IF NOT EXISTS rs_system (
    GUID_ID BIGINT,
    GUID_INTERVAL BIGINT,
    TOKEN BLOB
);

-- the one row of the id counter, unless the database has it already (the scripts run at every start)
INSERT INTO rs_system (GUID_ID, GUID_INTERVAL, TOKEN)
    SELECT 1000, 100, NULL FROM DUAL WHERE NOT EXISTS (SELECT * FROM rs_system);

-- the rows that lock a table (<schema>.<table>) for update; MySQLSystemDAO adds them as the DAOs start
CREATE TABLE IF NOT EXISTS rs_system_lock (
    NAME CHAR(254)
);
