/*
 * Tests building a submit command from options and parsing the answer line of a submit.
 */
package com.welreren.oms.aki.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.AKISubmitResult;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SubmitCallTest {

  @Test
  public void flagOptionsPassOnlyTheirKey() throws Exception {
    Map<String, String> options = new LinkedHashMap<String, String>();
    options.put("-f", "in.ps");
    options.put("-hold", "");
    // The command splits at the separator into separate arguments, and an option with an empty
    // value adds only its key. build joins everything with a trailing separator.
    BuildSubmitCallString builder = new BuildSubmitCallString("netxom submit", " ");
    assertEquals(Arrays.asList("netxom", "submit", "-f", "in.ps", "-hold"),
        builder.buildArguments(options));
    assertEquals("netxom submit -f in.ps -hold ", builder.build(options));
  }

  @Test
  public void parsesAnswerWithEscapedBlank() throws Exception {
    AKISubmitResult result =
        new SubmitResultParser("2.00").parseSubmitResult("2.00 1 3 SP\\ 42 queued");
    assertEquals(1, result.getClassCode());
    assertEquals(3, result.getAreaCode());
    assertEquals("SP\\ 42", result.getNtSpoolID());
    assertEquals("queued", result.getMessage());
  }

  @Test
  public void rejectsWrongVersionAndOutOfRangeClass() throws Exception {
    SubmitResultParser parser = new SubmitResultParser("2.00");
    // Each line must throw: one has the wrong version, one has class code 5, and one has no
    // message field.
    for (String line : new String[] {"1.00 1 3 SP1 ok", "2.00 5 3 SP1 ok", "2.00 1 3 SP1"}) {
      try {
        parser.parseSubmitResult(line);
        fail(line);
      } catch (AKIServiceException expected) {
      }
    }
  }
}
