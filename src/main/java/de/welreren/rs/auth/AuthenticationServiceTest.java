/*
 * Tests the authentication service against a Spring context built from three XML configs and a
 * database loaded from three dataset files, both handed to AbstractDBTest through overridden
 * hooks. setUp lets the base class prepare first and then fetches the authenticationService bean
 * from ctx. tearDown drops that reference before the base class cleans up. The single test logs in
 * once with good and once with bad credentials.
 */
package de.welreren.rs.auth;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.core.AbstractDBTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class AuthenticationServiceTest extends AbstractDBTest
{
  protected String[] springConfig =
  {
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/protocol/spring/protocol.xml",
    "de/welreren/rs/auth/spring/auth.xml"
  };
  protected AuthenticationService service;
 
  @Override
  protected String[] getSpringConfig()
  {
    return springConfig;
  }
  @Override
  protected List<String> getDBXmls()
  {
    List<String> retVal = new ArrayList<>();
    retVal.add("../rs.core/etc/derby/dataset.core.xml");
    retVal.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    retVal.add("../rs.auth/etc/derby/dataset.auth.xml");
    return retVal;
  }
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    service = (AuthenticationService)ctx.getBean("authenticationService");
  }
  @Override
  public void tearDown() throws Exception
  {
    service = null;
    super.tearDown();
  }
  public void testAuthenticate()
  {
    try
    {
      UsernamePasswordAuthenticationToken t = new UsernamePasswordAuthenticationToken("dd@disney.com", "testpw");
      Authentication auth = service.authenticate(t);
      // The credentials of the returned Authentication are cast to String and used as the token
      // for getUserByToken, so a successful login must leave a String there.
      RSUser u = service.getUserByToken((String)auth.getCredentials());
      assertEquals("400", u.getID());
      boolean success = false;
      Iterator<? extends GrantedAuthority> it = auth.getAuthorities().iterator();
      while(it.hasNext())
      {
        GrantedAuthority ga = it.next();
        if (ga.getAuthority().equals("ROLE_RS_USER"))
          success = true;
      }
      assertTrue(success);

      // The same user with a wrong password must raise BadCredentialsException; if authenticate
      // returns instead, fail() throws an assertion error that the outer catch turns into a
      // failure.
      t = new UsernamePasswordAuthenticationToken("dd@disney.com", "xxx");
      try
      {
        auth = service.authenticate(t);
        fail();
      }
      catch(BadCredentialsException cex)
      {
      }
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }

      
  }
}
