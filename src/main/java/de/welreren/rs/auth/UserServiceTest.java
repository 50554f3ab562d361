/*
 * Tests the user service's read, create, update, delete, query and password-change operations
 * against a database seeded from the core, protocol and auth datasets. The expected IDs, counts
 * and stored values all come from that seed data. Each test fetches the userService bean in setUp
 * after the base class has run, and wraps its body in a catch of Throwable that turns any
 * unexpected error into a JUnit failure. Expected rejections are checked by calling the service,
 * calling fail() if it returns, and catching RSException.
 */
package de.welreren.rs.auth;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;

import java.util.ArrayList;
import java.util.List;

public class UserServiceTest extends AbstractDBTest
{
  protected String[] springConfig =
  {
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/protocol/spring/protocol.xml",
    "de/welreren/rs/auth/spring/auth.xml"
  };
  protected UserService service;
 
  @Override
  protected String[] getSpringConfig()
  {
    return springConfig;
  }
  @Override
  protected List<String> getDBXmls()
  {
    // The three dataset files are listed in core, protocol, auth order, the same order as the
    // Spring configs.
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
    service = (UserService)ctx.getBean("userService");
  }
  @Override
  public void tearDown() throws Exception
  {
    service = null;
    super.tearDown();
  }
  public void testGetByID()
  {
    try
    {
      RSUser u = service.getByID("400");
      assertEquals("400", u.getID());
      assertEquals("Donald", u.getFirstName());
      // Both seeded users carry the same stored password value; user 400 logs in with testpw in
      // the authentication test.
      assertEquals("52d392dd9fd52b6c6d2e4a9dec87974a", u.getPassword());
      assertEquals("dd@disney.com", u.getEmail());
      assertEquals(RSUserStatus.ACTIVE, u.getStatus());
      u = service.getByID("401");
      assertEquals("401", u.getID());
      assertEquals("Donald", u.getFirstName());
      assertEquals("52d392dd9fd52b6c6d2e4a9dec87974a", u.getPassword());
      assertEquals("dd2@disney.com", u.getEmail());
      assertEquals(RSUserStatus.INACTIVE, u.getStatus());
      // An unknown ID yields null rather than an exception.
      u = service.getByID("410");
      assertEquals(null, u);
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
  public void testCreate()
  {
    try
    {
      RSUser myUser = new RSUser();
      myUser.setID("1");
      myUser.setPassword("mypassword");
      myUser.setEmail("aa@aa.de");
      myUser.setStatus(RSUserStatus.ACTIVE);
      
      // create does not keep the caller's ID or status: the assertions below expect a different ID
      // and status on the returned user. They also expect a stored password that is not the plain
      // text given, the same value testChangePassword expects for the same new password.
      RSUser createdUser = service.create(myUser);
      
      assertFalse(myUser.getID().equals(createdUser.getID()));
      assertTrue(myUser.getEmail().equals(createdUser.getEmail()));
      assertTrue(createdUser.getPassword().equals("565e078aca573d447129d388f4753821"));
      assertFalse(myUser.getStatus().equals(createdUser.getStatus()));
      
      myUser.setEmail("aa@aa.de");
      myUser.setPassword("xxxxxx");
      
      try
      {
        createdUser = service.create(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: User mit gleicher Mailadresse schon angelegt ...
      }
      
      myUser.setEmail(null);
      myUser.setPassword("xxxxxx");
      
      try
      {
        createdUser = service.create(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: Mailadresse nicht gesetzt
      }
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
  public void testDelete()
  {
    try
    {
      try
      {
        // User 400 (ACTIVE in the seed data) cannot be deleted, while 401 (INACTIVE) can, after
        // which getByID returns null for it.
        service.delete("400");
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception
      }
      service.delete("401");
      RSUser u = service.getByID("401");
      assertEquals(null, u);
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
  public void testUpdate()
  {
    try
    {
      RSUser myUser = new RSUser();
      // The first update gives user 400 the address already held by 401, which must be rejected.
      myUser.setID("400");
      myUser.setEmail("dd2@disney.com");
      myUser.setStatus(RSUserStatus.ACTIVE);
      try
      {
        service.update(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception
      }
      myUser.setID("400");
      myUser.setEmail(null);
      myUser.setStatus(RSUserStatus.ACTIVE);
      try
      {
        // keine Mailadresse gesetzt
        service.update(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: keine Mailadresse gesetzt
      }
      myUser.setID("410");
      myUser.setEmail("aa@aa.de");
      myUser.setStatus(RSUserStatus.ACTIVE);
      try
      {
        // "410" existiert nicht
        service.update(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: user existiert nicht
      }
      myUser.setID("400");
      myUser.setEmail("aa@aa.de");
      myUser.setStatus(null);
      try
      {
        // kein Status gesetzt
        service.update(myUser);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: kein Status gesetzt
      }
      // This update and the following ones change user 400 for the rest of the test, so later
      // steps depend on their order.
      myUser.setID("400");
      myUser.setEmail("uxx@xx.de");
      myUser.setStatus(RSUserStatus.ACTIVE);
      myUser.setPassword("xx");
      RSUser updatedUser = service.update(myUser);
      // Mailadresse und Status werden übernommen, das Passwort bleibt unverändert
      assertTrue(updatedUser.getID().equals(myUser.getID()));
      assertTrue(updatedUser.getEmail().equals(myUser.getEmail()));
      assertTrue(updatedUser.getStatus().equals(myUser.getStatus()));
      assertFalse(updatedUser.getPassword().equals(myUser.getPassword()));
      // update mit neuer Mailadresse
      myUser.setID("400");
      myUser.setEmail("xx@aa.de");
      myUser.setStatus(RSUserStatus.ACTIVE);
      updatedUser = service.update(myUser);
      assertTrue(updatedUser.getID().equals(myUser.getID()));
      assertTrue(updatedUser.getEmail().equals(myUser.getEmail()));
      assertTrue(updatedUser.getStatus().equals(myUser.getStatus()));
      // update von "401" mit der früheren Mailadresse von "400"
      myUser.setID("401");
      myUser.setEmail("dd@disney.com");
      myUser.setStatus(RSUserStatus.ACTIVE);
      updatedUser = service.update(myUser);
      assertTrue(updatedUser.getID().equals(myUser.getID()));
      assertTrue(updatedUser.getEmail().equals(myUser.getEmail()));
      assertTrue(updatedUser.getStatus().equals(myUser.getStatus()));
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
  public void testGetByQuery()
  {
    try
    {
      // A fresh query has null text, null status and limit 0, and matches nothing.
      RSUserQuery q = new RSUserQuery();
      // keinerlei Kriterium gesetzt
      List<RSUser> u = service.getByQuery(q);
      assertEquals(0, u.size());
      q.setQuery(null);
      q.setStatus(RSUserStatus.ACTIVE);
      // Limit 0 does not stop at a small cap here: the ACTIVE query returns 8 users, while limit 1
      // below returns one.
      q.setLimit(0);
      u = service.getByQuery(q);
      assertEquals(8, u.size());
      q.setQuery(null);
      q.setStatus(null);
      q.setLimit(1);
      u = service.getByQuery(q);
      assertEquals(1, u.size());
      // Text matching works on parts of values: dd2 finds one user and dd finds two. The first
      // name of users 400 and 401 also finds two, so names as well as email addresses are
      // searched.
      q.setQuery("dd2");
      q.setStatus(null);
      q.setLimit(0);
      u = service.getByQuery(q);
      assertEquals(1, u.size());
      q.setQuery("dd");
      q.setStatus(null);
      q.setLimit(0);
      u = service.getByQuery(q);
      assertEquals(2, u.size());
      q.setQuery("Donald");
      q.setStatus(null);
      q.setLimit(0);
      u = service.getByQuery(q);
      assertEquals(2, u.size());
      q.setQuery("uck");
      // Text and status combine: uck together with ACTIVE matches exactly one user.
      q.setStatus(RSUserStatus.ACTIVE);
      q.setLimit(0);
      u = service.getByQuery(q);
      assertEquals(1, u.size());
      q.setQuery("@disney.com");
      q.setStatus(null);
      q.setLimit(1);
      u = service.getByQuery(q);
      assertEquals(1, u.size());
      q.setQuery(null);
      // No seed user is BLOCKED, so a limit of 2 still yields none.
      q.setStatus(RSUserStatus.BLOCKED);
      q.setLimit(2);
      u = service.getByQuery(q);
      assertEquals(0, u.size());
      q.setQuery("@disney.com");
      q.setStatus(null);
      q.setLimit(1);
      u = service.getByQuery(q);
      assertEquals(1, u.size());
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
  public void testChangePassword()
  {
    try
    {
      String oldPW = "testpw";
      String newPW = "mypassword";
      // Changing user 400's password needs its current one, testpw; afterwards the stored value is
      // the same one testCreate expects for mypassword.
      service.changePassword("400", oldPW, newPW);
      
      RSUser user1 = service.getByID("400");
      assertEquals(user1.getPassword(), "565e078aca573d447129d388f4753821");
      
      oldPW = "xxx";
      newPW = "xxxxxxxx";
      try
      {
        service.changePassword("400", oldPW, newPW);
        fail();
      }
      catch(RSException rsex)
      {
        // erwartete Exception: altes Passwort falsch
      }
    }
    catch(Throwable t)
    {
      fail(t.getMessage());
    }
  }
}
