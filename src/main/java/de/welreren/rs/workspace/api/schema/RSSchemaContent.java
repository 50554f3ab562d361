package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSTestDataComparator;
import de.welreren.rs.workspace.api.ResourceContainer;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.RSExtensionContent;
import de.welreren.rs.workspace.api.extension.SupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.SupplementResourceContent;
import de.welreren.rs.workspace.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Content of a schema revision: transformation revision, library revisions, resources, extensions
 * and test data keyed by name. Test data passed in as a list is held in a transient field and
 * folded into the map on the next test data access.
 */
public class RSSchemaContent extends RSRevisionContent implements ResourceContainer {
  /**
   * The serial version uuid
   */
  public static final long serialVersionUID = 1L;

  /**
   * The production bundle key
   */
  public static String PRODUCTION_BUNDLE_KEY = "PRODUCTION-BUNDLE";

  private String txformRevision;
  private List<String> libraryRevisions;
  /**
   * Defaults to true. This class only stores the flag; addResource appends regardless of its
   * value.
   */
  private boolean resourceOverrideAllowed = true;
  private List<RSResource<? extends RSResourceContent>> resources;
  private List<RSExtension<? extends RSExtensionContent>> extensions;

  private Map<String, SchemaTestData> testData;

  /**
   * Get flag indicating if additions to resources override existing resources
   * 
   * @return true if override is allowed
   */
  public boolean isResourceOverrideAllowed() {
    return resourceOverrideAllowed;
  }

  /**
   * Set flag indicating if additions to resources override existing resources
   * 
   * @param aResourceOverrideAllowed flag
   */
  public void setResourceOverrideAllowed(boolean aResourceOverrideAllowed) {
    resourceOverrideAllowed = aResourceOverrideAllowed;
  }

  /**
   * Get the binary resources
   * 
   * @return the binary resources
   */
  public List<RSResource<BinaryResourceContent>> getBinaryResources() {
    // All filters run on getResources, so they see an empty list rather than null when no
    // resources were set.
    return ResourceUtil.filterBinaryResources(getResources());
  }

  /**
   * Get the supplement resources
   * 
   * @return the supplement resources
   */
  public List<RSResource<SupplementResourceContent>> getSupplementResources() {
    return ResourceUtil.filterSupplementResources(getResources());
  }

  /**
   * Get the physical supplement resources
   * 
   * @return the physical supplement resources
   */
  public List<RSResource<PhysicalSupplementResourceContent>> getPhysicalSupplementResources() {
    return ResourceUtil.filterPhysicalSupplementResources(getResources());
  }

  /**
   * Get the logical supplement resources
   * 
   * @return the logical supplement resources
   */
  public List<RSResource<LogicalSupplementResourceContent>> getLogicalSupplementResources() {
    return ResourceUtil.filterLogicalSupplementResources(getResources());
  }

  /**
   * Get the rich text resources
   * 
   * @return the rich text resources
   */
  public List<RSResource<RichTextResourceContent>> getRichTextResources() {
    return ResourceUtil.filterRichTextResources(getResources());
  }

  /**
   * Add a resource
   * 
   * @param aResource the resource
   * 
   * @return this
   */
  public RSSchemaContent addResource(RSResource<? extends RSResourceContent> aResource) {
    // Adds without checking names, so duplicates are possible. getResource then returns the
    // earlier one.
    getResources().add(aResource);
    return this;
  }

  /**
   * Get the resources:<br/>
   * 
   * @return the resources
   * 
   */
  @Override
  public List<RSResource<? extends RSResourceContent>> getResources() {
    if (resources == null) {
      resources = new ArrayList<RSResource<? extends RSResourceContent>>();
    }

    return resources;
  }

  /**
   * Set the resources
   * 
   * @param aResources to be set
   * 
   */
  @Override
  public void setResources(List<RSResource<? extends RSResourceContent>> aResources) {
    resources = aResources;
  }

  /**
   * Get a resource by name
   * 
   * @param aName name
   * @return the resource or null
   */
  @Override
  public RSResource<? extends RSResourceContent> getResource(String aName) {
    // Linear scan in list order; the first resource with an equal name wins. A null name never
    // matches through String.equals, so the result is then null.
    for (RSResource<? extends RSResourceContent> next : getResources()) {
      if (next.getName().equals(aName)) {
        return next;
      }
    }

    return null;
  }

