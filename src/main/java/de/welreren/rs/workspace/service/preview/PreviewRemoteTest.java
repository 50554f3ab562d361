/*
 * Integration test that starts a Spring context from preview.remote.xml, fetches the remote
 * preview service bean, requests a schema-revision preview and polls it until generation ends.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewServiceRemote;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PreviewRemoteTest extends TestCase
{
    protected String[] springConfig = 
    {
        "de/welreren/rs/workspace/service/preview/preview.remote.xml"
    };
    
    protected ClassPathXmlApplicationContext ctx;

    protected SchemaRevisionPreviewServiceRemote service;
    
    @Override
    public void setUp() throws Exception
    {
        // A fresh context is built for every test method and closed again in tearDown.
        ctx = new ClassPathXmlApplicationContext(springConfig);
        service = (SchemaRevisionPreviewServiceRemote)
            ctx.getBean("schemaRevisionPreviewServiceRemote");
    }

    @Override
    public void tearDown() throws Exception
    {
        service = null;
        if (ctx != null)
        {
            ctx.close();
        }
        ctx = null;
    }
    
    public void testPreviewRemote()
    {
        try
        {
            RSEntityRemote<RSSchemaRevisionPreview> prevEntity =
                service.createSchemaRevisionPreview("300", "");
            RSSchemaRevisionPreview preview = prevEntity.getObject();
            // Polls every 200 ms with a new getByID call; the loop ends only when the status is no
            // longer GENERATING.
            while (preview.getStatus().equals(
                RSSchemaRevisionPreviewStatus.GENERATING))
            {
                Thread.sleep(200);
                RSEntityRemote<RSSchemaRevisionPreview> prevEntity2 =
                    service.getByID(preview.getID());
                preview = prevEntity2.getObject();
            }
            // The finished preview must be READY and must carry both preview data and a job ID.
            assertEquals(
                RSSchemaRevisionPreviewStatus.READY,
                preview.getStatus());
            assertFalse(preview.getPreviewData() == null);
            assertFalse(preview.getRsJob() == null);
        }
        catch(Throwable t)
        {
            // Any throwable, including assertion failures, is printed and turned into a test
            // failure with its message.
            t.printStackTrace();
            fail(t.getMessage());
        }
    }
}
