/*
 * Test harness for the job service. The base class is given two Spring configurations and two
 * dataset files, and setUp then takes the jobService bean from ctx. The test method is empty, so a
 * run exercises only setUp and tearDown.
 */
package de.welreren.rs.job;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.job.api.job.JobService;

import java.util.ArrayList;
import java.util.List;

public class JobServiceTest extends AbstractDBTest {

	protected String[]springConfig = new String[] {
		"de/welreren/rs/core/spring/core.dev.xml",
		"de/welreren/rs/job/spring/job.xml"
	};
	
	protected JobService service;
	
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		List<String> xmls = new ArrayList<String>();
		// Dataset paths are relative, and the first one climbs into a sibling rs.core directory,
		// so they resolve only from the expected working directory.
		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("etc/derby/dataset.job.xml");
		return xmls;
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		service = (JobService)ctx.getBean("jobService");
	}

	@Override
	public void tearDown() throws Exception {
		service = null;
		super.tearDown();
	}

	public void test() {
		
	}
	
}
