/*
 * Camel processor that accepts every exchange and leaves it unchanged.
 */
package de.welreren.rs.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class CamelVoidProcessor implements Processor {

  @Override
  public void process (Exchange aExchange) throws Exception {
  }

}