  /**
   * Get extensions by the resource name
   * 
   * @param aResource resource name 
   * 
   * @return the matching extensions
   */
  public List<RSExtension<?>> getExtensionsByResource(String aResource) {
    List<RSExtension<?>> result = new ArrayList<RSExtension<?>>();
    // A null name yields an empty list, not all extensions.
    if (aResource == null) {
      return result;
    }

    for (RSExtension<? extends RSExtensionContent> next : getExtensions()) {
      // Only these three content types are matched; extensions with any other content are never
      // returned. The checks run in this order, so content that is a LayoutAreaExtensionContent is
      // never tested against the later branches.
      if (next.getContent() instanceof LayoutAreaExtensionContent) {
        LayoutAreaExtensionContent content = (LayoutAreaExtensionContent) next.getContent();
        if (aResource.equals(content.getResourceName())) {
          result.add(next);
        }
      } else if (next.getContent() instanceof SupplementExtensionContent) {
        SupplementExtensionContent content = (SupplementExtensionContent) next.getContent();
        // only the first referenced resource is compared
        Iterator<String> iterator = content.getResources().iterator();
        // An extension that references no resources is skipped.
        if (iterator.hasNext()) {
          String resource = iterator.next();
          if (aResource.equals(resource)) {
            result.add(next);
          }
        }
      } else if (next.getContent() instanceof WhitespaceExtensionContent) {
        WhitespaceExtensionContent content = (WhitespaceExtensionContent) next.getContent();
        // only the first referenced resource is compared
        Iterator<String> iterator = content.getResources().iterator();
        if (iterator.hasNext()) {
          String resource = iterator.next();
          if (aResource.equals(resource)) {
            result.add(next);
          }
        }
      }
    }

    return result;
  }

  /**
   * The cast rests only on the isInstance test of the content; the extension's type parameter is
   * not checked at runtime. Subclasses of aContentClass match as well.
   */
  @SuppressWarnings("unchecked")
  private <T extends RSExtensionContent> List<RSExtension<T>> getExtensionByContent(Class<T> aContentClass) {
    List<RSExtension<T>> result = new ArrayList<RSExtension<T>>();

    for (RSExtension<? extends RSExtensionContent> next : getExtensions()) {
      if (aContentClass.isInstance(next.getContent())) {
        result.add((RSExtension<T>) next);
      }
    }

    return result;
  }

  /**
   * Get the supplement extensions
   * 
   * @return the supplement extensions
   */
  public List<RSExtension<SupplementExtensionContent>> getSupplementExtensions() {
    // Because matching uses isInstance, subtypes of SupplementExtensionContent are included too.
    return getExtensionByContent(SupplementExtensionContent.class);
  }

  /**
   * Get the physical supplement extensions
   * 
   * @return the physical supplement extensions
   */
  public List<RSExtension<PhysicalSupplementExtensionContent>> getPhysicalSupplementExtensions() {
    return getExtensionByContent(PhysicalSupplementExtensionContent.class);
  }

  /**
   * Get the logical supplement extensions
   * 
   * @return the logical supplement extensions
   */
  public List<RSExtension<LogicalSupplementExtensionContent>> getLogicalSupplementExtensions() {
    return getExtensionByContent(LogicalSupplementExtensionContent.class);
  }

  /**
   * Get the whitespace extensions
   * 
   * @return the whitespace extensions
   */
  public List<RSExtension<WhitespaceExtensionContent>> getWhitespaceExtensions() {
    return getExtensionByContent(WhitespaceExtensionContent.class);
  }

  /**
   * Get the layout area extensions
   * 
   * @return the layout area extensions
   */
  public List<RSExtension<LayoutAreaExtensionContent>> getLayoutAreaExtensions() {
    return getExtensionByContent(LayoutAreaExtensionContent.class);
  }

  /**
   * Get the extensions
   * 
   * @return the extensions
   */
  public List<RSExtension<? extends RSExtensionContent>> getExtensions() {
    if (extensions == null) {
      extensions = new ArrayList<RSExtension<? extends RSExtensionContent>>();
    }

    return extensions;
  }

  /**
   * Set the extensions
   * 
   * @param aExtensions to be set
   */
  public void setExtensions(List<RSExtension<? extends RSExtensionContent>> aExtensions) {
    extensions = aExtensions;
  }

  /**
   * Add an extension
   * 
   * @param aExtension the extension
   * 
   * @return this
   */
  public RSSchemaContent addExtension(RSExtension<? extends RSExtensionContent> aExtension) {
    getExtensions().add(aExtension);
    return this;
  }

  /**
   * Set transformation revision
   * 
   * @param aTxformRevision to be set
   * 
   * @return this
   */
  public RSSchemaContent txformRevision(String aTxformRevision) {
    setTxformRevision(aTxformRevision);
    return this;
  }

  /**
   * Get transformation revision
   * 
   * @return transformation revision
   */
  public String getTxformRevision() {
    return txformRevision;
  }

  /**
   * Set transformation revision
   * 
   * @param aTxformRevision to be set
   */
  public void setTxformRevision(String aTxformRevision) {
    txformRevision = aTxformRevision;
  }

  /**
   * Add library revision
   * 
   * @param aLibraryRevision to be set
   * 
   * @return this
   */
  public RSSchemaContent addLibraryRevision(String aLibraryRevision) {
    getLibraryRevisions().add(aLibraryRevision);
    return this;
  }

  /**
   * Get library revisions
   * 
   * @return the library revisions
   */
  public List<String> getLibraryRevisions() {
    if (libraryRevisions == null) {
      libraryRevisions = new ArrayList<String>();
    }

    return libraryRevisions;
  }

  /**
   * Set library revisions
   * 
   * @param aLibraryRevisions to be set
   */
  public void setLibraryRevisions(List<String> aLibraryRevisions) {
    libraryRevisions = aLibraryRevisions;
  }

