/*
 * The JMS jobs (6, 7) through jms-context.xml: a proxied JmsTemplate sends to this project's
 * DefaultMessageListenerContainer over an embedded ActiveMQ broker.
 */
package midstream.framework;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import static midstream.framework.TestSupport.assertLogged;
import static midstream.framework.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.listener.SessionAwareMessageListener;

public class JmsJobsTest {

  /** Records each text and each JMSException; "throw" and "jms" make onMessage fail. */
  public static class Listener implements SessionAwareMessageListener, ExceptionListener {
    /**
     * Holds received texts and exception messages in arrival order; filled on the listener's
     * threads and drained by next on the test thread, hence a blocking queue.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public void onMessage(Message message, Session session) throws JMSException {
      String text = ((TextMessage) message).getText();
      received.add(text);
      if ("throw".equals(text)) {
        throw new IllegalStateException("listener failed");
      }
      if ("jms".equals(text)) {
        // The test expects this exception to come back through onException, so its message follows
        // "jms" in the queue.
        throw new JMSException("listener JMS failure");
      }
    }

    public void onException(JMSException exception) {
      received.add(exception.getMessage());
    }
  }

  static ClassPathXmlApplicationContext context;
  static JmsTemplate sender;
  static Listener listener;

  @BeforeClass
  public static void start() {
    context = new ClassPathXmlApplicationContext("midstream/framework/jms-context.xml");
    sender = (JmsTemplate) context.getBean("jmsSender");
    listener = (Listener) context.getBean("listener");
  }

  @AfterClass
  public static void stop() {
    context.close();
  }

  static void send(final String text) {
    sender.send(new MessageCreator() {
      public Message createMessage(Session session) throws JMSException {
        return session.createTextMessage(text);
      }
    });
  }

  static String next() throws InterruptedException {
    // Waits up to 10 seconds; on timeout poll returns null, which then fails the caller's
    // assertEquals.
    return listener.received.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void sentMessagesReachTheListener() throws InterruptedException {
    send("sent");
    assertEquals("sent", next());
    // Goes through the same template bean; the test expects a plain String to arrive as a
    // TextMessage with that text.
    sender.convertAndSend("converted");
    assertEquals("converted", next());
    assertLogged("jmsSender.send");
    assertLogged("jobsListener.onMessage");
  }

  @Test
  public void listenerFailuresAreLogged() throws InterruptedException {
    send("throw");
    assertEquals("throw", next());
    send("jms");
    assertEquals("jms", next());
    // The message of the JMSException thrown for "jms", added to the queue by onException.
    assertEquals("listener JMS failure", next());
    assertTrue(logged("ERR", "jobsListener.onMessage"));
    // the listener thread logs END only once onException has returned
    for (int wait = 0; wait < 50 && !logged("END", "jobsListener.onException"); wait++) {
      Thread.sleep(100);
    }
    assertLogged("jobsListener.onException");
  }
}
