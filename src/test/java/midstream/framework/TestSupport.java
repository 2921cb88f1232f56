/*
 * Test helpers: collects the lines that EventLogger writes to the "event-logger" log4j logger, and
 * starts a Spring context from bean XML to see it fail at startup.
 */
package midstream.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public final class TestSupport {

  /** Every message logged on "event-logger" since the class was loaded. */
  public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

  /** The log4j appender that log4j.properties puts on "event-logger". */
  public static class Events extends AppenderSkeleton {
    protected void append(LoggingEvent event) {
      EVENTS.add(event.getRenderedMessage());
    }
    public void close() {
    }
    public boolean requiresLayout() {
      return false;
    }
  }


  /** True when a line of the given kind (BEG, ERR or END) was logged for the event id. */
  public static boolean logged(String kind, String eventId) {
    for (String line : EVENTS) {
      String[] fields = line.split("\\|");
      if (fields[0].equals(kind) && fields[2].equals(eventId)) {
        return true;
      }
    }
    return false;
  }


  /** Asserts that BEG and END lines were logged for the event id. */
  public static void assertLogged(String eventId) {
    assertTrue("BEG " + eventId + " in " + EVENTS, logged("BEG", eventId));
    assertTrue("END " + eventId + " in " + EVENTS, logged("END", eventId));
  }


  /** Starts a context of the given bean definitions and asserts it fails with this message. */
  public static void assertStartupFails(String beans, String message) {
    GenericApplicationContext context = new GenericApplicationContext();
    new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ByteArrayResource((
      "<beans xmlns='http://www.springframework.org/schema/beans'"
      + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='"
      + "http://www.springframework.org/schema/beans"
      + " http://www.springframework.org/schema/beans/spring-beans-2.5.xsd'>"
      + beans + "</beans>").getBytes()));
    try {
      context.refresh();
      fail("the context started");
    } catch (Exception e) {
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      assertEquals(IllegalArgumentException.class, cause.getClass());
      assertTrue(cause.getMessage(), cause.getMessage().contains(message));
    }
  }


  private TestSupport() {
  }
}