  /**
   * Get the schema test data matching the given name
   * 
   * @param aTestDataName name
   * 
   * @return the schema test data or null
   * @throws RSException if lookup fails 
   */
  public SchemaTestData getTestData(String aTestDataName) throws RSException {
    // Goes through getTestDataMap, which first migrates any pending list. A duplicate name in that
    // list makes this throw RSException.
    return getTestDataMap().get(aTestDataName);
  }

  /**
   * Ensure that test data collected in the list is stored in the test data map
   *
   * @throws RSException if migration fails 
   */
  private void migrateTestDataListToMap() throws RSException {
    // Replaces the whole map with the pending list, dropping any entries added before. A null
    // entry throws IllegalArgumentException and a repeated name throws RSException. Either way
    // testData and the pending list stay unchanged, so the next access fails again. Example: names
    // [a, b, a] fail on the third entry.
    if (testDataAsList != null) {
      Map<String, SchemaTestData> map = new HashMap<String, SchemaTestData>();
      for (SchemaTestData next : testDataAsList) {
        if (next == null) {
          throw new IllegalArgumentException("illegal null-testdata");
        }

        if (map.get(next.getName()) != null) {
          throw new RSException("double testdata[{{testdata}}]").code("rs.schema-revision.testdata.double-name").add("testdata",
              next.getName());
        }
        map.put(next.getName(), next);
      }
      // Clearing the list after assigning the map makes the migration run once per setTestData
      // call.
      testData = map;
      testDataAsList = null;
    }
  }

  /**
   * Get the schema test data
   * 
   * @return the schema test data
   * @throws RSException if retrieval fails
   * 
   */
  public List<SchemaTestData> getTestData() throws RSException {
    migrateTestDataListToMap();

    // The map is a HashMap with arbitrary iteration order, so the copy is sorted for a repeatable
    // result. Changing the returned list does not affect this content.
    List<SchemaTestData> list = new ArrayList<SchemaTestData>(getTestDataMap().values());
    Collections.sort(list, new RSTestDataComparator());
    return list;
  }

  /**
   * Transient, so only testData is serialized. Entries set through setTestData must be migrated by
   * a test data read or addTestData before serialization to be kept.
   */
  private transient List<SchemaTestData> testDataAsList;

  /**
   * Set the schema test data
   * 
   * @param aTestData the schema test data
   */
  public void setTestData(List<SchemaTestData> aTestData) {
    // No validation here. Null entries and duplicate names are only reported on the next test data
    // access. The list is kept by reference until then.
    testDataAsList = aTestData;
  }

  /**
   * Add a schema test data object
   * 
   * @param aTestData the schema test data
   * 
   * @return this
   * @throws RSException if testdata name already exists
   */
  public RSSchemaContent addTestData(SchemaTestData aTestData) throws RSException {
    // Null entries are rejected, and a name already present throws RSException instead of
    // replacing the existing entry.
    if (aTestData == null) {
      throw new IllegalArgumentException("illegal null-testdata");
    }

    // getTestDataMap migrates first, so the duplicate check also covers entries from a pending
    // setTestData list.
    if (getTestDataMap().get(aTestData.getName()) != null) {
      throw new RSException("double testdata[{{testdata}}]").code("rs.schema-revision.testdata.double-name").add("testdata",
          aTestData.getName());
    }

    getTestDataMap().put(aTestData.getName(), aTestData);
    return this;
  }

  /**
   * Always migrates the pending list first and never returns null.
   */
  private Map<String, SchemaTestData> getTestDataMap() throws RSException {
    migrateTestDataListToMap();
    if (testData == null) {
      testData = new HashMap<String, SchemaTestData>();
    }

    return testData;
  }

  /**
   * patch content with properly typed list<br/>
   * <li/>library revisions<br/>
   * <li/>resources<br/>
   * <li/>extensions<br/>
   * 
   * @param aContent rs-schema-revision-content
   * 
   * @return the aContent with properly typed lists
   */
  public static RSSchemaContent migrateLists(RSSchemaContent aContent) {
    // Each list whose runtime class is an ArrayList or a subclass is replaced by a plain
    // java.util.ArrayList copy; other List types are kept as they are. The copy is shallow, so
    // elements are shared. The getters create empty lists for null fields, so all three fields are
    // non-null afterwards. Test data is not touched.
    if (aContent.getLibraryRevisions() instanceof java.util.ArrayList<?>) {
      aContent.setLibraryRevisions(new java.util.ArrayList<String>(aContent.getLibraryRevisions()));
    }

    if (aContent.getResources() instanceof java.util.ArrayList<?>) {
      aContent.setResources(new java.util.ArrayList<RSResource<? extends RSResourceContent>>(aContent.getResources()));
    }

    if (aContent.getExtensions() instanceof java.util.ArrayList<?>) {
      aContent.setExtensions(new java.util.ArrayList<RSExtension<? extends RSExtensionContent>>(aContent.getExtensions()));
    }

    return aContent;
  }
}
