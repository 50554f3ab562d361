package de.welreren.rs.core.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * SpringContextLocator catches {@link ApplicationContext}s as soon as created
 * by spring.
 * 
 * 
 */
public class SpringContextLocator implements ApplicationContextAware {

  private static ApplicationContext CTX;

  /**
   * this method is called by spring on bean initialization and sets the context
   */
  public void setApplicationContext(final ApplicationContext aContext) throws BeansException {
    CTX = aContext;
  }

  /**
   * returns the application context
   * 
   * @return the application context
   */
  public static ApplicationContext getContext() {
    if (CTX == null) {
      throw new RuntimeException("application context unknown");
    }
    return CTX;
  }
}
