/*
 * Plain stand-ins for the HTTP spooler and the EOMS storage server (hosts this machine lacks): they
 * keep what they receive in a folder and serve it back. Settings: storage-standin.properties.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.security.SecureSignatureService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.welreren.rs.core.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

/**
 * The HTTP spooler ({@code /oms/eoms/upload-job-data}, {@code …-by-parts}, {@code download-job-data},
 * every request signed as SecureSignatureService signs it: a signature covers the parameters before
 * it) and the EOMS storage server ({@code /rest/v1/storage}).
 */
public class StorageStandIn {
  private final Properties settings;
  private final File home;
  private final SecureSignatureService signatures = new SecureSignatureService();
  private HttpServer spooler;
  private HttpServer storage;
  /** Upload id or transfer token: the spooled file, its folder and name. */
  private final Map<String, String[]> pending = new HashMap<String, String[]>();
  private boolean failNextPart;

  public StorageStandIn(Properties aSettings) {
    settings = aSettings;
    home = new File(settings.getProperty("storage.standin.home"));
    signatures.setSecret(settings.getProperty("storage.standin.spooler.secret"));
  }

  public static Properties loadSettings() throws IOException {
    Properties settings = new Properties();
    InputStream in = StorageStandIn.class.getResourceAsStream("/storage-standin.properties");
    try {
      settings.load(in);
    } finally {
      in.close();
    }
    for (String key : settings.stringPropertyNames()) {
      settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
    }
    return settings;
  }

  public static void main(String[] aArguments) throws Exception {
    StorageStandIn standIn = new StorageStandIn(loadSettings());
    standIn.start();
    System.out.println("HTTP spooler on port " + standIn.getSpoolerPort() + ", EOMS storage on port " + standIn.getStoragePort());
  }

