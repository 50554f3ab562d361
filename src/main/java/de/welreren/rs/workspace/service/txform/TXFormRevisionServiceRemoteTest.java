/*
 * Integration test that builds a Spring context from the listed configs, seeds the database from
 * the dataset files and fetches the remote txform revision service bean. It checks that
 * getByTXForm returns the single active revision of form "20" with its form and storage item
 * attached, and an empty list for a form ID with no revisions.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionServiceRemote;

import java.util.ArrayList;
import java.util.List;

public class TXFormRevisionServiceRemoteTest extends AbstractDBTest
{
    
    /**
     * Spring configs loaded by the base test. They must include the workspace config that defines
     * the txformRevisionServiceRemote bean.
     */
    protected String[] springConfig = 
    {
            "de/welreren/rs/core/spring/core.dev.xml",
            "de/welreren/rs/protocol/spring/protocol.xml",
            "de/welreren/rs/job/spring/job.xml",
            "de/welreren/rs/storage/spring/storage.xml",
            "de/welreren/rs/auth/spring/auth.xml",
            "de/welreren/rs/workspace/spring/workspace.xml"
    };
    
    protected TXFormRevisionServiceRemote service;

    @Override
    protected String[] getSpringConfig()
    {
        return springConfig;
    }
    
    @Override
    protected List<String> getDBXmls()
    {
        List<String> xmls = new ArrayList<String>();
        xmls.add("../rs.core/etc/derby/dataset.core.xml");
        xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
        xmls.add("../rs.job/etc/derby/dataset.job.xml");
        xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
        xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
        xmls.add("etc/derby/dataset.workspace.xml");
        return xmls;
    }

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        // The bean is looked up by name, and the cast requires it to implement the remote
        // interface.
        service = (TXFormRevisionServiceRemote) ctx.getBean("txformRevisionServiceRemote");
    }

    @Override
    public void tearDown() throws Exception
    {
        service = null;
        super.tearDown();
    }

    public void testGetByTXForm()
    {
        try
        {
            RSEntityRemote<List<RSRevision<RSTXFormContent>>> entity = service.getByTXForm("20");
            List<RSRevision<RSTXFormContent>> revisions = entity.getObject();
            assertEquals(1, revisions.size());
            RSRevision<RSTXFormContent> loaded = revisions.get(0);
            assertEquals("200", loaded.getID());
            assertEquals("20", loaded.getDescriptor());
            // The form is expected in the entity under the revision's descriptor, as added by the
            // service.
            assertTrue(entity.contains(loaded.getDescriptor()));
            RSTXForm txform = (RSTXForm) entity.get(loaded.getDescriptor());
            assertEquals("FORM1", txform.getName());
            assertEquals(2, txform.getProperties().size());
            RSTXFormContent content = loaded.getContent();
            assertEquals("998", content.getDataLocator());
            // The data item is keyed by the content's data locator, and for this dataset it is a
            // StorageItem in bucket "A".
            StorageItem item = (StorageItem) entity.get(content.getDataLocator());
            assertEquals("A", item.getBucket());
            
            // A form ID with no revisions must yield an empty list rather than null.
            entity = service.getByTXForm("777");
            revisions = entity.getObject();
            assertEquals(0, revisions.size());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }
}
