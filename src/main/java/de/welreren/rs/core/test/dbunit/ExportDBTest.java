/*
 * Dumps every table visible through the Spring dataSource bean into dataset.xml in the working
 * directory, in the same XML format the seeding code reads. main must set the shared static
 * DATASOURCE before exportDB runs, and it closes the context afterwards.
 */
package de.welreren.rs.core.test.dbunit;

import java.io.FileOutputStream;
import java.sql.Connection;

import javax.sql.DataSource;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.XmlDataSetWriter;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class ExportDBTest {
  private static final String[] SPRING_CONFIG = new String[] { "de/welreren/rs/core/spring/ds.local.xml" };
  private static DataSource DATASOURCE;

  public static void main(String[] args) throws Exception {
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);
    try {
      DATASOURCE = (DataSource) ctx.getBean("dataSource");
      exportDB();
    } finally {
      ctx.close();
    }
  }

  public static void exportDB() throws Exception {
    // DataSourceUtils joins a Spring-bound connection if one exists, and releaseConnection below
    // returns or closes it to match.
    Connection con = DataSourceUtils.getConnection(DATASOURCE);
    try {
      IDatabaseConnection dbUnitCon = new DatabaseConnection(con);
      IDataSet fullDataSet = dbUnitCon.createDataSet();
      // Any existing dataset.xml is overwritten.
      FileOutputStream out = new FileOutputStream("dataset.xml");
      try {
        XmlDataSetWriter dataSetWriter = new XmlDataSetWriter(out, "UTF-8");
        dataSetWriter.write(fullDataSet);
      } finally {
        out.close();
      }
    } finally {
      DataSourceUtils.releaseConnection(con, DATASOURCE);
    }
  }
}