  public void start() throws IOException {
    String host = settings.getProperty("storage.standin.host");
    spooler = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("storage.standin.spooler.port"))), 0);
    spooler.createContext("/oms/eoms/", new Handler() {
      void handle(HttpExchange aExchange, Map<String, String> aQuery) throws Exception {
        spool(aExchange, aQuery);
      }
    });
    spooler.start();
    storage = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("storage.standin.eoms.port"))), 0);
    storage.createContext("/rest/v1/storage", new Handler() {
      void handle(HttpExchange aExchange, Map<String, String> aQuery) throws Exception {
        store(aExchange);
      }
    });
    storage.start();
  }

  public void stop() {
    spooler.stop(0);
    storage.stop(0);
  }

  public int getSpoolerPort() {
    return spooler.getAddress().getPort();
  }

  public int getStoragePort() {
    return storage.getAddress().getPort();
  }

  /** The next uploaded part is answered with a wrong md5 once, so that the client sends it again. */
  public synchronized void failNextPart() {
    failNextPart = true;
  }

  /** The folder of the spooled files of an info job and a spool job. */
  public File getSpoolFolder(String aInfoJob, String aSpoolJob) {
    return new File(home, "spooler/" + aInfoJob + "/" + aSpoolJob);
  }

  private abstract static class Handler implements HttpHandler {
    abstract void handle(HttpExchange aExchange, Map<String, String> aQuery) throws Exception;

    public void handle(HttpExchange aExchange) throws IOException {
      try {
        handle(aExchange, parse(aExchange.getRequestURI().getRawQuery()));
      } catch (SecurityException e) {
        answer(aExchange, 403, e.getMessage().getBytes("UTF-8"));
      } catch (Exception e) {
        answer(aExchange, 400, String.valueOf(e.getMessage()).getBytes("UTF-8"));
      } finally {
        aExchange.close();
      }
    }
  }

  static Map<String, String> parse(String aQuery) throws IOException {
    Map<String, String> result = new HashMap<String, String>();
    if (aQuery != null && aQuery.length() > 0) {
      for (String next : aQuery.split("&")) {
        int equals = next.indexOf('=');
        result.put(URLDecoder.decode(next.substring(0, equals), "UTF-8"), URLDecoder.decode(next.substring(equals + 1), "UTF-8"));
      }
    }
    return result;
  }

  static void answer(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
    aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
    OutputStream out = aExchange.getResponseBody();
    out.write(aBody);
    out.close();
  }

  /** aParameters holds a "signature" over all its other entries, else the request is refused. */
  private void checkSignature(Map<String, String> aParameters) throws Exception {
    Map<String, String> signed = new HashMap<String, String>(aParameters);
    String signature = signed.remove("signature");
    if (signature == null || !signature.equals(signatures.getToken(signed).getSignatureWithHeader())) {
      throw new SecurityException("signature refused");
    }
  }

  /** The fields' signature covers the query (its signature included) and the other fields. */
  private void checkFieldSignature(Map<String, String> aQuery, Map<String, String> aFields) throws Exception {
    Map<String, String> signed = new HashMap<String, String>(aFields);
    String signature = signed.remove("signature");
    signed.putAll(aQuery);
    if (signature == null || !signature.equals(signatures.getToken(signed).getSignatureWithHeader())) {
      throw new SecurityException("signature refused");
    }
  }

  private static byte[] read(InputStream aIn) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Streams.copy(aIn, out, true);
    return out.toByteArray();
  }

  /** The string fields of a multipart request; its file is written to aFile, its name returned under "". */
  private static Map<String, String> multipart(final HttpExchange aExchange, File aFile) throws Exception {
    Map<String, String> fields = new HashMap<String, String>();
    FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
      public String getCharacterEncoding() {
        return "UTF-8";
      }

      public String getContentType() {
        return aExchange.getRequestHeaders().getFirst("Content-Type");
      }

      public int getContentLength() {
        return -1;
      }

      public InputStream getInputStream() {
        return aExchange.getRequestBody();
      }
    });
    while (items.hasNext()) {
      FileItemStream item = items.next();
      if (item.isFormField()) {
        fields.put(item.getFieldName(), Streams.asString(item.openStream(), "UTF-8"));
      } else {
        aFile.getParentFile().mkdirs();
        Files.copy(item.openStream(), aFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        fields.put("", item.getName());
      }
    }
    return fields;
  }

  private void spool(HttpExchange aExchange, Map<String, String> aQuery) throws Exception {
    String path = aExchange.getRequestURI().getPath();
    String method = aExchange.getRequestMethod();
    if (!path.equals("/oms/eoms/download-job-data")) {
      checkSignature(aQuery);
    }
    if (path.equals("/oms/eoms/upload-job-data") && "transfer".equals(aQuery.get("action"))) {
      String token = UUID.randomUUID().toString();
      File data = new File(home, "pending/" + token);
      Map<String, String> fields = multipart(aExchange, data);
      fields.remove("");
      checkFieldSignature(aQuery, fields);
      pend(token, data, fields);
      answer(aExchange, 200, token.getBytes("UTF-8"));
    } else if (path.equals("/oms/eoms/upload-job-data")) {
      end(aQuery.get("token"), "commit".equals(aQuery.get("action")));
      answer(aExchange, 200, new byte[0]);
    } else if (path.equals("/oms/eoms/upload-job-data-by-parts") && "POST".equals(method)) {
      String upload = UUID.randomUUID().toString();
      File data = new File(home, "pending/" + upload);
      data.getParentFile().mkdirs();
      data.delete();
      Map<String, String> fields = multipart(aExchange, new File(home, "pending/" + upload + ".none"));
      checkFieldSignature(aQuery, fields);
      pend(upload, data, fields);
      answer(aExchange, 200, upload.getBytes("UTF-8"));
    } else if (path.matches("/oms/eoms/upload-job-data-by-parts/[^/]+/part/[0-9]+")) {
      String upload = path.split("/")[4];
      byte[] part = read(aExchange.getRequestBody());
      String md5 = MD5Util.md5(part);
      synchronized (this) {
        if (failNextPart) {
          failNextPart = false;
          md5 = "0";
        } else {
          OutputStream out = new java.io.FileOutputStream(pending.get(upload)[0], true);
          out.write(part);
          out.close();
        }
      }
      answer(aExchange, 200, md5.getBytes("UTF-8"));
    } else if (path.matches("/oms/eoms/upload-job-data-by-parts/[^/]+")) {
      String upload = path.split("/")[4];
      String md5 = MD5Util.md5(Files.readAllBytes(new File(pending.get(upload)[0]).toPath()));
      end(upload, "PUT".equals(method));
      answer(aExchange, 200, md5.getBytes("UTF-8"));
    } else if (path.equals("/oms/eoms/download-job-data")) {
      Map<String, String> form = parse(new String(read(aExchange.getRequestBody()), "UTF-8"));
      checkSignature(form);
      File data = new File(getSpoolFolder(form.get("info-job-id"), form.get("job-id")), form.get("file"));
      answer(aExchange, 200, Files.readAllBytes(data.toPath()));
    } else {
      answer(aExchange, 404, new byte[0]);
    }
  }

  private synchronized void pend(String aID, File aData, Map<String, String> aFields) {
    pending.put(aID, new String[] {aData.getPath(), aFields.get("info-job-id"), aFields.get("job-id"), aFields.get("folder"), aFields.get("file")});
  }

  /** Commits (the file goes to its spool folder, under its folder and under its name) or drops a pending upload. */
  private synchronized void end(String aID, boolean aCommit) throws IOException {
    String[] upload = pending.remove(aID);
    if (upload == null) {
      throw new IOException("unknown upload " + aID);
    }
    File data = new File(upload[0]);
    if (aCommit) {
      File folder = getSpoolFolder(upload[1], upload[2]);
      new File(folder, upload[3]).mkdirs();
      Files.copy(data.toPath(), new File(folder, upload[3] + "/" + upload[4]).toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.copy(data.toPath(), new File(folder, upload[4]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    data.delete();
  }

  private void store(HttpExchange aExchange) throws Exception {
    String path = aExchange.getRequestURI().getPath();
    String id = path.length() > "/rest/v1/storage/".length() ? path.substring("/rest/v1/storage/".length()) : null;
    File items = new File(home, "storage");
    if ("POST".equals(aExchange.getRequestMethod())) {
      id = UUID.randomUUID().toString();
      Map<String, String> fields = multipart(aExchange, new File(items, id));
      Files.write(new File(items, id + ".name").toPath(), fields.get("").getBytes("UTF-8"));
      answer(aExchange, 200, ("{\"id\": \"" + id + "\"}").getBytes("UTF-8"));
    } else if ("DELETE".equals(aExchange.getRequestMethod())) {
      new File(items, id).delete();
      new File(items, id + ".name").delete();
      answer(aExchange, 200, new byte[0]);
    } else if (!new File(items, id).isFile()) {
      answer(aExchange, 404, new byte[0]);
    } else if (String.valueOf(aExchange.getRequestHeaders().getFirst("Accept")).contains("json")) {
      String name = new String(Files.readAllBytes(new File(items, id + ".name").toPath()), "UTF-8");
      answer(aExchange, 200, ("{\"filename\": \"" + name + "\"}").getBytes("UTF-8"));
    } else {
      answer(aExchange, 200, Files.readAllBytes(new File(items, id).toPath()));
    }
  }
}
