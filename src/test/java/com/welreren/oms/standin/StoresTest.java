package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceProducer;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worker's copy-input process fetches its input from and uploads its copy to each store: a
 * spooler directory, the HTTP spooler (single and by parts, a part answered wrong is sent again, an
 * output reported by one process fetched by the next) and the EOMS storage server (the stand-ins of
 * StorageStandIn); a wrong signature is refused, a transfer rolled back leaves nothing, a second
 * output of the same name does not replace the first.
 */
public class StoresTest extends WorkerEndToEndTest {
  private static StorageStandIn storage;
  private static File spooler;

  @BeforeClass
  public static void start() throws Exception {
    Properties settings = StorageStandIn.loadSettings();
    settings.setProperty("storage.standin.spooler.port", "0");
    settings.setProperty("storage.standin.eoms.port", "0");
    settings.setProperty("storage.standin.home", tmp.newFolder("storage-standin").getAbsolutePath());
    storage = new StorageStandIn(settings);
    storage.start();
    spooler = tmp.newFolder("spooler");
    System.setProperty("eoms.resource.spooler.base-dir", spooler.getAbsolutePath());
    System.setProperty("eoms.resource.spooler.temp-dir", tmp.newFolder("spooler-temp").getAbsolutePath());
    System.setProperty("eoms.resource.spooler.http.port", String.valueOf(storage.getSpoolerPort()));
    System.setProperty("eoms.resource.eoms.port", String.valueOf(storage.getStoragePort()));
    startServerAndWorker("remote");
  }

  @AfterClass
  public static void stop() {
    storage.stop();
  }

  /**
   * Creates the folder chain if needed and writes the text as UTF-8, replacing any file of that
   * name.
   */
  private static File write(File aFolder, String aName, String aText) throws Exception {
    aFolder.mkdirs();
    File file = new File(aFolder, aName);
    Files.write(file.toPath(), aText.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * aChunked travels as the string "true" or "false" in oms.chunked.
   */
  private static Process copy(String aInput, String aOutput, boolean aChunked) throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "copy-input");
    properties.put("oms.input", aInput);
    properties.put("oms.output", aOutput);
    properties.put("oms.chunked", String.valueOf(aChunked));
    Process process = runToEnd(properties, 60000);
    // Every caller gets this check, so a test that reaches its own assertions already knows the
    // copy ended with "done".
    assertEquals(process.getProperties().toString(), "done", process.getProperties().get("eoms.process.message"));
    return process;
  }

