/*
 * Database-backed integration test for the logical supplement material service. It builds a Spring
 * context from six module configurations, loads one dataset per module and takes the service bean
 * from the context in setUp. testCreate checks that create assigns a fresh ID and copies the other
 * fields, rejects a second material with the same name in one workspace, and rejects an unknown
 * workspace. testGetByID reads a dataset row and expects null for an unknown ID.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSMaterialDimension;
import de.welreren.rs.workspace.api.RSMaterialWeight;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalSupplementMaterialServiceTest extends AbstractDBTest
{
  protected String[] springConfig =
                                  { "de/welreren/rs/core/spring/core.dev.xml", "de/welreren/rs/protocol/spring/protocol.xml",
      "de/welreren/rs/job/spring/job.xml", "de/welreren/rs/storage/spring/storage.xml", "de/welreren/rs/auth/spring/auth.xml",
      "de/welreren/rs/workspace/spring/workspace.xml", };

  protected LogicalSupplementMaterialService service;

  @Override
  protected String[] getSpringConfig()
  {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls()
  {
    // Five datasets are read through "../" paths and the workspace dataset through a local path.
    // The assertions below rely on their rows.
    List<String> xmls = new ArrayList<String>();

    xmls.add( "../rs.core/etc/derby/dataset.core.xml" );
    xmls.add( "../rs.protocol/etc/derby/dataset.protocol.xml" );
    xmls.add( "../rs.job/etc/derby/dataset.job.xml" );
    xmls.add( "../rs.storage/etc/derby/dataset.storage.xml" );
    xmls.add( "../rs.auth/etc/derby/dataset.auth.xml" );
    xmls.add( "etc/derby/dataset.workspace.xml" );

    return xmls;
  }

  public void setUp() throws Exception
  {
    super.setUp();

    // The cast works only while the bean named here implements LogicalSupplementMaterialService.
    this.service = (LogicalSupplementMaterialService)this.ctx.getBean( "logicalSupplementMaterialService" );
  }

  public void tearDown() throws Exception
  {
    this.service = null;

    super.tearDown();
  }

  public void testCreate()
  {
    try
    {
      RSLogicalSupplementMaterial material = new RSLogicalSupplementMaterial();
      RSLogicalSupplementMaterial created = null;

      material.setID( "xxx" ); // Create shall ignore this!
      material.setWorkspace( "1" );
      material.setName( "xxy" );
      material.setDescription( "desc" );
      Map<String, String> properties = new HashMap<String, String>();
      properties.put( "x", "y" );
      properties.put( "a", "b" );
      material.setProperties( properties );
      material.setPreviewLocator( "123" );

      RSMaterialDimension dim = new RSMaterialDimension();
      dim.setWidth( "1" );
      dim.setHeight( "1" );
      dim.setThickness( "0.1" );
      material.setDimension( dim );

      RSMaterialWeight weight = new RSMaterialWeight();
      weight.setValue( "1" );
      material.setWeight( weight );

      created = this.service.create( material );

      // The result must not keep the input ID "xxx", because create takes its ID from getNextID.
      assertFalse( material.getID().equals( created.getID() ) );
      assertEquals( material.getWorkspace(), created.getWorkspace() );
      assertEquals( material.getName(), created.getName() );
      assertEquals( material.getDescription(), created.getDescription() );
      // Only the number of properties is compared, here 2, not their keys or values.
      assertEquals( material.getProperties().size(), created.getProperties().size() );
      assertEquals( material.getPreviewLocator(), created.getPreviewLocator() );
      assertEquals( material.getDimension().getWidth(), created.getDimension().getWidth() );
      assertEquals( material.getDimension().getHeight(), created.getDimension().getHeight() );
      assertEquals( material.getDimension().getThickness(), created.getDimension().getThickness() );
      assertEquals( material.getWeight().getValue(), created.getWeight().getValue() );

      // must not be able to create 2 materials with same name
      try
      {
        // Same name "xxy" in workspace "1" must hit the duplicate check. fail() throws an
        // assertion error, not an RSException, so it escapes to the outer catch, which fails the
        // test.
        created = this.service.create( material );
        fail();
      }
      catch( RSException e )
      {}

      // created in non existing workspace is not ok
      material.setWorkspace( "3" );
      try
      {
        // Workspace "3" must not exist in the dataset, so validate rejects this before any name
        // check.
        created = this.service.create( material );
        fail();
      }
      catch( RSException e )
      {}

    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }

  public void testGetByID()
  {
    try
    {
      RSLogicalSupplementMaterial loaded = null;

      // ID "860" and the expected values below come from the loaded workspace dataset.
      loaded = service.getByID( "860" );

      assertEquals( "860", loaded.getID() );
      assertEquals( "1", loaded.getWorkspace() );
      assertEquals( "LOGICAL_SUPPLEMENT_MATERIAL1", loaded.getName() );
      assertEquals( "999", loaded.getPreviewLocator() );
      assertEquals( "LOGICAL SUPPLEMENT MATERIAL 1", loaded.getDescription() );
      assertEquals( 2, loaded.getProperties().size() );
      assertEquals( "1", loaded.getDimension().getWidth() );
      assertEquals( "1", loaded.getDimension().getHeight() );
      assertEquals( "0.1", loaded.getDimension().getThickness() );
      assertEquals( "1", loaded.getWeight().getValue() );

      loaded = service.getByID( "3" );

      // ID "3" must not be a logical supplement material in the dataset, so getByID returns null.
      assertEquals( null, loaded );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }
}
