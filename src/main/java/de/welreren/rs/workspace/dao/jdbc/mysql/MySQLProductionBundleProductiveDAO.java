/*
 * Binds the production bundle DAO to the table rs_productionbundle_productive; all queries and
 * writes come from the abstract parent.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

/**
 * Implementation of MySQL ProductionBundleDAO-Productive.
 */
public class MySQLProductionBundleProductiveDAO extends MySQLProductionBundleDAO implements ProductionBundleDAO {

  @Override
  protected String getTable() {
    return "rs_productionbundle_productive";
  }

}
