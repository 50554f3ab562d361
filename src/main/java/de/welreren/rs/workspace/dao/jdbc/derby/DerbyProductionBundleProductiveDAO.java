/*
 * Binds the production-bundle DAO to the table rs_productionbundle_productive; all SQL comes from
 * the parent class.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

public class DerbyProductionBundleProductiveDAO extends DerbyProductionBundleDAO implements ProductionBundleDAO {

    @Override
    protected String getTable() {
        return "rs_productionbundle_productive";
    }
}
