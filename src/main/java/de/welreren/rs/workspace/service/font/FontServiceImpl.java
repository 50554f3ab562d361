/*
 * Creates, updates, reads and deletes workspace fonts inside Spring transactions, on top of
 * FontDAO and WorkspaceDAO. Each write requests the DAO's exclusive lock, validates, writes
 * through the DAO and writes a protocol record scoped FONT. It then registers a transaction
 * synchronization that logs and fires the created, updated or deleted event only once the
 * transaction has committed. The private validate helpers are shared by create and update;
 * create's duplicate-name check lives in validateBeforeCreate, while update does its own before
 * copying fields. Every FontService method rethrows RSException as is and wraps any other
 * Throwable in an RSException.
 */
package de.welreren.rs.workspace.service.font;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.font.FontService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Class-level defaults apply to create, update and delete: each call joins or starts a writable
 * SERIALIZABLE transaction, and rollbackFor makes an escaping RSException roll it back.
 */
@Transactional(
    readOnly = false,
    propagation = Propagation.REQUIRED,
    isolation = Isolation.SERIALIZABLE,
    rollbackFor = RSException.class
)
public class FontServiceImpl extends RSService<RSWorkspaceFont> implements FontService {

  /**
   * Inclusive limit checked in validate: a name of exactly 100 characters passes, 101 is rejected.
   */
  private static final int FONT_NAME_MAX_LENGTH = 100;
  /**
   * Descriptions over 8000 characters are rejected; a null description skips this check.
   */
  private static final int DESCRIPTION_MAX_LENGTH = 8000;

  private FontDAO fontDAO;
  private WorkspaceDAO workspaceDAO;
  private SystemService systemService;
  /**
   * Used only to switch synchronization to SYNCHRONIZATION_ON_ACTUAL_TRANSACTION before the
   * after-commit callbacks are registered.
   */
  private AbstractPlatformTransactionManager txManager;
  /**
   * Receives one record per successful create, update or delete, written right after the DAO write
   * and before the commit callbacks are registered.
   */
  private ProtocolWriter protocolWriter;

  //******************************************************************************************************************
  //
  // private API
  //
  //******************************************************************************************************************

  private RSProtocolRecord getProtocolRecord(RSWorkspaceFont aFont, String aAction, String aMessage) throws RSException {
    // The record is built from the font's ID and workspace, with the scope fixed to FONT; aMessage
    // may be null, which is what the two-argument overload passes.
    RSProtocolRecord r = new RSProtocolRecord();
    r.setAction(aAction);
    r.setScope("FONT");
    r.setObject(aFont.getID());
    r.setWorkspace(aFont.getWorkspace());
    r.setMessage(aMessage);
    return r;
  }

  private RSProtocolRecord getProtocolRecord(RSWorkspaceFont aFont, String aAction) throws RSException {
    return getProtocolRecord(aFont, aAction, null);
  }

  //******************************************************************************************************************
  //
  // API: FontService
  //
  //******************************************************************************************************************

