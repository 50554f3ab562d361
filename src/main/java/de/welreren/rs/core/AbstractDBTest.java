package de.welreren.rs.core;

import de.welreren.rs.core.dev.SystemPropertiesHelper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.dbunit.DataSourceBasedDBTestCase;
import org.dbunit.dataset.CompositeDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.XmlDataSet;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Basis-Klasse für alle _Integrations_-Tests, welche direkt auf eine DB zugreifen. <br>
 * Playback (@see getDataSet()) der Testdatenbestände wird über xmls definiert:<br>
 * <ul>
 * <li/><code>getDBXml()</code> : ein xml-file, welches als <code>XmlDataSet</code> gelesen wird<br>
 * <li/><code>getDBXmls()</code> : eine Liste von xml-files, welche als <code>XmlDataSet</code> gelesen und zu einem <i>CompositeDataSet</i> zusammengefasst werden,
 *	mit dem dann zuletzt die playback-methode des <code>DataSourceBasedDBTestCase</code> gestartet wird.
 * </ul>
 *
 */
public abstract class AbstractDBTest extends DataSourceBasedDBTestCase {
	/**
	 * The DataSource comes from its own context so that playback can use it before the test's own
	 * Spring context exists.
	 */
	private final String[] dataSourceSpringConfig = new String[] {
		"de/welreren/rs/core/spring/ds.local.xml"
	};
	private DataSource dataSource;
	private ClassPathXmlApplicationContext dsCtx;
	protected ClassPathXmlApplicationContext ctx;
	private SystemPropertiesHelper helper = new SystemPropertiesHelper();
	
	/**
	 * spring-konfiguration 
	 */
	protected abstract String[] getSpringConfig();

	/**
	 * xml-file für playback der Testdaten
	 */
	protected String getDBXml() {return null;}
	
	/**
	 * xml-files für playback der Testdaten
	 */
	protected List<String> getDBXmls() {return new ArrayList<String>();}
	
	@Override
	protected IDataSet getDataSet() throws Exception {
		// getDBXml takes precedence, and getDBXmls is then ignored. An empty list gives an empty
		// CompositeDataSet.
		if(getDBXml() != null) return readXmlDataSet(getDBXml());
		List<XmlDataSet> dataSets = new ArrayList<XmlDataSet>();
		for(String next : getDBXmls()) {
			dataSets.add(readXmlDataSet(next));
		}
		return new CompositeDataSet(dataSets.toArray(new XmlDataSet[]{}));
	}
	
	private XmlDataSet readXmlDataSet(String file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return new XmlDataSet(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * spring-dataSource aus ds.local
	 */
	protected DataSource getDataSource() {
		return dataSource;
	}
	
	/**
	 * Order matters: the helper starts first, the dataSource must be set before super.setUp()
	 * plays back the data set, and the test context is only built afterwards.
	 */
	public void setUp() throws Exception {
		try {
			helper.start();
			dsCtx = new ClassPathXmlApplicationContext(dataSourceSpringConfig);
			dataSource = (DataSource) dsCtx.getBean("dataSource");
			super.setUp();
			ctx = new ClassPathXmlApplicationContext(getSpringConfig());
		} catch(Exception e) {
			try{tearDown();}catch(Throwable t){}
			throw e;
		}
	}
	
	@Override
	public void tearDown() throws Exception {
		// Close errors are swallowed so the remaining cleanup and super.tearDown() still run.
		if(dsCtx != null) try{dsCtx.close();}catch(Throwable t){}
		dsCtx = null;
		if(ctx != null) try{ctx.close();}catch(Throwable t){}
		dataSource = null;
		ctx = null;
		helper.stop();
		helper = null;
		super.tearDown();
	}
}
