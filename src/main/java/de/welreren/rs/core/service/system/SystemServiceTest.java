/*
 * DBUnit test that takes its data source from one Spring context and the SystemService from
 * another, with the database filled from an XML dataset before each test. It checks that IDs stay
 * unique in single-threaded and concurrent use, and that lock and unlock can be repeated in turn.
 */
package de.welreren.rs.core.service.system;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.system.SystemService;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.dbunit.DataSourceBasedDBTestCase;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.XmlDataSet;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SystemServiceTest extends DataSourceBasedDBTestCase {

    private final String[] dataSourceSpringConfig = {"de/welreren/rs/core/spring/ds.local.xml"};
    private final String[] springConfig = {"de/welreren/rs/core/spring/core.dev.xml"};
    private DataSource dataSource;
    private ClassPathXmlApplicationContext dsCtx;
    private ClassPathXmlApplicationContext ctx;
    private SystemService service;

    @Override
    protected IDataSet getDataSet() throws Exception {
        // The path is relative to the working directory, not the classpath.
        FileInputStream in = new FileInputStream("etc/derby/dataset.core.xml");
        try {
            return new XmlDataSet(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected DataSource getDataSource() {
        return dataSource;
    }

    public SystemServiceTest(String name) throws Exception {
        super(name);
    }

    @Override
    public void setUp() throws Exception {
        this.dsCtx = new ClassPathXmlApplicationContext(dataSourceSpringConfig);
        this.dataSource = (DataSource) this.dsCtx.getBean("dataSource");
        // dataSource has to be set before super.setUp, because DBUnit's setUp loads the dataset
        // through getDataSource.
        super.setUp();
        this.ctx = new ClassPathXmlApplicationContext(springConfig);
        this.service = (SystemService)this.ctx.getBean("systemService");
    }

    @Override
    public void tearDown() throws Exception {
        if (this.dsCtx != null) {
            try {
                this.dsCtx.close();
            } catch (Throwable t) {

            }
        }
        if (this.ctx != null) {
            try {
                this.ctx.close();
            } catch (Throwable t) {

            }
        }
        super.tearDown();
    }

    public void testConcurrent() throws Exception {

        // 50 threads times 10000 IDs gives 500000 IDs that must all differ.
        final int threadCount = 50;
        final Set<String> result = Collections.synchronizedSet(new HashSet<String>());
        final int n = 10000;

        Thread[] threads = new Thread[threadCount];
        for (int i=0;i<threadCount;i++) {
            final int x= i;
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("thread["+x+"] started");
                        for (int i=0;i<n;i++) {
                            // The result set is synchronized because all threads add to it at
                            // once.
                            result.add(service.getNextID());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // A failing thread adds fewer IDs, so the size check at the end also
                        // fails.
                        fail();
                    } finally {
                        System.out.println("thread["+x+"] stopped");
                    }
                }

            });
            threads[i].start();
        }

        for (int i=0;i<threadCount;i++) {
            threads[i].join();
        }

        System.out.println("all threads stopped");

        System.out.println(result.size()+" vs "+(threadCount*n));

        // The set drops duplicates, so a size equal to the number of calls shows every ID was
        // unique.
        assertTrue(result.size() ==  threadCount*n);

    }

    public void testGetNextID() throws Exception {

        Set<String> result = new HashSet<String>();
        // 100000 calls cross block boundaries whenever the configured interval is smaller.
        int n = 100000;
        for (int i=0;i<n;i++) {
            result.add(service.getNextID());
        }

        assertTrue(result.size() ==  n);

    }

    public void testLocking() throws Exception {

        // Each cycle must clear the token, or the next lockSystem would find the system still
        // locked and throw.
        for (int i=0; i<2000; i++) {
            RSProperties token = this.service.lockSystem();
            this.service.unlockSystem((String)token.get("token"));
        }

    }


}