  @Override
  public RSWorkspaceFont create(RSWorkspaceFont aFont) throws RSException {
    try {
      if (aFont == null) {
        throw new RSException("illegal null-font")
          .code("rs.font.invalid");
      }

      // Requested before the duplicate-name lookup in validateBeforeCreate and before the insert,
      // so both happen under whatever lock the DAO grants.
      fontDAO.getExclusiveLock();

      // A fresh object is filled instead of inserting aFont. Only workspace, name, description and
      // properties come from the caller; the ID comes from systemService and the phase is forced
      // to ACTIVE, so any ID or phase on aFont is ignored.
      final RSWorkspaceFont font = new RSWorkspaceFont();
      font.init();
      font.setID(systemService.getNextID());
      font.setWorkspace(aFont.getWorkspace());
      font.setName(aFont.getName());
      font.setDescription(aFont.getDescription());
      font.setPhase(RSLifecyclePhase.ACTIVE);
      font.setProperties(aFont.getProperties());

      // Runs on the copy after the ID is assigned and before the insert, so a font that fails
      // validation never reaches the DAO.
      validateBeforeCreate(font);

      fontDAO.insert(font);

      protocolWriter.write(getProtocolRecord(font, "CREATE"));

      // Enables synchronization for real transactions so the callback below can be registered; if
      // synchronization is still inactive, the font is saved but no log line or created event is
      // produced.
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int aStatus) {
            // The event fires only on STATUS_COMMITTED, so listeners never hear of a font whose
            // transaction rolled back.
            if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("font[" + font + "] created");
              fireCreated(font);
            }
          }
        });
      }

      return font;

    }
    catch (RSException e) {
      // RSException, including the validation and double-name errors, passes through unchanged.
      throw e;
    }
    catch (Throwable t) {
      // Any other failure is wrapped with its message and cause, so callers see only RSException,
      // which also triggers the rollback rule.
      throw new RSException(t.getMessage(), t);
    }
  }

  @Override
  public RSWorkspaceFont update(RSWorkspaceFont aFont) throws RSException {
    try {
      if (aFont == null) {
        throw new RSException("illegal null-font")
          .code("rs.font.invalid");
      }

      fontDAO.getExclusiveLock();

      // The stored font is the one changed and returned; aFont only supplies the ID and the new
      // field values.
      final RSWorkspaceFont loaded = fontDAO.selectByID(aFont.getID());
      if (loaded == null) {
        throw new RSUnknownEntityException("font", aFont.getID());
      }

      // check for double name + workspace
      if (loaded.getName() != null && !loaded.getName().equals(aFont.getName())) {
        // The lookup runs only when the stored name is non-null and differs from the new one, and
        // it searches the stored workspace. Example: renaming Arial to Helvetica is rejected if
        // Helvetica already exists there; resubmitting Arial skips the lookup, so a font never
        // collides with itself.
        RSWorkspaceFont f = fontDAO.selectByNameAndWorkspace(aFont.getName(), loaded.getWorkspace());
        if (f != null) {
          // same name but different ID
          RSException e = new RSException("font name[{{name}}] already exists for workspace[{{workspace}}]");
          e.code("rs.font.double-name");
          e.add("name", aFont.getName());
          e.add("workspace", loaded.getWorkspace());
          throw e;
        }
      }

      loaded.touch();
      // Only name, description and properties are copied; the stored workspace and phase are kept,
      // so update never moves a font to another workspace.
      loaded.setName(aFont.getName());
      loaded.setDescription(aFont.getDescription());
      loaded.setProperties(aFont.getProperties());

      // Runs after the copy so that the new values are the ones checked.
      validateBeforeUpdate(loaded);

      fontDAO.update(loaded);

      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));

      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int aStatus) {
            // Same after-commit pattern as create: the log line and fireUpdated happen only once
            // the change is committed.
            if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("font[" + loaded + "] updated");
              fireUpdated(loaded);
            }
          }
        });
      }

      return loaded;
    }
    catch (RSException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  /**
   * Read-only override of the class default; the DAO result is returned as is, with no validation.
   */
  @Override
  @Transactional(
      readOnly = true,
      propagation = Propagation.REQUIRED,
      isolation = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  public RSWorkspaceFont getByID(String aID) throws RSException {
    try {
      return fontDAO.selectByID(aID);
    }
    catch (RSException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  /**
   * Read-only lookup of a single font by name within one workspace; the DAO result is returned
   * unchanged.
   */
  @Override
  @Transactional(
      readOnly = true,
      propagation = Propagation.REQUIRED,
      isolation = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  public RSWorkspaceFont getByNameAndWorkspace(String aName, String aWorkspace) throws RSException {
    try {
      return fontDAO.selectByNameAndWorkspace(aName, aWorkspace);
    }
    catch (RSException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  /**
   * Read-only; returns the DAO's list without filtering.
   */
  @Override
  @Transactional(
      readOnly = true,
      propagation = Propagation.REQUIRED,
      isolation = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  public List<RSWorkspaceFont> getByWorkspace(String aWorkspace) throws RSException {
    try {
      return fontDAO.selectByWorkspace(aWorkspace);
    }
    catch (RSException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  @Override
  public void delete(final String aID) throws RSException {

    try {
      // Requested before the existence check and the delete, so both happen under the DAO's lock.
      fontDAO.getExclusiveLock();

      final RSWorkspaceFont font = fontDAO.selectByID(aID);
      // An unknown ID is not an error: nothing is deleted, written to the protocol or fired.
      if (font != null) {
        fontDAO.delete(aID);

        protocolWriter.write(getProtocolRecord(font, "DELETE"));

        txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
          TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int aStatus) {
              // The deleted event is fired only after commit, using the font loaded before
              // deletion.
              if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                log.info("font[" + font + "] deleted");
                fireDeleted(font);
              }
            }
          });
        }
      }
    }
    catch (RSException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  //******************************************************************************************************************
  //
  // Helpers
  //
  //******************************************************************************************************************

  private void validateBeforeCreate(RSWorkspaceFont aFont) throws Exception {
    // Field checks run first, so the name is known to be non-empty before it is used for the
    // lookup.
    validate(aFont);

    // check for double name + workspace
    RSWorkspaceFont f = fontDAO.selectByNameAndWorkspace(aFont.getName(), aFont.getWorkspace());
    // Any stored font with the same name in the same workspace rejects the create with
    // rs.font.double-name; IDs are not compared, because the new font is not stored yet.
    if (f != null) {
      // same name but different ID
      RSException e = new RSException("font name[{{name}}] already exists for workspace[{{workspace}}]");
      e.code("rs.font.double-name");
      e.add("name", aFont.getName());
      e.add("workspace", aFont.getWorkspace());
      throw e;
    }
  }

  /**
   * Only field checks here, because update has already rejected a name taken in the workspace.
   */
  private void validateBeforeUpdate(RSWorkspaceFont aFont) throws Exception {
    // name is already known to be unique
    validate(aFont);
  }

  /**
   * Checks run in a fixed order and the first failure wins: null font, unknown workspace, empty
   * name, name over 100, description over 8000, then the whitespace checks on name and
   * description.
   */
  private void validate(RSWorkspaceFont aFont) throws Exception {
    if (aFont == null) {
      throw new RSException("illegal null-font")
        .code("rs.font.invalid");
    }
    // check if workspace is a valid workspace
    if (workspaceDAO.selectByID(aFont.getWorkspace()) == null) {
      throw new RSUnknownEntityException("workspace", aFont.getWorkspace());
    }
    if (aFont.getName() == null || aFont.getName().length() == 0) {
      throw new RSException("font name is empty")
        .code("rs.font.invalid.empty-name");
    }
    // max length
    if (aFont.getName() != null && aFont.getName().length() > FONT_NAME_MAX_LENGTH) {
      throw new RSException("font name[{{name}}] too long -> max[{{length}}]")
        .code("rs.font.invalid.too-long-name")
        .add("name", aFont.getName())
        .add("length", String.valueOf(FONT_NAME_MAX_LENGTH));
    }
    // max length
    if (aFont.getDescription() != null && aFont.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
      // The message carries only the first 100 characters plus "..."; substring cannot fail here
      // because this branch needs a description longer than 8000 characters.
      throw new RSException("font description[{{description}}] too long -> max[{{length}}]")
        .code("rs.font.invalid.too-long-description")
        .add("description", aFont.getDescription().substring(0, 100) + "...")
        .add("length", String.valueOf(DESCRIPTION_MAX_LENGTH));
    }
    // no whitespaces
    ValidationUtil.validateNoWhitespaceCharacters(aFont.getName());
    // The whitespace checks run last, after the null and length checks have passed; the
    // description may still be null at this point.
    ValidationUtil.validateNoWhitespaceCharacters(aFont.getDescription());
  }

  //******************************************************************************************************************
  //
  // IoC
  //
  //******************************************************************************************************************

  public void setFontDAO(FontDAO aFontDAO) {
    // Injection setters; all five collaborators must be set before any service method is called,
    // since none is null-checked.
    this.fontDAO = aFontDAO;
  }

  public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
    this.workspaceDAO = aWorkspaceDAO;
  }

  public void setSystemService(SystemService aSystemService) {
    this.systemService = aSystemService;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }

  public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
    this.protocolWriter = aProtocolWriter;
  }

}
