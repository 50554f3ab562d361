/*
 * Seeds the local database with the fixed-id rows the three test-data tools work on, runs each
 * tool's main, and reads the rows back to check their changes. Tables are created first through a
 * context holding only the data source. A DAO context then replaces each seeded row and is closed
 * before the mains run. A fresh DAO context opened after them reads the revisions for the
 * assertions.
 */
package de.welreren.rs.workspace.testdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.io.File;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The three test-data tools as their mains run them, on the local Derby database rs-data/db
 * (ds.local.xml, dao.derby.xml) holding the revisions and materials with the ids their code names.
 */
public class TestDataToolsTest {
  /**
   * The first file alone gives the data source used to create tables; both files together give the
   * DAO beans looked up by name below.
   */
  private static final String[] CONTEXT = {"de/welreren/rs/core/spring/ds.local.xml", "de/welreren/rs/workspace/spring/dao.derby.xml"};

  /**
   * Deletes any row already stored under aID before inserting, so repeated runs on the same
   * database start from the same rows instead of failing on a duplicate id. Raw types let this one
   * helper take every DAO and entity type used below.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void replace(EntityDAO aDAO, de.welreren.rs.core.api.RSEntity aEntity, String aID) throws Exception {
    aEntity.init();
    aEntity.setID(aID);
    if (aDAO.selectByID(aID) != null) {
      aDAO.delete(aID);
    }
    aDAO.insert(aEntity);
  }

  private static <T extends de.welreren.rs.workspace.api.RSRevisionContent> RSRevision<T> revision(T aContent) {
    RSRevision<T> revision = new RSRevision<T>();
    revision.setDescriptor("1");
    revision.setVersion("1");
    revision.setDescription("test data");
    revision.setStatus(RSRevisionStatus.EDIT);
    revision.setPhase(RSLifecyclePhase.ACTIVE);
    revision.setContent(aContent);
    return revision;
  }

  @Test
  @SuppressWarnings("rawtypes")
  public void theToolsChangeTheirRevisions() throws Exception {
    new File("rs-data").mkdirs();
    ClassPathXmlApplicationContext data = new ClassPathXmlApplicationContext(CONTEXT[0]);
    try {
      ResourceDatabasePopulator tables = new ResourceDatabasePopulator();
      // Errors are logged and skipped rather than thrown, so on a database left by an earlier run,
      // statements for tables that already exist stop neither the remaining statements nor the
      // test.
      tables.setContinueOnError(true);
      // The core script is added, and so run, before the workspace script.
      for (String module : new String[] {"core", "workspace"}) {
        tables.addScript(new ClassPathResource("de/welreren/rs/" + module + "/sql/create.derby.sql"));
      }
      DatabasePopulatorUtils.execute(tables, (DataSource) data.getBean("databaseDataSource"));
    } finally {
      data.close();
    }
    ClassPathXmlApplicationContext daos = new ClassPathXmlApplicationContext(CONTEXT);
    try {
      replace((EntityDAO) daos.getBean("txformRevisionDAO"), revision(new RSTXFormContent()), "200");
      replace((EntityDAO) daos.getBean("schemaRevisionDAO"), revision(new RSSchemaContent()), "300");
      replace((EntityDAO) daos.getBean("schemaRevisionDAO"), revision(new RSSchemaContent()), "302");
      replace((EntityDAO) daos.getBean("physicalSupplementMaterialDAO"), new RSPhysicalSupplementMaterial(), "850");
      replace((EntityDAO) daos.getBean("logicalSupplementMaterialDAO"), new RSLogicalSupplementMaterial(), "860");
    } finally {
      daos.close();
    }

    // The mains run with no arguments, in this order, on the rows seeded above.
    TXFormRevisionContentChanger.main(new String[0]);
    SchemaRevisionContentChanger.main(new String[0]);
    SchemaRevisionContentCreater.main(new String[0]);

    daos = new ClassPathXmlApplicationContext(CONTEXT);
    try {
      EntityDAO txforms = (EntityDAO) daos.getBean("txformRevisionDAO");
      EntityDAO schemas = (EntityDAO) daos.getBean("schemaRevisionDAO");
      // Read through a new context, so the values come from the database as the tools left it.
      assertEquals("test", ((RSRevision<?>) txforms.selectByID("200")).getProperty("XDPFILENAME"));
      // Schema revisions 300 and 302 were seeded with newly constructed content; both must now
      // point to txform revision 200, and 300 must also have gained resources.
      assertEquals("200", ((RSSchemaContent) ((RSRevision<?>) schemas.selectByID("300")).getContent()).getTxformRevision());
      assertFalse(((RSSchemaContent) ((RSRevision<?>) schemas.selectByID("300")).getContent()).getResources().isEmpty());
      assertEquals("200", ((RSSchemaContent) ((RSRevision<?>) schemas.selectByID("302")).getContent()).getTxformRevision());
    } finally {
      daos.close();
    }
  }
}
