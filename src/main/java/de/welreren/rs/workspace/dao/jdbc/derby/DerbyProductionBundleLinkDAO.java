/*
 * Stores production bundle links in the fixed Derby table rs_productionbundle_link through a
 * Spring JDBC template. Each link is written as scalar columns for name, schema, bundle and
 * description, plus typed BLOB parameters for locks and properties, and is read back through a
 * shared row mapper. Lookups by ID or by name return one link or null and reject duplicates.
 * Lookups by schema, by bundle, or over all rows return IDs only.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.dao.jdbc.ProductionBundleLinkRowMapper;
import de.welreren.rs.workspace.service.link.ProductionBundleLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyProductionBundleLinkDAO extends AbstractJdbcDAO implements ProductionBundleLinkDAO {
    
    /**
     * One mapper instance, shared by every query here that reads whole link rows.
     */
    private static final ProductionBundleLinkRowMapper PRODUCTIONBUNDLE_LINK_ROW_MAPPER = new ProductionBundleLinkRowMapper();
    /**
     * Maps the single id column selected by the list lookups.
     */
    private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
    
    /**
     * Written unquoted and in lower case; it is upper-cased for validation and passed through
     * getTableName for every statement.
     */
    private static final String PRODUCTIONBUNDLE_LINK_TABLE_NAME = "rs_productionbundle_link";
    
    /**
     * Upper-casing matches how Derby stores unquoted identifiers. Unlike most text columns here,
     * DESCRIPTION is expected as VARCHAR rather than CHAR.
     */
    protected void validateTableStructure() throws Exception {
        validateTableStructure(
            toUpperCase(getSchema()),
            toUpperCase(PRODUCTIONBUNDLE_LINK_TABLE_NAME),
            "ID", "CHAR",
            "CREATED", "TIMESTAMP",
            "UPDATED", "TIMESTAMP",
            "GENERATION", "BIGINT",
            "EDITION", "BIGINT",
            "LOCKS", "BLOB",
            "NAME", "CHAR",
            "SCHEMADESC", "CHAR",
            "BUNDLE", "CHAR",
            "DESCRIPTION", "VARCHAR",
            "PROPERTIES", "BLOB"
        );
    }
        
        
    @Override
    public void delete(String aID) throws Exception {
        // Deleting an id that has no row changes nothing and raises no error.
        getTemplate().update("delete from "+getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)+" where id=?", new Object[] { aID });
    }

    @Override
    public RSProductionBundleLink selectByID(String aID) throws Exception {
        List<RSProductionBundleLink> result = getTemplate().query(
            "select * from "
            +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
            +" where id=?",
            PRODUCTIONBUNDLE_LINK_ROW_MAPPER,
            new Object[] { aID }
        );
        // More than one row for an id is an error; no row yields null.
        if (result.size()>1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        } else if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    @Override
    public RSProductionBundleLink selectByName(String aName) throws Exception {
        List<RSProductionBundleLink> result = getTemplate().query(
            "select * from "
            +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
            +" where name=?",
            PRODUCTIONBUNDLE_LINK_ROW_MAPPER,
            new Object[] { aName }
        );
        // Names are expected to be unique as well: two rows with the same name are an error, and
        // no row yields null.
        if (result.size()>1) {
            throw new RuntimeException("multiple entries for request 'selectByName': "+aName);
        } else if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    @Override
    public List<String> selectBySchema(String aSchema) throws Exception {
        // Returns the IDs of every link whose schemadesc equals aSchema exactly.
        return getTemplate().query(
            "select id from "
            +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
            +" where schemadesc=?",
            ID_ROW_MAPPER,
            new Object[] { aSchema }
        );
    }

    @Override
    public List<String> selectByBundle(String aBundle) throws Exception {
        // Matches the bundle column against the exact string each link stored from getBundle on
        // insert or update.
        return getTemplate().query(
            "select id from "
            +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
            +" where bundle=?",
            ID_ROW_MAPPER,
            new Object[] { aBundle }
        );
    }
    
    @Override
    public List<String> selectAll() throws Exception {
        // The parameter array is empty because the statement has no placeholders; without an order
        // by clause the IDs come back in no defined order.
        return getTemplate().query(
            "select id from "
                +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME),
            ID_ROW_MAPPER,
            new Object[] {   }
        );
    }

    @Override
    public void insert(RSProductionBundleLink aLink) throws Exception {
        if (aLink == null) {
            throw new Exception("illegal null-productionbundle-link");
        }
        // Eleven columns and eleven parameters in the same order. Locks and properties are bound
        // as typed BLOB values, so even null values have a known SQL type.
        getTemplate().update(
            "insert into "
                +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
                +" (id, "
                + "created, "
                + "updated, "
                + "generation, "
                + "edition, "
                + "locks, "
                + "name, "
                + "schemadesc, "
                + "bundle, "
                + "description, "
                + "properties) values(?,?,?,?,?,?,?,?,?,?,?)",
            new Object[] {
                aLink.getID(),
                aLink.getCreated(),
                aLink.getUpdated(),
                aLink.getGeneration(),
                aLink.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
                aLink.getName(),
                aLink.getSchema(),
                aLink.getBundle(),
                aLink.getDescription(),
                new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties()))
            }
        );
    }

    @Override
    public void update(RSProductionBundleLink aLink) throws Exception {
        if (aLink==null) {
            throw new Exception("illegal null-productionbundle-link");
        }
        // Overwrites every column except id; the id comes last to fill the where placeholder, and
        // a link with no stored row changes nothing.
        getTemplate().update(
            "update "
            +getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)
            +" set created=?, "
                + "updated=?, "
                + "generation=?, "
                + "edition=?, "
                + "locks=?,"
                + " name=?,"
                + " schemadesc=?,"
                + "bundle=?, "
                + "description=?, "
                + "properties=? where id=?",
            new Object[] {
                aLink.getCreated(),
                aLink.getUpdated(),
                aLink.getGeneration(),
                aLink.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
                aLink.getName(),
                aLink.getSchema(),
                aLink.getBundle(),
                aLink.getDescription(),
                new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())),
                aLink.getID()
            }
        );        
    }
    
    @Override
    public void getExclusiveLock() throws Exception {
        // Derby holds this table lock until the current transaction ends.
        int cnt = getTemplate().update("lock table "+getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)+" in exclusive mode", new Object[0]);
        if (cnt<0) {
            throw new Exception("can't get exclusive lock");
        }    
    }
}
