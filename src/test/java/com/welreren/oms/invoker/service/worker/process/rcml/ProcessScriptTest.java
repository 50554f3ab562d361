/*
 * Compiles short process scripts with the "process" compiler registered by ProcessLanguage,
 * interprets them in a child interpreter and runs the resulting ProcessInstance the way a worker
 * runs a job. The instance gets a Process, a Spring context holding a stub worker service plus any
 * beans queued in beans, and a runtime environment. The stub records every ProcessUpdate, and sent
 * reads the newest value of a key from them, so assertions check what the run reported as well as
 * files it left. Tests cover variables and loops, exec parser modes and return codes, error and
 * interrupt endings, compile errors, and job data downloads from local FTP, SFTP and FTPS servers
 * on free ports. The language is initialised before and disposed after each test, and beans must
 * be queued before start is called.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.client.RCMLRuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.CompilationEvent;
import net.rcml.core.compiler.CompilerFactory;
import net.rcml.core.compiler.CompilerListener;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterAdaptable;
import net.rcml.core.interpreter.InterpreterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Process scripts compiled through ProcessLanguage and run the way AbstractWorker runs a job,
 * through the real elements.
 */
public class ProcessScriptTest {
  /**
   * Scripts, work directories (through HOME), keys and served files are made under this folder,
   * which JUnit removes after each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by the stub's updateStatus in arrival order; sent searches it from the end.
   */
  private final List<ProcessUpdate> updates = new ArrayList<ProcessUpdate>();
  /**
   * One entry per compiler event; the unknown tag test expects exactly one.
   */
  private final List<String> compileEvents = new ArrayList<String>();

  @Before
  public void registerLanguages() throws Exception {
    // The "process" compiler has to be registered before start compiles anything; dispose after
    // each test pairs with this.
    ProcessLanguage.initialize();
  }

  @After
  public void removeLanguages() {
    ProcessLanguage.dispose();
  }

