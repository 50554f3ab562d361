/*
 * Writes and reads back the worker protocol messages through one shared XStream that carries the
 * Jersey converters and this package's converters. Requests are read straight back, as a worker
 * sends them. Responses, worker descriptors and bare Properties are read through viaEnvelope,
 * inside the eoms element the server wraps around them. Each test builds a message, round-trips it
 * and compares the fields that must survive: ids, enums, dates, nested lists, map keys and strings
 * holding markup.
 */
package com.welreren.oms.invoker.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.rest.jersey.UpdateRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateResponseConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkResponseConverter;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.XStream;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * What one side writes the other reads: the server answers inside an "eoms" envelope.
 */
public class RestConvertersTest {
  /**
   * One instance writes and reads, so the aliases used for element names on output are the same
   * ones recognised on input.
   */
  private static final XStream XSTREAM = new XStream();
  static {
    // XStream only unmarshals types that are allowed. Opening the project's packages and java.*
    // lets lists, dates and maps inside process properties be read back.
    XSTREAM.allowTypesByWildcard(new String[] {"com.welreren.oms.**", "java.**"});
    // Each converter is paired with an alias that is the root element name toXML writes and
    // fromXML maps back to the class.
    XSTREAM.registerConverter(new WorkRequestConverter());
    XSTREAM.alias("workRequest", WorkRequest.class);
    XSTREAM.registerConverter(new WorkResponseConverter());
    XSTREAM.alias("workResponse", WorkResponse.class);
    XSTREAM.registerConverter(new UpdateRequestConverter());
    XSTREAM.alias("updateRequest", UpdateRequest.class);
    XSTREAM.registerConverter(new UpdateResponseConverter());
    XSTREAM.alias("updateResponse", UpdateResponse.class);
    XSTREAM.registerConverter(new WorkerConverterDetails());
    XSTREAM.alias("worker", WorkerDescriptor.class);
    XSTREAM.registerConverter(new WorkerPropertiesConverter());
    XSTREAM.alias("properties", Properties.class);
    // Lets fromXML turn an eoms element into an EOMSWrapper whose content is the converted child;
    // viaEnvelope depends on it.
    XSTREAM.registerConverter(new EOMSWrapperConverter());
    XSTREAM.alias("eoms", EOMSWrapper.class);
  }

  @SuppressWarnings("unchecked")
  private static <T> T viaEnvelope(T aObject) {
    // Wraps the written XML in <eoms>…</eoms> and unwraps the content after reading. The cast is
    // unchecked because the wrapper's type argument is not known at run time.
    return ((EOMSWrapper<T>) XSTREAM.fromXML("<eoms>" + XSTREAM.toXML(aObject) + "</eoms>")).getContent();
  }

