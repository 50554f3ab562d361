/*
 * Seeds the database from the command line: builds the Spring context, wraps its dataSource bean
 * in a DbUnit tester, reads the core XML data set and runs the tester's setup, closing the context
 * even on failure.
 */
package de.welreren.rs.core.test.dbunit;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.sql.DataSource;

import org.dbunit.DataSourceDatabaseTester;
import org.dbunit.dataset.xml.XmlDataSet;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * DBUnitTester provides a main method to perform the necessary DbUnit setup steps
 */
public class DBUnitTester {
  private static final String[] springConfig = new String[] {"de/welreren/rs/core/spring/ds.local.xml"};
  
  public static void main(String[] aArgs) throws Exception {
    ClassPathXmlApplicationContext ctx = null;
    try {
      ctx = new ClassPathXmlApplicationContext(springConfig);
      DataSource dataSource = (DataSource) ctx.getBean("dataSource");
      DataSourceDatabaseTester tester = new DataSourceDatabaseTester(dataSource);
      InputStreamReader reader = new InputStreamReader(new FileInputStream("etc/derby/dataset.core.xml"), "UTF-8");
      try {
        tester.setDataSet(new XmlDataSet(reader));
        // onSetup applies the tester's setup operation, by default a clean insert of every table
        // in the data set.
        tester.onSetup();
      } finally {
        reader.close();
      }
    } finally {
      if (ctx != null) {
        ctx.close();
      }
    }
  }
}
