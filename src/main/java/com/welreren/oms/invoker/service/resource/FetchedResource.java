/*
 * Result of a fetch: the locator, the source URL when known, the local file holding the content,
 * and a shared flag. ResourceFetcherImpl.release returns early for shared results and leaves their
 * file in place.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

public class FetchedResource implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String SHARED_RESOURCE = "resource.shared";

  private ResourceLocator locator;
  private URL             url;
  private File            file;
  private boolean         shared;

  public FetchedResource(ResourceLocator aLocator, URL aURL, File aFile, boolean aSharedResource) {
    locator = aLocator;
    url = aURL;
    file = aFile;
    shared = aSharedResource;
  }

  /**
   * Used by stream-handler fetches: there is no URL and the result is never shared, so release
   * removes the file.
   */
  public FetchedResource(ResourceLocator aLocator, File aFile) {
    this(aLocator, null, aFile, false);
  }

  public File getFile() {
    return file;
  }
  public ResourceLocator getLocator() {
    return locator;
  }
  public URL getUrl() {
    return url;
  }
  public boolean isShared() {
    return shared;
  }

  public String toString() {
    return "locator[" + locator.toString() + "] -> url[" + url + "] -> file[" + file.getAbsolutePath() + "] -> shared[" + shared + "]";
  }

}
