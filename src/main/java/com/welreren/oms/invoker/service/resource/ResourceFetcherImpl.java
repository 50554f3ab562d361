/*
 * Copies one resource into a work directory, retrying failed attempts, and later deletes what it
 * copied. fetch asks the consumer service for the resource's properties and takes one of two
 * paths. For ResourceInputStreamHandler properties it reads the handler's stream. Otherwise it
 * uses a local file in place, or downloads the URL by plain GET or by HTTP POST. Copies go to a
 * temp file "resource*.eoms"; when a file-name hint is given, the file moves into a sub-directory
 * named after it, a layout that release undoes.
 */
package com.welreren.oms.invoker.service.resource;

import de.welreren.rs.core.util.Files;
import com.welreren.oms.util.Streams;
import com.welreren.oms.util.Threads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceFetcherImpl implements ResourceFetcher {

  private static Log                  log = LogFactory.getLog("eoms.invoker.resource-fetcher");
  private ResourceConsumerService     consumerService;
  private ResourceLocator             resource;
  private File                        workDir;
  private HttpClient                  httpClient;

  public void setConsumerService(ResourceConsumerService aConsumerService) {
    consumerService = aConsumerService;
  }

  public void setWorkDir(File aWorkDir) {
    workDir = aWorkDir;
  }

  public void setResource(ResourceLocator aResource) {
    resource = aResource;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  /**
   * Rejects any name that resolves outside aDir, comparing canonical paths. The trailing separator
   * keeps a sibling such as "/w/r12" from passing as inside "/w/r1". Names like "../x" or "." also
   * fail, because their canonical path lacks the "/w/r1/" prefix.
   */
  private static File resolveInDir(File aDir, String aName) throws IOException {
    File target = new File(aDir, aName);
    String dirPath = aDir.getCanonicalPath() + File.separator;
    if (!target.getCanonicalPath().startsWith(dirPath))
      throw new IOException("result-file[" + aName + "] is not inside the sub-work-dir[" + aDir.getAbsolutePath() + "]");
    return target;
  }

  private FetchedResource fetchLegacy(ResourceProperties aProperties) throws Exception {
    String fileNameHint = aProperties.getProperty("file-name");

    // "url" must hold a URL object. A file: URL that points at an existing file is used directly
    // and stays shared, with nothing copied.
    URL url = (URL) aProperties.get("url");
    File resultFile = null;
    // Turns false only after a complete download, so the finally block also uses it to spot an
    // incomplete temp file.
    boolean sharedResource = true;
    try {
      resultFile = new File(url.toURI());
    } catch (Throwable e) {
      // проигнорируем и попробуем скачать файл
    }
    if ((resultFile == null) || (!resultFile.exists())) {
      InputStream in = null;
      OutputStream out = null;
      PostMethod fileDownloadPost = null;
      File tempFile = null;
      try {
        if (!workDir.exists()) {
          workDir.mkdirs();
          if (!workDir.exists())
            throw new IOException("work-dir does not exist and can not be created: " + workDir.getAbsolutePath());
        }
        // A hint naming a file that already exists directly in the work directory fails the
        // attempt with IOException, which fetch retries.
        if (fileNameHint != null) {
          if (new File(workDir, fileNameHint).exists()) {
            throw new IOException("can't fetch resource to the resource-result[" + fileNameHint + "] in the work-dir[" + workDir.getAbsolutePath() + "] -> file already exists");
          }
        }
        try {
          resultFile = tempFile = File.createTempFile("resource", ".eoms", workDir);
        } catch (Exception e) {
          throw new RuntimeException("can't create temp-file for the resource-result", e);
        }
        out = new FileOutputStream(resultFile);
        Object httpPost = aProperties.get("http-post");
        // "http-post" must be a Boolean. When it is true, the URL is POSTed through the shared
        // HttpClient with "post-properties" (a HashMap of strings) as form parameters, and any
        // status of 400 or above fails.
        if ((httpPost != null) && ((Boolean) httpPost))  {
          fileDownloadPost = new PostMethod(url.toString());
          Object postProperties = aProperties.get("post-properties");
          if (postProperties != null) {
            for (Map.Entry<String, String> entry : ((HashMap<String, String>) postProperties).entrySet())
              fileDownloadPost.addParameter(entry.getKey(), entry.getValue());
          }
          int status = httpClient.executeMethod(fileDownloadPost);
          if (status >= 400)
            throw new IOException("download failed from url[" + url.toString() + "], response=(" + status + ") : " + fileDownloadPost.getStatusText());
          in = fileDownloadPost.getResponseBodyAsStream();
        } else {
          in = url.openStream();
        }
        Streams.copyStream(in, out);
        sharedResource = false;
      } finally {
        Streams.closeSilently(in);
        Streams.closeSilently(out);
        // Deletes the temp file when the copy did not finish; the POST connection is released on
        // every path.
        if (sharedResource && (tempFile != null))
          tempFile.delete();

        if (fileDownloadPost != null) {
          try { fileDownloadPost.releaseConnection(); } catch (Throwable t) { }
        }
      }
    }
    // Only downloaded files are moved. For example, temp "resource123.eoms" with hint "report.pdf"
    // becomes "resource123/report.pdf" in the work directory, so results of separate fetches with
    // the same name stay apart.
    if ((!sharedResource) && (fileNameHint != null) && (!resultFile.getName().equalsIgnoreCase(fileNameHint))) {
      // ренеймим созданный файл
      File resultFileSubDir = new File(workDir, resultFile.getName().replaceAll("\\.eoms", ""));
      try {
        resultFileSubDir.mkdirs();
        if (!resultFileSubDir.exists())
          throw new IOException("can't create sub-work-dir for the fetched-file[" + resultFile.getName() + "] in the work-dir[" + workDir.getAbsolutePath() + "]");
        File resultFileWithFixedName = resolveInDir(resultFileSubDir, fileNameHint);
        if (!resultFile.renameTo(resultFileWithFixedName))
          throw new IOException("can't rename fetched-file[" + resultFile.getName() + "] to the result-file[" + fileNameHint + "] in the sub-work-dir[" + workDir.getAbsolutePath() + "] -> move error");
        resultFile = resultFileWithFixedName;
      } catch (Throwable t) {
        Files.delete(resultFileSubDir);
        throw t;
      }
    }
    return new FetchedResource(resource, url, resultFile, sharedResource);
  }

  /**
   * Same layout as the URL path, but the content comes from the handler. The handler's close runs
   * whether or not the copy succeeded, and the result is never shared.
   */
  private FetchedResource fetchWithInputStreamHandler(ResourceInputStreamHandler aHandler) throws Exception {
    InputStream in = null;
    OutputStream out = null;
    File resultFile = null;
    String fileName;
    boolean copied = false;
    try {
      fileName = aHandler.getFileName();
      if (!workDir.exists()) {
        workDir.mkdirs();
        if (!workDir.exists())
          throw new IOException("work-dir does not exist and can not be created: " + workDir.getAbsolutePath());
      }
      if (fileName != null) {
        if (new File(workDir, fileName).exists()) {
          throw new IOException("can't fetch resource to the resource-result[" + fileName + "] in the work-dir[" + workDir.getAbsolutePath() + "] -> file already exists");
        }
      }
      try {
        resultFile = File.createTempFile("resource", ".eoms", workDir);
      } catch (Exception e) {
        throw new RuntimeException("can't create temp-file for the resource-result", e);
      }
      in = aHandler.open();
      out = new FileOutputStream(resultFile);
      Streams.copyStream(in, out);
      copied = true;
    } finally {
      Streams.closeSilently(in);
      Streams.closeSilently(out);
      // copied is set only after the full copy, so a partial temp file is removed.
      if (!copied && (resultFile != null))
        resultFile.delete();
      aHandler.close();
    }
    if ((fileName != null) && (!resultFile.getName().equalsIgnoreCase(fileName))) {
      // ренеймим созданный файл
      File resultFileSubDir = new File(workDir, resultFile.getName().replaceAll("\\.eoms", ""));
      try {
        resultFileSubDir.mkdirs();
        if (!resultFileSubDir.exists())
          throw new IOException("can't create sub-work-dir for the fetched-file[" + resultFile.getName() + "] in the work-dir[" + workDir.getAbsolutePath() + "]");
        File resultFileWithFixedName = resolveInDir(resultFileSubDir, fileName);
        if (!resultFile.renameTo(resultFileWithFixedName))
          throw new IOException("can't rename fetched-file[" + resultFile.getName() + "] to the result-file[" + fileName + "] in the sub-work-dir[" + workDir.getAbsolutePath() + "] -> move error");
        resultFile = resultFileWithFixedName;
      } catch (Throwable t) {
        Files.delete(resultFileSubDir);
        throw t;
      }
    }
    return new FetchedResource(resource, resultFile);
  }

  /**
   * The properties are read once, before the loop. Only IOException is retried; any other
   * Throwable is wrapped and ends fetch at once. Threads.sleepSilently runs after every failed
   * attempt, the last included. So aRetries 3 with interval 1000 means up to three attempts and
   * three waits, then the final IOException. With aRetries 0 or less, fetch throws without any
   * attempt.
   */
  public FetchedResource fetch(int aRetries, int aRetryInterval) throws IOException {
    try {
      ResourceProperties resourceProperties = consumerService.getResourceProperties(resource);
      for (int i = 0; i < aRetries; i++) {
        try {
          return (resourceProperties instanceof ResourceInputStreamHandler) ? fetchWithInputStreamHandler((ResourceInputStreamHandler)resourceProperties) : fetchLegacy(resourceProperties);
        } catch (IOException e) {
          if (i < aRetries - 1)
            log.info("fetching resource failed: error[" + e.getMessage() + "], attempt[" + (i + 1) + "], max attempts[" + aRetries + "], sleeping for " + aRetryInterval + "ms before next attempt");
          else
            log.info("fetching retries failed: error[" + e.getMessage() + "], max attempts[" + aRetries + "]"); 
        } catch (Throwable t) {
          throw new IOException("can not fetch resource[" + resource + "]", t);
        }
        Threads.sleepSilently(aRetryInterval);
      }
      throw new IOException("can not fetch resource[" + resource + "], out of " + aRetries + " attempts");
    } catch (ResourceConsumerServiceException e) {
      throw new IOException("can not fetch resource[" + resource + "]", e);
    }
  }

  /**
   * Shared results are left alone, and a missing file is a no-op. A file directly in the work
   * directory is deleted by itself. For a file in a per-fetch sub-directory, the whole
   * sub-directory is deleted. Anything else throws IOException. File.equals compares pathnames,
   * which match because result files are built from workDir.
   */
  public void release(FetchedResource aResource) throws IOException {
    if (aResource == null)
      throw new IllegalArgumentException("resource can not be NULL");
    if (aResource.isShared())
      return;
    File file = aResource.getFile();
    if (file.exists()) {
      if (file.getParentFile().equals(workDir))
        Files.delete(file);
      else if (file.getParentFile().getParentFile().equals(workDir))
        Files.delete(file.getParentFile());
      else 
        throw new IOException("resource-file '" + file.getAbsolutePath() + "' not in my work-dir: " + workDir.getAbsolutePath());
    }
  }

}
