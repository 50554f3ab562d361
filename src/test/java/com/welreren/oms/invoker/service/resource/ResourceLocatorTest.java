/*
 * Checks that ResourceLocator.valueOf turns each locator kind's toString text back into the same
 * subclass with the same fields. It also checks that destinations lacking their last field still
 * expose system and fields, and that text with an unknown prefix or a missing field is refused.
 * Every kind goes through roundTrip, which compares class and text before the test checks the
 * fields on the parsed copy.
 */
package com.welreren.oms.invoker.service.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import org.junit.Test;

public class ResourceLocatorTest {

  /**
   * Writes the locator as text and parses it through the common entry point, not the subclass's
   * own valueOf. Equal class and equal text prove the prefix chose the right kind and that no
   * field was lost.
   */
  private static ResourceLocator roundTrip(ResourceLocator aLocator) {
    ResourceLocator read = ResourceLocator.valueOf(aLocator.toString());
    assertEquals(aLocator.getClass(), read.getClass());
    assertEquals(aLocator.toString(), read.toString());
    return read;
  }

  @Test
  public void eachKindReadsBackWhatItWrites() {
    LocalResourceLocator local = (LocalResourceLocator) roundTrip(new LocalResourceLocator(42, "out:1.pdf"));
    assertEquals(42, local.getID());
    assertEquals("out:1.pdf", local.getFileName());

    SpoolerResourceLocator spooler = (SpoolerResourceLocator) roundTrip(new SpoolerResourceLocator("C:/spool", "a.dat"));
    assertEquals("C:/spool", spooler.getDataHome());
    assertEquals("a.dat", spooler.getFileName());

    SpoolerHTTPResourceLocator http = (SpoolerHTTPResourceLocator) roundTrip(new SpoolerHTTPResourceLocator("info", "spool", "b.dat"));
    assertEquals("info", http.getInfoJob());
    assertEquals("spool", http.getSpoolJob());
    assertEquals("b.dat", http.getFileName());

    // storage sets the system this locator names, so getSystem returns "store2" rather than the
    // "default" fallback it is given.
    EOMSResourceLocator eoms = (EOMSResourceLocator) roundTrip(new EOMSResourceLocator("item-7").storage("store2"));
    assertEquals("item-7", eoms.getID());
    assertEquals("store2", eoms.getSystem("default"));
  }

  @Test
  public void destinationWithoutLastFieldNamesItsSystem() {
    // UploadElement appends the last field to a destination such as these
    assertEquals("default", LocalResourceLocator.valueOf(LocalResourceLocator.PREFIX + ":parser-stub.dat").getSystem("default"));
    // The "s2@" before the info job names the system. With the stub file name appended, the
    // remaining fields still parse to spool job "spool".
    SpoolerHTTPResourceLocator http = SpoolerHTTPResourceLocator.valueOf("spooler-http:s2@info:spool" + ":parser-stub.dat");
    assertEquals("s2", http.getSystem("default"));
    assertEquals("spool", http.getSpoolJob());
    assertEquals("/data", SpoolerResourceLocator.valueOf("spooler:/data" + ":parser-stub.dat").getDataHome());
  }

  @Test
  public void noPrefixIsAPrefixOfAnother() {
    // "spooler-http" begins with "spooler", so a parse that tried the shorter prefix first would
    // pick the wrong class; each text must yield its own type.
    assertTrue(ResourceLocator.valueOf("spooler-http:i:s:f") instanceof SpoolerHTTPResourceLocator);
    assertTrue(ResourceLocator.valueOf("spooler:/d:f") instanceof SpoolerResourceLocator);
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownPrefixIsRefused() {
    ResourceLocator.valueOf("ftp:host:file");
  }

  @Test(expected = IllegalArgumentException.class)
  public void missingFieldIsRefused() {
    // spooler-http needs info job, spool job and file name; two fields are too few.
    ResourceLocator.valueOf("spooler-http:info:file");
  }
}
