/*
 * Binds the generic SQL Server workspace-object DAO to the rs_font table. It overrides insert and
 * update so that fonts are written without any phase column.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.dao.jdbc.FontRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.font.FontDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLFontDAO extends MSSQLWorkspaceObjectDAO<RSWorkspaceFont> implements
    FontDAO {

  @Override
  protected String getTable() {
    return "rs_font";
  }

  @Override
  protected WorkspaceObjectRowMapper<RSWorkspaceFont> getRowMapper() {
    // A new FontRowMapper is created on each call.
    return new FontRowMapper();
  }

  @Override
  public void insert(RSWorkspaceFont aFont) throws Exception {
    if (aFont == null) {
      throw new Exception("illegal null-font");
    }
    // Ten columns match ten placeholders, and no phase is written. Locks and properties are bound
    // as VARBINARY byte arrays; getWorkspace, getName and getDescription fill the columns between
    // them.
    getTemplate().update(
        "insert into " + getTableName(getTable())
            + " (id, created, updated, generation, edition, locks, workspace, name, description, properties)"
            + " values(?,?,?,?,?,?,?,?,?,?)",
        new Object[] {aFont.getID(),
            aFont.getCreated(), aFont.getUpdated(), aFont.getGeneration(), aFont.getEdition(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aFont.getLocks())),
            aFont.getWorkspace(), aFont.getName(), aFont.getDescription(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aFont.getProperties()))});
  }

  @Override
  public void update(RSWorkspaceFont aFont) throws Exception {
    if (aFont == null) {
      throw new Exception("illegal null-font");
    }
    // The id is the last parameter because it fills the where placeholder. All other columns,
    // workspace included, are overwritten, and an unknown id changes no row without raising an
    // error.
    getTemplate().update(
        "update " + getTableName(getTable())
            + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, properties=?"
            + " where id=?",
        new Object[] {aFont.getCreated(), aFont.getUpdated(), aFont.getGeneration(),
            aFont.getEdition(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aFont.getLocks())),
            aFont.getWorkspace(), aFont.getName(), aFont.getDescription(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aFont.getProperties())),
            aFont.getID()});
  }

}
