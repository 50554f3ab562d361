/*
 * Starts the whole RS server in-process for a test class. It writes a properties file into a
 * temporary catalina.home, sets system properties, then loads the server.xml Spring context, which
 * holds an embedded Tomcat. Tests reach the server the way remote clients do: through HttpInvoker
 * proxies for the remoting services, and through plain HTTP GET and multipart POST to the data
 * servlets with the rs-token header. login stores the returned authentication in the calling
 * thread's security context, and token reads it from there for the data-servlet helpers. stop
 * closes the context and with it Tomcat.
 */
package de.welreren.rs.server;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.service.security.RSSecureCommonsRequestExecutor;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.library.LibraryServiceRemote;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaServiceRemote;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The RS server as Start starts it (server.xml), on a free port and an in-memory Derby database,
 * with catalina.home and the work directory in a temporary folder. One per test class.
 */
public class RunningServer {
  /**
   * Context that owns Tomcat and every server bean; closing it stops the server.
   */
  public final ClassPathXmlApplicationContext server;
  public final Tomcat tomcat;
  /** http://127.0.0.1:port/rs */
  public final String url;
  /**
   * catalina.home of this server, holding conf/rs.server.properties.
   */
  public final File home;

  public RunningServer(TemporaryFolder aTmp, String aDatabase) throws Exception {
    // No extra settings: Derby under aDatabase plus the generated defaults.
    this(aTmp, aDatabase, "");
  }

