/*
 * A JUnit 3 test that starts a Spring context from two classpath XML files and fetches the userDAO
 * bean before each test.
 */
package de.welreren.rs.auth.dao;

import de.welreren.rs.auth.service.user.UserDAO;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class UserDAOTest extends TestCase
{

  private final String[] springConfig =
  {
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/auth/spring/dao.derby.xml",
  };

  private ClassPathXmlApplicationContext ctx;
  private UserDAO dao;

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    ctx = new ClassPathXmlApplicationContext(springConfig);
    dao = (UserDAO)ctx.getBean("userDAO");
  }

  @Override
  public void tearDown() throws Exception
  {
    // ctx stays null if setUp failed before creating it; errors from close are swallowed so
    // super.tearDown still runs.
    if (ctx != null)
      try { ctx.close(); } catch(Throwable t) { /* ignore */ }
    super.tearDown();
  }
  
  public void testValidateTableStructure() throws Exception
  {
  }

}