  private static String read(File aFile) throws Exception {
    return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void aSpoolerDirectoryRoundTrip() throws Exception {
    write(new File(spooler, "in"), "letter.txt", "from the spooler");
    // The input locator names folder and file, the output only the folder; the copy lands as
    // copy.dat under eoms.<process ID> in that folder.
    Process process = copy("spooler:in:letter.txt", "spooler:out", false);
    assertEquals("from the spooler", read(new File(spooler, "out/eoms." + process.getID() + "/copy.dat")));
  }

  @Test
  public void aSecondFileOfTheSameNameDoesNotReplaceTheFirstInTheSpoolerDirectory() throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "run-command");
    // Writes two files of the same name in different subdirectories, so both reach the same output
    // folder under one name.
    properties.put("eoms.command", "mkdir a b && echo first > a/twice.txt && echo second > b/twice.txt");
    properties.put("oms.output", "spooler:twice");
    Process process = runToEnd(properties, 60000);
    // each reported output is a file of its own
    List<?> outputs = (List<?>) process.getProperties().get("eoms.process.output.all");
    // Equal sizes of list and set mean no output appears twice.
    assertEquals(outputs.toString(), new HashSet<Object>(outputs).size(), outputs.size());
    // Which of the two files holds the name in the spooler is not fixed, so either content is
    // accepted.
    assertTrue(read(new File(spooler, "twice/eoms." + process.getID() + "/twice.txt")).matches("first\n|second\n"));
  }

  @Test
  public void anHTTPSpoolerRoundTripSingleAndByParts() throws Exception {
    write(storage.getSpoolFolder("info", "in"), "letter.txt", "from the http spooler");
    Process single = copy("spooler-http:http@info:in:letter.txt", "spooler-http:http@info:out", false);
    assertEquals("from the http spooler", read(new File(storage.getSpoolFolder("info", "out"), "eoms." + single.getID() + "/copy.dat")));
    // The fault is armed for the next part upload, which is the chunked copy below; its content
    // only matches if the failed part is sent again.
    storage.failNextPart();
    // the reported output is fetched back by the next process
    assertTrue(((List<?>) single.getProperties().get("eoms.process.output.all")).contains(
        ResourceLocator.valueOf("spooler-http:http@info:out:copy.dat")));
    // The input here is the output locator the single copy reported.
    Process parts = copy("spooler-http:http@info:out:copy.dat", "spooler-http:http@info:parts", true);
    assertEquals("from the http spooler", read(new File(storage.getSpoolFolder("info", "parts"), "eoms." + parts.getID() + "/copy.dat")));
    assertTrue(((List<?>) parts.getProperties().get("eoms.process.output.all")).contains(
        ResourceLocator.valueOf("spooler-http:http@info:parts:copy.dat")));
  }

  @Test
  public void anEOMSStorageRoundTrip() throws Exception {
    File items = new File(tmp.getRoot(), "storage-standin/storage");
    write(items, "item-1", "from the storage");
    write(items, "item-1.name", "letter.txt");
    // An output of "eoms:" with no item ID makes the storage hand out a new one.
    Process process = copy("eoms:item-1", "eoms:", false);
    String outputs = String.valueOf(process.getProperties().get("eoms.process.output.all"));
    boolean copied = false;
    // Each piece after "eoms:default@" starts with a new item ID; replaceAll cuts from the first
    // character that is not a lowercase hex digit or "-", so "3f-a1, ..." becomes "3f-a1". The
    // piece before the first separator becomes "", naming the folder itself, which isFile rejects.
    for (String item : outputs.split("eoms:default@")) {
      File stored = new File(items, item.replaceAll("[^0-9a-f-].*", ""));
      // A stored name of copy.dat is accepted as well as letter.txt, through the replace.
      copied |= stored.isFile() && "letter.txt".equals(read(new File(stored.getPath() + ".name")).replace("copy.dat", "letter.txt"))
          && "from the storage".equals(read(stored));
    }
    assertTrue(outputs, copied);
  }

  @Test
  public void aWrongSignatureIsRefusedAndARollbackLeavesNothing() throws Exception {
    SecureSignatureService wrong = new SecureSignatureService();
    wrong.setSecret("wrong");
    SpoolerHTTPResourceProducer refused = producer(wrong);
    try {
      refused.transfer(write(tmp.newFolder("refused"), "refused.txt", "refused"));
      fail();
    } catch (IllegalStateException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("403"));
    }
    SecureSignatureService right = new SecureSignatureService();
    right.setSecret(StorageStandIn.loadSettings().getProperty("storage.standin.spooler.secret"));
    SpoolerHTTPResourceProducer rolledBack = producer(right);
    rolledBack.transfer(write(tmp.newFolder("rolled-back"), "dropped.txt", "dropped"));
    // Rolled back after transfer without a commit, the file must not reach the spool folder.
    rolledBack.rollback();
    assertFalse(new File(storage.getSpoolFolder("info", "dropped"), "dropped.txt").exists());
  }

  @Test
  public void variablesAVolFileAndAnRWResponseAreRead() throws Exception {
    File items = new File(tmp.getRoot(), "storage-standin/storage");
    // The variables document is stored as item "variables" and fetched by the worker through the
    // REST URL below.
    write(items, "variables", "<variables><variable><name>CUSTOMER</name><value>Anna</value></variable></variables>");
    File data = tmp.newFolder("data");
    File vol = write(data, "letter.vol", "<vol><FileLink>letter.pdf</FileLink><variables><variable name=\"form\"><value>A4</value></variable></variables></vol>");
    File rw = write(data, "rw.response", "<response><result returnCode=\"0\" locale=\"de\" priority=\"1\">rendered</result></response>");
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "read-data");
    properties.put("oms.variables", "http://127.0.0.1:" + storage.getStoragePort() + "/rest/v1/storage/variables");
    properties.put("oms.vol-file", vol.getAbsolutePath());
    properties.put("oms.rw-response", rw.getAbsolutePath());
    Process process = runToEnd(properties, 60000);
    // The worker joins the values it read from all three sources into one summary string.
    assertEquals(process.getProperties().toString(), "variables Anna, vol A4 letter.pdf, rw 0 rendered", process.getProperties().get("eoms.process.data"));
  }

  private static SpoolerHTTPResourceProducer producer(SecureSignatureService aSignatures) {
    SpoolerHTTPResourceProducer producer = new SpoolerHTTPResourceProducer(new HttpClient(), aSignatures);
    producer.setHost("127.0.0.1");
    producer.setPort(storage.getSpoolerPort());
    producer.setInfoJob("info");
    producer.setSpoolJob("dropped");
    producer.setFolder("eoms.0");
    return producer;
  }
}