  /**
   * Puts the body inside a production process with id "job", the name start later reads from the
   * interpreter. HOME is replaced by the temporary folder's absolute path, so work directories
   * land there.
   */
  private File script(String aBody) throws Exception {
    File file = File.createTempFile("worker", ".rcml", tmp.getRoot());
    String text = "<rcml><process id=\"job\" mode=\"production\">" + aBody + "</process></rcml>";
    Files.write(file.toPath(), text.replace("HOME", tmp.getRoot().getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Set by each start; tests read script variables such as wd from it after the run.
   */
  private Interpreter interpreter;
  /** Further beans of the process's application context. */
  private final Map<String, Object> beans = new HashMap<String, Object>();

  /**
   * Compile errors are thrown here, before any run, and each compiler event is recorded.
   * Interpreting the output in a child of the root interpreter defines the script's variables; the
   * adapter answers null to every request.
   */
  private ProcessInstance start(File aScript) throws Exception {
    CompilerOutput output = CompilerFactory.createCompiler("process", new CompilerListener() {
      public void onCompilationEvent(CompilationEvent aEvent) {
        compileEvents.add(aEvent.toString());
      }
    }).compile(aScript.toURI().toURL());
    interpreter = InterpreterImpl.getRootInterpreter().createChildInterpreter(true);
    interpreter.interpret(output, new InterpreterAdaptable() {
      public Object getAdapter(Class aAdapter) {
        return null;
      }
    });
    // "job" matches the id script gives the process element.
    ProcessInstance instance = (ProcessInstance) interpreter.getProperty("job");
    Process process = new Process();
    process.setID(5);
    // The script reads this property back, so the first test's message becomes "start job".
    process.getProperties().put("eoms.process", "job");
    StaticApplicationContext context = new StaticApplicationContext();
    // getWork returns null; updateStatus keeps every update and answers with an empty
    // UpdateResponse.
    context.getBeanFactory().registerSingleton("workerService", new WorkerServiceRemote() {
      public WorkResponse getWork(WorkRequest aRequest) {
        return null;
      }

      public UpdateResponse updateStatus(UpdateRequest aRequest) {
        updates.addAll(aRequest.getUpdates());
        return new UpdateResponse();
      }
    });
    // Registers what inputJob queued, so inputJob has to run before start; jobData calls start
    // itself.
    for (Map.Entry<String, Object> bean : beans.entrySet()) {
      context.getBeanFactory().registerSingleton(bean.getKey(), bean.getValue());
    }
    instance.setProcess(process);
    instance.setApplicationContext(context);
    instance.setRuntimeEnvironment(new RCMLRuntimeProcessEnvironment(interpreter));
    // Defaults for every run; the parser mode test overrides the mode after start.
    instance.setExecParserMode("eoms-1.3-shell");
    instance.setExecShell("/bin/sh -c");
    return instance;
  }

  /**
   * Newest non-null value for aKey, or null when no update carried it. Count updates 1, 2, 3 yield
   * "3".
   */
  private Object sent(String aKey) {
    for (int i = updates.size() - 1; i >= 0; i--) {
      Object value = updates.get(i).getProperties().get(aKey);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  @Test
  public void runEndsNormally() throws Exception {
    // Count starts at 0 and the loop adds one while the reported count is below 3, so it reports
    // 1, 2, 3 and stops. exec runs the echo through /bin/sh -c with $word from the param, return
    // code 0 passes, and delete then removes out.txt. clear-on-shutdown="false" keeps the work dir
    // for the checks.
    ProcessInstance instance = start(script(
        "<workdir id=\"wd\" home=\"HOME\" clear-on-shutdown=\"false\"/>"
            + "<message text=\"start @{process['eoms.process']}\"/>"
            + "<update-variable name=\"Count\" value=\"0\"/>"
            + "<while condition=\"@{process['eoms.process.count'] &lt; 3}\">"
            + "  <update-variable name=\"Count\" value=\"@{Number(process['eoms.process.count']) + 1}\"/>"
            + "</while>"
            + "<sleep time=\"10\"/>"
            + "<exec id=\"run\" workdir=\"@{wd}\">"
            + "  <param name=\"word\" value=\"hello\"/>"
            + "  <commandline>echo $word > out.txt</commandline>"
            + "  <result return-code=\"0\"/>"
            + "</exec>"
            + "<delete file=\"@{new java.io.File(wd, 'out.txt')}\"/>"));
    instance.run(interpreter);

    assertEquals("start job", sent("eoms.process.message"));
    assertEquals("3", sent("eoms.process.count"));
    // The return code is reported as an Integer, not text.
    assertEquals(0, sent("eoms.process.return-code"));
    File workDir = (File) interpreter.getProperty("wd");
    assertTrue(workDir.isDirectory());
    assertFalse(new File(workDir, "out.txt").exists());
  }

  @Test
  public void workDirWithoutHomeIsMadeInTheCurrentFolder() throws Exception {
    // Without home the work dir is made in the current folder, outside the temporary folder, so
    // finally deletes it itself.
    ProcessInstance instance = start(script("<workdir id=\"wd\" clear-on-shutdown=\"false\"/>"));
    instance.run(interpreter);
    File workDir = (File) interpreter.getProperty("wd");
    try {
      assertTrue(workDir.isDirectory());
      assertEquals(new File(".").getCanonicalFile(), workDir.getCanonicalFile().getParentFile());
    } finally {
      workDir.delete();
    }
  }

  @Test
  public void aVolFileVariableWithoutValueIsEmpty() throws Exception {
    // The "form" variable has no value element; the script wraps it in brackets, so an empty
    // result is sent as "[]".
    File vol = tmp.newFile("letter.vol");
    Files.write(vol.toPath(), ("<vol><FileLink>letter.pdf</FileLink><variables><variable name=\"paper\"><value>A4</value></variable>"
        + "<variable name=\"form\"/></variables></vol>").getBytes(StandardCharsets.UTF_8));
    ProcessInstance instance = start(script("<volfile id=\"vol\" path=\"" + vol.getAbsolutePath() + "\"/>"
        + "<update-variable name=\"Form\" value=\"[@{vol.getVariable('form')}]\"/>"));
    instance.run(interpreter);
    assertEquals("[]", sent("eoms.process.form"));
  }

  @Test
  public void failingReturnCodeEndsTheRun() throws Exception {
    // exit 3 does not match return-code 0, so the run throws and the following message is never
    // reported.
    ProcessInstance instance = start(script(
        "<workdir id=\"wd\" home=\"HOME\"/>"
            + "<exec workdir=\"@{wd}\"><commandline>exit 3</commandline><result return-code=\"0\"/></exec>"
            + "<message text=\"not reached\"/>"));
    try {
      instance.run(interpreter);
      fail();
    } catch (RCMLRuntimeException expected) {
    }
    assertEquals(null, sent("eoms.process.message"));
  }

  @Test
  public void errorElementEndsTheRunWithItsMessage() throws Exception {
    // The expression in the message is evaluated before the run ends, so the exception text holds
    // "stop 2".
    ProcessInstance instance = start(script("<error message=\"stop @{1 + 1}\"/>"));
    try {
      instance.run(interpreter);
      fail();
    } catch (RCMLRuntimeException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("stop 2"));
    }
  }

  @Test
  public void unknownTagIsACompileError() throws Exception {
    try {
      // sleep is valid but jump is no element of the language. The compile fails inside start with
      // a message naming the tag and one recorded event.
      start(script("<sleep time=\"10\"/><jump to=\"x\"/>"));
      fail();
    } catch (RCMLCompilerException expected) {
      assertTrue(expected.getMessage().contains("jump"));
    }
    assertEquals(1, compileEvents.size());
  }

  @Test(expected = RCMLCompilerException.class)
  public void missingRequiredAttributeIsACompileError() throws Exception {
    // sleep requires a time attribute.
    start(script("<sleep/>"));
  }

  @Test
  public void interruptStopsSleepAndTheRun() throws Exception {
    // A second thread interrupts the runtime environment after 500 ms. The run must end with
    // RCMLInterruptedException well within 5 s instead of waiting out the 60 s sleep, and the
    // message after it must never be sent. Exceptions in that thread are swallowed.
    final ProcessInstance instance = start(script(
        "<sleep time=\"60000\"/><message text=\"not reached\"/>"));
    new Thread() {
      public void run() {
        try {
          Thread.sleep(500);
          instance.getRuntimeEnvironment().interrupt();
        } catch (Exception e) {
        }
      }
    }.start();
    long started = System.currentTimeMillis();
    try {
      instance.run(interpreter);
      fail();
    } catch (RCMLInterruptedException expected) {
    }
    assertTrue(System.currentTimeMillis() - started < 5000);
    assertEquals(null, sent("eoms.process.message"));
  }

  /**
   * The beans of the eoms-input-query-data element: the local input service holding one job whose
   * data are at aURI under aName, its log-in and the transfer log-in worker/worker.
   */
  private void inputJob(String aName, java.net.URI aURI) {
    // One job, "job-1", with a single data entry named aName at aURI, served through
    // JobDataRequestService.
    de.welreren.eoms.input.LocalJobStore store = new de.welreren.eoms.input.LocalJobStore();
    store.putJob("job-1", java.util.Collections.singletonList(new de.welreren.eoms.input.JobData(aName, aURI)));
    de.welreren.eoms.input.JobDataRequestService data = new de.welreren.eoms.input.JobDataRequestService();
    data.setStore(store);
    // User worker with password worker, the same account the test servers accept.
    com.welreren.oms.invoker.service.worker.process.PlainTextWorkerAuthenticationDataProvider login =
        new com.welreren.oms.invoker.service.worker.process.PlainTextWorkerAuthenticationDataProvider();
    login.setUser("worker");
    login.setPassword("worker");
    beans.put("jobDataRequestService", data);
    beans.put("authenticationDataProvider", login);
    // Accepts any login by returning it unchanged.
    beans.put("authenticationManager", new org.springframework.security.authentication.AuthenticationManager() {
      public org.springframework.security.core.Authentication authenticate(org.springframework.security.core.Authentication aLogin) {
        return aLogin;
      }
    });
  }

  /**
   * Makes a work dir under the temporary folder and has the element fetch job-1's data into it.
   * Returns the dir so the caller can read the file under the job data name.
   */
  private File jobData() throws Exception {
    ProcessInstance instance = start(script("<workdir id=\"wd\" home=\"HOME\" clear-on-shutdown=\"false\"/>"
        + "<eoms-input-query-data job=\"job-1\" workdir=\"@{wd}\" timeout=\"100\"/>"));
    instance.run(interpreter);
    return (File) interpreter.getProperty("wd");
  }

  @Test
  public void jobDataAreDownloadedOverFTPAndSFTP() throws Exception {
    // Calls EOMSINPUTWorker's private static initSFTPURLHandler by reflection, with a null target
    // since it is static, before any download URL is opened.
    java.lang.reflect.Method handler = com.welreren.oms.invoker.service.worker.process.EOMSINPUTWorker.class.getDeclaredMethod("initSFTPURLHandler");
    handler.setAccessible(true);
    handler.invoke(null);

    org.mockftpserver.fake.FakeFtpServer ftp = new org.mockftpserver.fake.FakeFtpServer();
    // Port 0 lets the server take a free port, read back for the URI; the loop below waits in 20
    // ms steps until the server reports it has started.
    ftp.setServerControlPort(0);
    // Home /data, so the ftp paths in the URIs resolve to the entries added below.
    ftp.addUserAccount(new org.mockftpserver.fake.UserAccount("worker", "worker", "/data"));
    org.mockftpserver.fake.filesystem.UnixFakeFileSystem files = new org.mockftpserver.fake.filesystem.UnixFakeFileSystem();
    files.add(new org.mockftpserver.fake.filesystem.FileEntry("/data/order.txt", "by ftp"));
    org.mockftpserver.fake.filesystem.FileEntry binary = new org.mockftpserver.fake.filesystem.FileEntry("/data/scan.pdf");
    // Carriage return, line feed, a zero byte and a high byte: a transfer that changed line ends
    // or any byte fails the exact array comparison.
    byte[] scan = {'%', 'P', 'D', 'F', '\r', '\n', 0, (byte) 0xe2, '\n'};
    binary.setContents(scan);
    files.add(binary);
    ftp.setFileSystem(files);
    ftp.start();
    while (!ftp.isStarted()) {
      Thread.sleep(20);
    }
    try {
      inputJob("order.txt", new java.net.URI("ftp://127.0.0.1:" + ftp.getServerControlPort() + "/data/order.txt"));
      File ftpData = jobData();
      assertEquals("by ftp", new String(Files.readAllBytes(new File(ftpData, "order.txt").toPath()), StandardCharsets.UTF_8));
      // Queues a second job under the same bean names, replacing the first before jobData starts a
      // new instance.
      inputJob("scan.pdf", new java.net.URI("ftp://127.0.0.1:" + ftp.getServerControlPort() + "/data/scan.pdf"));
      assertArrayEquals(scan, Files.readAllBytes(new File(jobData(), "scan.pdf").toPath()));
    } finally {
      ftp.stop();
    }

    // The root of the SFTP server's virtual file system, so "/order.txt" in the URI is served from
    // this folder.
    File served = tmp.newFolder("sftp");
    Files.write(new File(served, "order.txt").toPath(), "by sftp".getBytes(StandardCharsets.UTF_8));
    org.apache.sshd.server.SshServer sftp = org.apache.sshd.server.SshServer.setUpDefaultServer();
    sftp.setPort(0);
    // The host key is generated into a file in the temporary folder.
    sftp.setKeyPairProvider(new org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "host.ser").toPath()));
    // Only worker/worker is accepted, matching the login bean.
    sftp.setPasswordAuthenticator((aUser, aPassword, aSession) -> "worker".equals(aUser) && "worker".equals(aPassword));
    sftp.setSubsystemFactories(java.util.Collections.singletonList(new org.apache.sshd.sftp.server.SftpSubsystemFactory()));
    sftp.setFileSystemFactory(new org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory(served.toPath()));
    sftp.start();
    try {
      // Drops updates from the FTP runs so sent sees only this run's reports.
      updates.clear();
      inputJob("order.txt", new java.net.URI("sftp://127.0.0.1:" + sftp.getPort() + "/order.txt"));
      assertEquals("by sftp", new String(Files.readAllBytes(new File(jobData(), "order.txt").toPath()), StandardCharsets.UTF_8));
    } finally {
      sftp.stop();
    }
  }

  @Test
  public void jobDataAreDownloadedOverFTPS() throws Exception {
    java.lang.reflect.Method handler = com.welreren.oms.invoker.service.worker.process.EOMSINPUTWorker.class.getDeclaredMethod("initSFTPURLHandler");
    handler.setAccessible(true);
    handler.invoke(null);
    File keys = tmp.newFolder("keys");
    com.welreren.oms.invoker.auth.TestKeys.make(keys);
    File served = tmp.newFolder("ftps");
    Files.write(new File(served, "order.txt").toPath(), "by ftps".getBytes(StandardCharsets.UTF_8));
    org.apache.ftpserver.FtpServerFactory servers = new org.apache.ftpserver.FtpServerFactory();
    org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(0);
    org.apache.ftpserver.ssl.SslConfigurationFactory ssl = new org.apache.ftpserver.ssl.SslConfigurationFactory();
    ssl.setKeystoreFile(new File(keys, "server.p12"));
    ssl.setKeystoreType("PKCS12");
    ssl.setKeystorePassword(com.welreren.oms.invoker.auth.TestKeys.PASSWORD);
    listener.setSslConfiguration(ssl.createSslConfiguration());
    servers.addListener("default", listener.createListener());
    org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
    user.setName("worker");
    user.setPassword("worker");
    user.setHomeDirectory(served.getAbsolutePath());
    // A properties-based user manager holding worker/worker with the served folder as home.
    org.apache.ftpserver.ftplet.UserManager users = new org.apache.ftpserver.usermanager.PropertiesUserManagerFactory().createUserManager();
    users.save(user);
    servers.setUserManager(users);
    org.apache.ftpserver.FtpServer ftps = servers.createServer();
    ftps.start();
    try {
      // Read only after start, because port 0 was asked for.
      int port = servers.getListener("default").getPort();
      inputJob("order.txt", new java.net.URI("ftps://127.0.0.1:" + port + "/order.txt"));
      assertEquals("by ftps", new String(Files.readAllBytes(new File(jobData(), "order.txt").toPath()), StandardCharsets.UTF_8));
    } finally {
      ftps.stop();
    }
  }

  @Test
  public void jobDataOutsideTheWorkFolderAreRefused() throws Exception {
    File outside = tmp.newFile("outside.txt");
    // "../escaped.txt" would resolve outside the work dir, so the element must refuse it with that
    // message rather than write the file.
    inputJob("../escaped.txt", outside.toURI());
    try {
      jobData();
      fail();
    } catch (RCMLRuntimeException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("does not resolve inside the work directory"));
    }
  }

  @Test
  public void execParsesItsCommandLineInEachParserMode() throws Exception {
    // Pairs of parser mode and the line echo "a b" must print: eoms-1.2 keeps the quotes in the
    // argument, and the other modes strip them.
    String[][] modes = {{"eoms-1.2", "\"a b\""}, {"eoms-1.3", "a b"}, {"eoms-1.3-winquotes", "a b"}, {"eoms-1.3-shell", "a b"}};
    for (String[] mode : modes) {
      ProcessInstance instance = start(script("<workdir id=\"wd\" home=\"HOME\" clear-on-shutdown=\"false\"/>"
          + "<exec workdir=\"@{wd}\"><commandline>echo \"a b\"</commandline><result return-code=\"0\"/></exec>"));
      // Overrides the default mode set in start.
      instance.setExecParserMode(mode[0]);
      instance.run(interpreter);
      // exec output goes to std.out in the work dir; its last line is the echoed text, and the
      // mode name is the failure message.
      List<String> out = Files.readAllLines(new File((File) interpreter.getProperty("wd"), "std.out").toPath());
      assertEquals(mode[0], mode[1], out.get(out.size() - 1));
    }
    ProcessInstance failing = start(script("<workdir id=\"wd\" home=\"HOME\"/>"
        + "<exec workdir=\"@{wd}\"><commandline>exit 4</commandline><result return-code=\"0|1\"/></exec>"));
    try {
      failing.run(interpreter);
      fail("return code 4 is not 0 or 1");
    } catch (RCMLRuntimeException expected) {
    }
  }

  @Test
  public void tempLocationFetchAndFetchProcessRegisterTheirObjects() throws Exception {
    // Each element registers its object under its id: temp has to be an existing file and bundle a
    // ProcessBundle with a process root.
    ProcessInstance instance = start(script("<templocation id=\"temp\"/>"
        + "<fetch location=\"@{temp}\" resourceid=\"7\"/>"
        + "<fetchprocess id=\"bundle\" url=\"http://127.0.0.1/process\"/>"));
    instance.run(interpreter);
    assertTrue(((File) interpreter.getProperty("temp")).isFile());
    assertTrue(((ProcessBundle) interpreter.getProperty("bundle")).getProcessRoot() != null);
  }
}
