/*
 * Reuses all of DerbyProductionBundleDAO and only redirects it to the rs_productionbundle_active
 * table.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

public class DerbyProductionBundleActiveDAO extends DerbyProductionBundleDAO implements ProductionBundleDAO {
	@Override
	protected String getTable() {
		return "rs_productionbundle_active";
	}

}
