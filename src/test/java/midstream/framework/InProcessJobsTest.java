/*
 * The in-process jobs (1, 3, 5, 8, 16, 17, 18, 19), through inprocess-context.xml as a caller wires
 * them, and their startup failures.
 */
package midstream.framework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static midstream.framework.TestSupport.assertLogged;
import static midstream.framework.TestSupport.assertStartupFails;
import static midstream.framework.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jamonapi.MonitorFactory;

import midstream.framework.logging.EventLogger;
import midstream.framework.remoting.client.ServiceLocator;
import midstream.framework.remoting.client.SocketClient;
import midstream.framework.remoting.client.SocketClientDelegate;
import midstream.framework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import midstream.framework.test.util.TestEnvironmentUtils;

import org.apache.commons.configuration.XMLConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class InProcessJobsTest {

  /**
   * Only methods declared here count as interface methods: the test expects find to be logged,
   * while count, declared only on AccountDao, is expected to leave no BEG line.
   */
  public interface Dao {
    String find(String id);
  }

  public static class AccountDao implements Dao {
    public String find(String id) {
      return "account " + id;
    }
    public String count() {
      return "1";
    }
  }

  public static class Counter {
    /**
     * The latch starts at 2, so await returns true only after tick has run twice within its 5
     * second limit, which shows the timer task repeats rather than firing once.
     */
    final CountDownLatch ticked = new CountDownLatch(2);
    public void tick() {
      ticked.countDown();
    }
  }

  public static class EchoStub extends org.apache.axis.client.Stub {
    public String echo(String text) {
      return text;
    }
  }

  /**
   * Each call builds a new stub; the test expects the port handed back to carry a 5000 ms timeout
   * and to have its echo calls logged.
   */
  public static class EchoLocator extends org.apache.axis.client.Service {
    public EchoStub getEchoPort() {
      return new EchoStub();
    }
  }

  static ClassPathXmlApplicationContext context;
  static ServerSocket plainServer;
  static ServerSocket secureServer;

  @BeforeClass
  public static void start() throws Exception {
    TestEnvironmentUtils.initEnvironment();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Only the resource's URL path is kept, for the socket.keyStore property; the key store itself
    // is loaded from the stream below.
    String keyStore = InProcessJobsTest.class.getResource("/ssl/test.p12").getPath();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = InProcessJobsTest.class.getResourceAsStream("/ssl/test.p12")) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Only key managers are given, so the server presents the test key; null trust managers and
    // random source leave the JSSE defaults in place.
    ssl.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, with a backlog of 10 on loopback only; serve starts
    // the echo thread and hands back the same socket.
    plainServer = serve(new ServerSocket(0, 10, loopback));
    secureServer = serve(ssl.getServerSocketFactory().createServerSocket(0, 10, loopback));
    System.setProperty("socket.host", loopback.getHostAddress());
    System.setProperty("socket.port", String.valueOf(plainServer.getLocalPort()));
    System.setProperty("socket.securePort", String.valueOf(secureServer.getLocalPort()));
    System.setProperty("socket.keyStore", keyStore);
    // Binds a free port and closes it at once, so nothing listens there and a connection to it is
    // normally refused.
    ServerSocket closed = new ServerSocket(0, 1, loopback);
    closed.close();
    System.setProperty("socket.refusedPort", String.valueOf(closed.getLocalPort()));
    // Created last, once both servers listen and every socket.* property holds its port or path.
    context = new ClassPathXmlApplicationContext("midstream/framework/inprocess-context.xml");
  }

  /** Answers each request line with "echo:" and the line, then closes the connection. */
  static ServerSocket serve(final ServerSocket server) {
    Thread thread = new Thread() {
      public void run() {
        // Connections are served one at a time: one line in, one echo line out, then the socket
        // closes. A client that sends nothing gets echo:null, since readLine returns null. Closing
        // the server makes accept throw, and the loop then ends on isClosed.
        while (!server.isClosed()) {
          try (Socket socket = server.accept()) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            socket.getOutputStream().write(("echo:" + line + "\n").getBytes());
          } catch (IOException e) {
            // closed by the test, or a client that went away
          }
        }
      }
    };
    // Daemon, so a thread still blocked in accept never keeps the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  @AfterClass
  public static void stop() throws IOException {
    context.close();
    plainServer.close();
    secureServer.close();
  }

  @Test
  public void eventLoggerLogsLinesAndMonitors() {
    // Monitors are global to the JVM, so the hit count is read first and only the rise of one,
    // from the single logBegin/logEnd pair, is checked.
    double hits = MonitorFactory.getMonitor("job1", "ms.").getHits();
    EventLogger log = new EventLogger("job1");
    // Logged before logBegin; the assertFalse below expects this error to leave no line at all.
    log.logError(new IllegalStateException("before begin"));
    log.logBegin();
    log.logError(new IllegalStateException("broken"));
    log.logEnd();
    assertLogged("job1");
    // The END line is last, so the ERR line for "broken" sits just before it; the pattern wants
    // kind, a digits-digits field, the id and the message, split by bars.
    String err = TestSupport.EVENTS.get(TestSupport.EVENTS.size() - 2);
    assertTrue(err, err.matches("ERR\\|\\d+-\\d+\\|job1\\|broken"));
    assertFalse(TestSupport.EVENTS.toString().contains("before begin"));
    assertEquals(hits + 1, MonitorFactory.getMonitor("job1", "ms.").getHits(), 0);
  }

  @Test
  public void configurationIsReadFromTheConfDir() {
    assertEquals("Test", System.getProperty("MIDSTREAM_ENV"));
    XMLConfiguration configuration = (XMLConfiguration) context.getBean("configuration");
    assertEquals("hello", configuration.getString("greeting"));
    // A config location that does not exist must stop the context with a root
    // IllegalArgumentException containing "is invalid".
    assertStartupFails("<bean class='midstream.framework.configuration.CommonsConfigurationFactoryBean'>"
      + "<property name='configLocation' value='classpath:conf/missing.xml'/></bean>", "is invalid");
  }

  @Test
  public void daoLogsInterfaceMethodsOnly() {
    AccountDao dao = (AccountDao) context.getBean("accountDao");
    assertEquals("account 7", dao.find("7"));
    assertEquals("1", dao.count());
    assertLogged("accountDao.find");
    assertFalse(logged("BEG", "accountDao.count"));
    // A plain Object target implements no interface, so startup must fail with that message.
    assertStartupFails("<bean class='midstream.framework.jdbc.JdbcDaoSupportProxyFactoryBean'>"
      + "<property name='target'><bean class='java.lang.Object'/></property></bean>",
      "A target interface must be specified");
  }

  @Test
  public void timerTaskCallsAreLogged() throws InterruptedException {
    Counter counter = (Counter) context.getBean("counter");
    assertTrue(counter.ticked.await(5, TimeUnit.SECONDS));
    assertLogged("counterTask.tick");
    assertStartupFails("<bean class='midstream.framework.scheduling.timer.MethodInvokingTimerTaskFactoryBean'>"
      + "<property name='targetMethod' value='tick'/></bean>", "A target object is required");
  }

  @Test
  public void axisPortsGetTheTimeoutAndAreLogged() {
    EchoLocator locator = (EchoLocator) context.getBean("echoClient");
    EchoStub port = locator.getEchoPort();
    assertEquals(5000, port.getTimeout());
    assertEquals("hi", port.echo("hi"));
    assertLogged("echoClient.echo");
  }

  @Test
  public void socketClientSendsAndReceives() throws IOException {
    for (String name : new String[] {"socketClient", "secureSocketClient"}) {
      SocketClient client = (SocketClient) context.getBean(name);
      // The byte[] form returns the whole reply up to the close, newline included, because the
      // echo thread writes one line and then closes.
      assertEquals("echo:bytes\n", new String(client.execute("bytes\n".getBytes())));
      // One-element array as a holder, since the anonymous delegate can only capture final locals.
      final String[] answer = new String[1];
      client.execute(new SocketClientDelegate() {
        public void writeRequest(OutputStream stream) throws IOException {
          stream.write("delegate\n".getBytes());
        }
        public void readResponse(InputStream stream) throws IOException {
          answer[0] = new BufferedReader(new InputStreamReader(stream)).readLine();
        }
      });
      // readLine drops the newline that the byte[] form kept.
      assertEquals("echo:delegate", answer[0]);
      assertLogged(name + ".execute[byte]");
      assertLogged(name + ".execute[delegate]");
    }
  }

  @Test
  public void socketClientFailuresAreIOExceptions() {
    try {
      ((SocketClient) context.getBean("refusedSocketClient")).execute("refused\n".getBytes());
      fail("connected");
    } catch (IOException e) {
      assertTrue(logged("ERR", "refusedSocketClient.execute[byte]"));
    }
  }

  @Test
  public void serviceLocatorFindsAndChangesClients() throws Exception {
    assertTrue(ServiceLocator.getService("echoService") instanceof Dao);
    assertEquals("http://localhost:8080/echo", ServiceLocator.getServiceUrl("echoService"));
    ServiceLocator.setServiceUrl("echoService", "http://localhost:8081/echo");
    // The & form is expected to give the HttpInvokerProxyFactoryBean itself rather than the
    // client, so its URL shows the change made by setServiceUrl.
    HttpInvokerProxyFactoryBean factory = (HttpInvokerProxyFactoryBean) ServiceLocator.getService("&echoService");
    assertEquals("http://localhost:8081/echo", factory.getServiceUrl());
    try {
      ServiceLocator.getService("unknown");
      fail();
    } catch (ServiceLocator.ServiceException e) {
      assertTrue(e.getMessage().contains("unknown"));
    }
  }
}
