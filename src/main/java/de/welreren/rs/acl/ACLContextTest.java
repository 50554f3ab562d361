/*
 * Checks the votes of an RSACLContext built with RSACLContextBuilder. setUp loads a Spring context
 * from the classpath, creates three users and builds a group "pf" with members ts and rv. It then
 * adds two rules: one grants read and update on /tx/ab* to me, ar and pf, and a later one denies
 * every action on /tx/abcd* to me and ar. The test asserts the vote for several path, user and
 * action combinations, and tearDown closes the Spring context.
 */
package de.welreren.rs.acl;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLContext;
import de.welreren.rs.acl.api.RSACLContextBuilder;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ACLContextTest 
	extends TestCase
{
	//##########################################################
	// Static section
	//##########################################################

	private static final String[] CONTEXT_FILES = {
		"de/welreren/rs/acl/spring/acl.xml",
	};
	
	//##########################################################
	// Member section
	//##########################################################

	private ClassPathXmlApplicationContext ctx;
	
	private RSACLContext aclContext;
	
	private RSACLUser me;
	
	private RSACLUser ts;
	
	private RSACLUser sv;

	/**
	 * Creates the spring context, the users and the acl context.
	 */
	@Override
	public void setUp() 
		throws Exception
	{
		ctx = new ClassPathXmlApplicationContext(CONTEXT_FILES);
		initUsers();
		initContext();
	}

	/**
	 * Closes the spring context.
	 */
	@Override
	public void tearDown() 
		throws Exception
	{
		if( ctx != null )
			ctx.close();
	}

	private void initUsers()
		throws Exception
	{
		me = new RSACLUser().id("me");
		ts = new RSACLUser().id("ts");
		sv = new RSACLUser().id("sv");
	}
	
	private void initContext()
		throws Exception
	{
		RSACLContextBuilder b = new RSACLContextBuilder();
		// The group must exist before the rule that names "pf", because user names are looked up
		// in the builder's groups when grant is called; otherwise "pf" would be a plain user
		// matching only the id "pf".
		b.createUserGroup(
			"pf", 
			"PF user group", 
			"ts", 
			"rv");

		b.open()
				.path("/tx/ab*")
				.grant("me","ar","pf")
				.rights("read","update")
			.close();
		
		// This rule is closed after the grant rule, so where both match, its vote is the one the
		// context returns.
		b.open()
				.path("/tx/abcd*")
				.deny("me", "ar")
				.rights("*")
			.close();
		
		aclContext = b.getContext();
	}

	public void test()
		throws Exception
	{
		try{
			RSACLPath path = new RSACLPath().path("/tx/abc");
			
			assertEquals(
				RSACLVote.GRANTED, 
				aclContext.vote(path, me, RSACLAction.READ));

			assertEquals(
				RSACLVote.GRANTED, 
				aclContext.vote(path, me, RSACLAction.UPDATE));

			// ts is not named in the rule; it matches through its membership in group pf.
			assertEquals(
				RSACLVote.GRANTED, 
				aclContext.vote(path, ts, RSACLAction.UPDATE));

			// create is not among the granted rights, so the only matching path rule abstains.
			assertEquals(
				RSACLVote.ABSTAINED, 
				aclContext.vote(path, me, RSACLAction.CREATE));
			
			// An action without an id reads as the empty string and matches neither "read" nor
			// "update".
			assertEquals(
					RSACLVote.ABSTAINED, 
					aclContext.vote(path, me, new RSACLAction()));

			assertEquals(
				RSACLVote.ABSTAINED, 
				aclContext.vote(path, sv, RSACLAction.READ));
			
			// A user without an id reads as the empty string and matches no rule entry.
			assertEquals(
				RSACLVote.ABSTAINED, 
				aclContext.vote(path, new RSACLUser(), RSACLAction.READ));
			
			path.setPath("/tx/a");
			// The whole path must match the pattern, and "/tx/a" lacks the "b" of "/tx/ab*", so no
			// rule applies.
			assertEquals(
				RSACLVote.ABSTAINED, 
				aclContext.vote(path, me, RSACLAction.READ));

			path.setPath("/tx/abcd");
			// "/tx/abcd" matches both patterns; the grant rule votes GRANTED, then the later deny
			// rule votes DENIED, which wins.
			assertEquals(
				RSACLVote.DENIED, 
				aclContext.vote(path, me, RSACLAction.READ));

			assertEquals(
				RSACLVote.DENIED, 
				aclContext.vote(path, me, RSACLAction.UPDATE));

			// ts is not among the deny rule's users (me, ar), so that rule abstains and the grant
			// from the first rule remains.
			assertEquals(
				RSACLVote.GRANTED, 
				aclContext.vote(path, ts, RSACLAction.UPDATE));

		}catch(Exception x){
			// Any exception is printed and turned into a plain test failure.
			x.printStackTrace();
			fail();
		}
	}
}
