/*
 * DbUnit test case whose only test, when run, lets the inherited setUp load the core XML data set
 * into a Spring-configured data source.
 */
package de.welreren.rs.core.test.dbunit;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.sql.DataSource;

import org.dbunit.DataSourceBasedDBTestCase;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.XmlDataSet;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * TestCase to initialize an empty database schema with expected static values
 */
public class DBUnitTest extends DataSourceBasedDBTestCase {

  private final String[] springConfig = new String[] {"de/welreren/rs/core/spring/ds.local.xml"};
 
  private DataSource dataSource;
  
  public DBUnitTest(String name) throws Exception {
    super(name);
    // Each test instance builds its own Spring context to fetch the dataSource bean.
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(springConfig);
    dataSource = (DataSource) ctx.getBean("dataSource");
  }
 
  @Override
  protected IDataSet getDataSet() throws Exception {
    // The path is relative to the working directory; closing the reader at once is fine because
    // XmlDataSet reads the whole stream when built.
    InputStreamReader reader = new InputStreamReader(new FileInputStream("etc/derby/dataset.core.xml"), "UTF-8");
    try {
      return new XmlDataSet(reader);
    } finally {
      reader.close();
    }
  }

  @Override
  protected DataSource getDataSource() {
    return dataSource;
  }
  
  public void test() {
  }
}