  /** aSettings: further lines of conf/rs.server.properties. */
  public RunningServer(TemporaryFolder aTmp, String aDatabase, String aSettings) throws Exception {
    // newFolder fails if the folder already exists in the same TemporaryFolder, so one
    // TemporaryFolder supports only one server, matching one per test class.
    home = aTmp.newFolder("home");
    new File(home, "conf").mkdirs();
    // Port 0 asks for a free port; the bound one is read back from the connector below.
    // Backslashes become slashes because a backslash is an escape character in a properties file
    // and would eat Windows separators. aSettings comes last and may repeat keys written here.
    String settings = "rs.server.port=0\n"
        + "rs.server.db.url=jdbc:derby:memory:" + aDatabase + ";create=true\n"
        + "rs.server.work-dir=" + aTmp.newFolder("work").getAbsolutePath().replace('\\', '/') + "\n" + aSettings;
    Files.write(new File(home, "conf/rs.server.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
    // Set before the context is created, so they are present while its beans start.
    System.setProperty("catalina.home", home.getAbsolutePath());
    System.setProperty("rs.server.port", "0");
    server = new ClassPathXmlApplicationContext("de/welreren/rs/server/spring/server.xml");
    tomcat = (Tomcat) server.getBean("tomcat");
    url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/rs";
  }

  /** The service context of the web application. */
  public WebApplicationContext services() {
    // Finds the web application deployed at /rs and returns its root Spring context; the helper
    // throws IllegalStateException if that application has none.
    return WebApplicationContextUtils.getRequiredWebApplicationContext(
        ((org.apache.catalina.Context) tomcat.getHost().findChild("/rs")).getServletContext());
  }

  @SuppressWarnings("unchecked")
  public <T> T proxy(Class<T> aInterface, String aName) {
    // A fresh proxy on every call. afterPropertiesSet builds the proxy, so it must run before
    // getObject.
    HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
    proxy.setServiceUrl(url + "/remoting/" + aName);
    proxy.setServiceInterface(aInterface);
    proxy.setHttpInvokerRequestExecutor(new RSSecureCommonsRequestExecutor());
    proxy.afterPropertiesSet();
    return (T) proxy.getObject();
  }

  /** Logs in over HttpInvoker and puts the token into this thread's security context. */
  public Authentication login(String aUser, String aPassword) throws Exception {
    Authentication token = proxy(AuthenticationService.class, "AuthenticationService")
        .authenticate(new UsernamePasswordAuthenticationToken(aUser, aPassword));
    SecurityContextHolder.getContext().setAuthentication(token);
    return token;
  }

  /** A new workspace aName; its ID. */
  public String workspace(String aName) throws RSException {
    RSWorkspace workspace = new RSWorkspace();
    workspace.setName(aName);
    return proxy(AdminService.class, "AdminService").createWorkspace(workspace).getID();
  }

  /** A new schema aName in aWorkspace; aDescription may be null. */
  public RSSchema schema(String aWorkspace, String aName, String aDescription) throws RSException {
    RSSchema schema = new RSSchema();
    schema.setName(aName);
    schema.setDescription(aDescription);
    schema.setWorkspace(aWorkspace);
    return proxy(SchemaServiceRemote.class, "SchemaServiceRemote").create(schema).getObject();
  }

  /** An unsaved revision aVersion of aSchema, its content empty. */
  public static RSRevision<RSSchemaContent> revision(RSSchema aSchema, String aVersion) {
    RSRevision<RSSchemaContent> revision = new RSRevision<RSSchemaContent>();
    revision.setDescriptor(aSchema.getID());
    revision.setVersion(aVersion);
    revision.setContent(new RSSchemaContent());
    return revision;
  }

  /** A new library aName in aWorkspace. */
  public RSLibrary library(String aWorkspace, String aName) throws RSException {
    RSLibrary library = new RSLibrary();
    library.setName(aName);
    library.setWorkspace(aWorkspace);
    return proxy(LibraryServiceRemote.class, "LibraryServiceRemote").create(library).getObject();
  }

  /** An unsaved revision aVersion of aLibrary, its content empty. */
  public static RSRevision<RSLibraryContent> revision(RSLibrary aLibrary, String aVersion) {
    RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
    revision.setDescriptor(aLibrary.getID());
    revision.setVersion(aVersion);
    revision.setContent(new RSLibraryContent());
    return revision;
  }

  private static String token() {
    // Needs a prior login on this thread: the current authentication is cast to the RS token type,
    // and without one getToken is called on null.
    return ((de.welreren.rs.auth.api.security.RSAuthenticationToken) SecurityContextHolder.getContext().getAuthentication()).getToken();
  }

  /** POST of a file, multipart, to a data servlet with the session token; its answer. */
  public String upload(String aServlet, File aFile, Part... aFields) throws Exception {
    PostMethod post = new PostMethod(url + aServlet);
    post.setRequestHeader("rs-token", token());
    // Copies the extra fields into an array one element longer and puts the file part, named file,
    // last.
    Part[] parts = java.util.Arrays.copyOf(aFields, aFields.length + 1);
    parts[aFields.length] = new FilePart("file", aFile);
    post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
    new HttpClient().executeMethod(post);
    // The body is returned whatever the HTTP status; the caller judges it.
    return post.getResponseBodyAsString();
  }

  /** UploadDataServlet: the data locator of the uploaded file. */
  public String upload(File aFile) throws Exception {
    String answer = upload("/data/upload", aFile);
    // An answer without the upload element, such as an error page, fails the test with that text
    // as the message.
    if (!answer.contains("<upload>")) {
      throw new AssertionError(answer);
    }
    // (?s) lets .* cross line breaks. The greedy prefix picks the last <id> and the lazy group
    // stops at the next </id>, so <upload><id>abc</id></upload> gives abc. With no id element, the
    // whole answer comes back unchanged.
    return answer.replaceAll("(?s).*<id>(.*?)</id>.*", "$1");
  }

  /** GET of a data servlet with the session token (aToken false: without); status and body. */
  public Object[] get(String aPath, boolean aToken) throws Exception {
    GetMethod get = new GetMethod(url + aPath);
    if (aToken) {
      get.setRequestHeader("rs-token", token());
    }
    int status = new HttpClient().executeMethod(get);
    // Index 0 holds the status as an Integer, index 1 the raw body bytes.
    return new Object[] {status, get.getResponseBody()};
  }

  public String download(String aPath) throws Exception {
    Object[] answer = get(aPath, true);
    // Compares boxed values, so any status other than 200 fails with the path and status.
    if (!Integer.valueOf(200).equals(answer[0])) {
      throw new AssertionError(aPath + " -> " + answer[0]);
    }
    return new String((byte[]) answer[1], StandardCharsets.UTF_8);
  }

  /** A zip of a folder's files. */
  public static File zip(File aDir, File aZip) throws Exception {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(aZip));
    // Starts with an empty path, so entry names are relative to aDir and leave out the folder's
    // own name.
    add(out, aDir, "");
    out.close();
    return aZip;
  }

  private static void add(ZipOutputStream aOut, File aFile, String aPath) throws Exception {
    // Directories add no entries of their own, only their files, with names joined by slashes; an
    // empty folder leaves nothing. Example: aDir/a/b.txt becomes entry a/b.txt.
    if (aFile.isDirectory()) {
      for (File next : aFile.listFiles()) {
        add(aOut, next, aPath.isEmpty() ? next.getName() : aPath + "/" + next.getName());
      }
    } else {
      aOut.putNextEntry(new ZipEntry(aPath));
      // Files.copy leaves the zip stream open; the next putNextEntry or close ends this entry.
      Files.copy(aFile.toPath(), aOut);
    }
  }

  public void stop() {
    server.close();
  }
}
