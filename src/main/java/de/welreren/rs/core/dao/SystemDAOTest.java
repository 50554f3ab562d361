package de.welreren.rs.core.dao;

import de.welreren.rs.core.service.system.SystemDAO;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SystemDAOTest extends TestCase {

  private final String[] springConfig = { "de/welreren/rs/core/spring/core.dev.xml" };
  private ClassPathXmlApplicationContext ctx;
  private SystemDAO dao;
  
  public void setUp() throws Exception {
    super.setUp();
    // Loads the dev Spring configuration, so its data source must be reachable.
    ctx = new ClassPathXmlApplicationContext(springConfig);
    dao = (SystemDAO) ctx.getBean("systemDAO");
  }
  
  public void tearDown() throws Exception {
    if (ctx != null) {
      try {
        ctx.close();
      } catch (Throwable t) {
      }
    }
    super.tearDown();
  }

  public void testValidateTableStructure() throws Exception {
    // Passes as long as interval() runs without throwing.
    dao.interval();
  }
}
