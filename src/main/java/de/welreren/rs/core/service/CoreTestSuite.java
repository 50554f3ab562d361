/*
 * JUnit 3 suite whose suite() method groups the core tests, here only SystemServiceTest, under one
 * named suite.
 */
package de.welreren.rs.core.service;

import de.welreren.rs.core.service.system.SystemServiceTest;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * тестовые сьюты
 */
public class CoreTestSuite extends TestSuite {
	/**
	 * wrap all tests
	 */
	public static Test suite() {
		TestSuite s = new TestSuite("Core TestSuite");
		s.addTestSuite(SystemServiceTest.class);
		return s;
	}
}
