/*
 * Groups the user-service and authentication-service JUnit tests into one suite, returned by the
 * static suite method.
 */
package de.welreren.rs.auth;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AuthTestSuite extends TestSuite 
{
  public static Test suite()
  {
    TestSuite retVal = new TestSuite("Auth TestSuite");
    retVal.addTestSuite(UserServiceTest.class);
    retVal.addTestSuite(AuthenticationServiceTest.class);
    return retVal;
  }
}
