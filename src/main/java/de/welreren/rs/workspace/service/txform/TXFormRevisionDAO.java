package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.dao.RevisionDAO;

/**
 * DAO fuer Revisions von {@link RSTXFormContent}.
 */
public interface TXFormRevisionDAO extends
    RevisionDAO<RSTXFormContent> {
}