  @SuppressWarnings("unchecked")
  @Test
  public void workRequest() {
    WorkRequest request = new WorkRequest();
    request.setWorkerID(7L);
    WorkerCapability capability = new WorkerCapability();
    capability.setCorrellationID(3);
    capability.setAvailable(2);
    Properties match = new Properties();
    match.setProperty("eoms.process", "render");
    capability.setProperties(match);
    request.setCapabilities(Collections.singleton(capability));
    request.setConsumerID(5L);

    // Requests are not wrapped, so they are read directly.
    WorkRequest read = (WorkRequest) XSTREAM.fromXML(XSTREAM.toXML(request));
    assertEquals(Long.valueOf(7), read.getWorkerID());
    assertEquals(Long.valueOf(5), read.getConsumerID());
    WorkerCapability readCapability = read.getCapabilities().iterator().next();
    assertEquals(3, readCapability.getCorrellationID());
    assertEquals(2, readCapability.getAvailable());
    assertEquals("render", readCapability.getProperties().getProperty("eoms.process"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void workResponseWithProcess() {
    Process process = new Process();
    process.setID(11);
    process.setStatus(ProcessStatus.ACTIVE);
    process.setPriority(4);
    process.setWorker(7L);
    // A fixed millisecond value, compared with Date.equals after reading, so the converter has to
    // keep the exact instant.
    process.setCreated(new Date(1000000000000L));
    ProcessResource resource = new ProcessResource();
    resource.setResourceID("local:1:in.dat");
    resource.setLockID(9L);
    process.setResources(Arrays.asList(resource));
    process.getProperties().put("eoms.process", "render");
    // Property values are not only strings; the list must come back equal element by element.
    process.getProperties().put("files", Arrays.asList("a", "b"));
    WorkResponseEntry entry = new WorkResponseEntry();
    entry.setCorrellationID(3);
    entry.setProcess(process);
    WorkResponse response = new WorkResponse();
    response.setSleep(500);
    response.setShouldShutdown(true);
    response.setEntries(Collections.singleton(entry));

    // Responses are read only through the envelope.
    WorkResponse read = viaEnvelope(response);
    assertEquals(500, read.getSleep());
    assertTrue(read.getShouldShutdown());
    WorkResponseEntry readEntry = read.getEntries().iterator().next();
    assertEquals(3, readEntry.getCorrellationID());
    Process readProcess = readEntry.getProcess();
    assertEquals(11, readProcess.getID());
    assertEquals(ProcessStatus.ACTIVE, readProcess.getStatus());
    assertEquals(4, readProcess.getPriority());
    assertEquals(Long.valueOf(7), readProcess.getWorker());
    assertEquals(new Date(1000000000000L), readProcess.getCreated());
    // terminated was never set and must stay null, not be filled in on reading.
    assertNull(readProcess.getTerminated());
    assertEquals("local:1:in.dat", readProcess.getResources().get(0).getResourceID());
    assertEquals(Long.valueOf(9), readProcess.getResources().get(0).getLockID());
    assertEquals("render", readProcess.getProperties().get("eoms.process"));
    assertEquals(Arrays.asList("a", "b"), readProcess.getProperties().get("files"));
  }

  @Test
  public void emptyWorkResponse() {
    // A response with nothing in it must read back with an empty entries collection; a null one
    // would make isEmpty throw.
    WorkResponse read = viaEnvelope(new WorkResponse());
    assertTrue(read.getEntries().isEmpty());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void updateRequest() {
    ProcessUpdate update = new ProcessUpdate(11, RuntimeProcessStatus.TERMINATED);
    update.setWaitForNextUpdate(3000);
    Map<String, Object> outputs = new HashMap<String, Object>();
    outputs.put("resources-created", Arrays.asList("local:12:out.pdf"));
    update.setProperties(outputs);
    UpdateRequest request = new UpdateRequest();
    // A single update in the set, so iteration order does not matter for the check below.
    request.setUpdates(new HashSet<ProcessUpdate>(Arrays.asList(update)));

    UpdateRequest read = (UpdateRequest) XSTREAM.fromXML(XSTREAM.toXML(request));
    ProcessUpdate readUpdate = read.getUpdates().iterator().next();
    assertEquals(11, readUpdate.getProcessID());
    assertEquals(RuntimeProcessStatus.TERMINATED, readUpdate.getStatus());
    assertEquals(3000, readUpdate.getWaitForNextUpdate());
    assertEquals(Arrays.asList("local:12:out.pdf"), readUpdate.getProperties().get("resources-created"));
  }

  @Test
  public void updateResponse() {
    UpdateResponse response = new UpdateResponse();
    response.setDefaultAction(RuntimeProcessAction.CONTINUE);
    // The key is a Long; get(11L) boxes to Long, so the map must be read back with Long keys or
    // the lookup returns null.
    response.setActions(Collections.singletonMap(11L, RuntimeProcessAction.ABORT));

    UpdateResponse read = viaEnvelope(response);
    assertEquals(RuntimeProcessAction.CONTINUE, read.getDefaultAction());
    assertEquals(RuntimeProcessAction.ABORT, read.getActions().get(11L));
  }

  @Test
  public void workerDescriptorAndProperties() {
    WorkerDescriptor descriptor = new WorkerDescriptor();
    descriptor.setID(7);
    descriptor.setName("host1");
    // Profiles and properties are filled through the live collections the getters return.
    descriptor.getProfiles().add("render");
    descriptor.getProperties().setProperty("cpu.load", "0.5");

    WorkerDescriptor read = viaEnvelope(descriptor);
    assertEquals(7, read.getID());
    assertEquals("host1", read.getName());
    assertEquals(Collections.singleton("render"), read.getProfiles());
    // The cpu.load property comes back through getCPULoad.
    assertEquals("0.5", read.getCPULoad());

    Properties update = new Properties();
    // The value contains markup characters, so it must be escaped when written and restored when
    // read.
    update.setProperty("ram.free", "<1>");
    // Bare Properties go through the envelope too, using the "properties" alias and
    // WorkerPropertiesConverter.
    assertEquals("<1>", viaEnvelope(update).getProperty("ram.free"));
  }
}
