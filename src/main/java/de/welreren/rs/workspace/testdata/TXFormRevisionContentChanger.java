/*
 * Standalone program that edits the properties of TX form revision 200 in the database. main runs
 * start, change and stop in that order. start builds a Spring context from the local data source
 * and Derby DAO configuration. change loads the revision, removes its RS-JOB property, adds
 * XDPFILENAME=test and passes it to update. stop closes the context, even after a failure.
 */
package de.welreren.rs.workspace.testdata;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.service.txform.TXFormRevisionDAO;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TXFormRevisionContentChanger {

  private String[] springConfig = new String[] {
                                     "de/welreren/rs/core/spring/ds.local.xml",
                                     "de/welreren/rs/workspace/spring/dao.derby.xml",
                                     };

  private ClassPathXmlApplicationContext ctx;
  private TXFormRevisionDAO txformRevisionDAO;

  private void start() throws Exception {
    ctx = new ClassPathXmlApplicationContext(springConfig);
    txformRevisionDAO = (TXFormRevisionDAO) ctx.getBean("txformRevisionDAO");
  }

  private void stop() {
    if (ctx != null) {
      ctx.close();
    }
    ctx = null;
    txformRevisionDAO = null;
  }
  
  private void change() throws Exception {
    String id = "200";
    // The raw RSRevision cast supplies the TX form content type. The same object is changed and
    // then handed to update.
    RSRevision<RSTXFormContent> rev = (RSRevision) txformRevisionDAO.selectByID(id); 
    
    RSProperties p = new RSProperties();
    p.put("XDPFILENAME", "test");
    
    rev.getProperties().remove("RS-JOB");
    rev.addProperties(p);
    
    txformRevisionDAO.update(rev);
  }
  
  public static void main(String[] aArgs) {
    TXFormRevisionContentChanger test = null;
    
    try {
      test = new TXFormRevisionContentChanger();
      test.start();
      test.change();
      
    } catch (Exception e) {
      e.printStackTrace();
      
    } finally {
      // test is null only if the constructor threw, and stop handles a context that start never
      // built.
      if (test != null) {
        test.stop();
      }
    }
  }
  
  
}
