/*
 * The web and remoting jobs (2, 4, 9 to 15): web-context.xml served by Spring's DispatcherServlet in
 * an embedded Jetty on loopback, called over HTTP and through the clients of web-client-context.xml.
 */
package midstream.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import static midstream.framework.TestSupport.assertLogged;
import static midstream.framework.TestSupport.assertStartupFails;
import static midstream.framework.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebJobsTest {

  public interface EchoService {
    String echo(String text);
  }

  public interface XmlEchoService {
    EchoResponse echoXml(EchoRequest request);
  }

  public static class EchoRequest {
    public String text;
  }

  public static class EchoResponse {
    public String text;
  }

  /** Echoes its input; the text "fail" makes it throw. */
  public static class Echo implements EchoService, XmlEchoService {
    public String echo(String text) {
      if ("fail".equals(text)) {
        throw new IllegalStateException("failed on request");
      }
      return text;
    }
    public EchoResponse echoXml(EchoRequest request) {
      EchoResponse response = new EchoResponse();
      // Goes through echo, so "fail" in an XML request throws the same exception.
      response.text = echo(request.text);
      return response;
    }
  }

  static Server server;
  /**
   * Created here rather than by Jetty, so configurationIsReloadedInPlace can reach its web
   * application context.
   */
  static DispatcherServlet servlet = new DispatcherServlet();
  static ClassPathXmlApplicationContext clients;
  static File configFile;
  static String url;

  @BeforeClass
  public static void start() throws Exception {
    // A temp file rather than a classpath resource, because the reload test rewrites it;
    // web.configFile is set before the server starts so the web context can read it.
    configFile = File.createTempFile("app-config", ".xml");
    configFile.deleteOnExit();
    write(configFile, "<config><greeting>hello</greeting></config>");
    System.setProperty("web.configFile", configFile.getAbsolutePath());
    // Port 0 on loopback lets the system choose a free port; the real one is read back from the
    // first connector once the server has started.
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler handler = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(servlet);
    holder.setInitParameter("contextConfigLocation", "classpath:midstream/framework/web-context.xml");
    // A positive init order makes the servlet load web-context.xml during server.start rather than
    // on the first request, so its context exists before any test runs.
    holder.setInitOrder(1);
    handler.addServlet(holder, "/*");
    server.setHandler(handler);
    server.start();
    url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
      + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    System.setProperty("web.url", url);
    // Built only after web.url holds the real port.
    clients = new ClassPathXmlApplicationContext("midstream/framework/web-client-context.xml");
  }

  @AfterClass
  public static void stop() throws Exception {
    clients.close();
    server.stop();
  }

  static void write(File file, String text) throws IOException {
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
  }

  /** GETs the path, or POSTs the body to it when there is one, and returns the response body. */
  static String http(String path, String contentType, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
    }
    // HttpURLConnection.getInputStream throws for status 400 and above, so those replies are read
    // from the error stream, letting tests check failure bodies.
    InputStream in = connection.getResponseCode() < 400
      ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character is
    // never split.
    for (int b; (b = in.read()) != -1; ) {
      bytes.write(b);
    }
    return bytes.toString("UTF-8");
  }

  @Test
  public void monitoringReportHoldsLoggedEvents() throws Exception {
    ((EchoService) clients.getBean("echoClient")).echo("monitored");
    // The report is expected to name the event id of the call just made.
    String report = http("/monitoring", null, null);
    assertTrue(report, report.contains("EchoService.echo"));
  }

  @Test
  public void configurationIsReloadedInPlace() throws Exception {
    XMLConfiguration configuration =
      (XMLConfiguration) servlet.getWebApplicationContext().getBean("configuration");
    // Rewrites the file before the reload; the XMLConfiguration fetched above must then show the
    // new value, so it is reloaded in place rather than replaced.
    write(configFile, "<config><greeting>changed</greeting></config>");
    assertEquals("The configuration has been reloaded successfully.", http("/reload", null, null).trim());
    assertEquals("changed", configuration.getString("greeting"));
    assertLogged("/reload.reload");
    // Truncated XML: the reload must fail, log ERR and leave the previous value "changed" in
    // place.
    write(configFile, "<config><greeting>");
    assertTrue(http("/reload", null, null).startsWith("Unable to reload configuration due to: "));
    assertTrue(logged("ERR", "/reload.reload"));
    assertEquals("changed", configuration.getString("greeting"));
  }

  @Test
  public void httpInvokerCallsAndExceptionsReachTheCaller() {
    EchoService client = (EchoService) clients.getBean("echoClient");
    assertEquals("hi", client.echo("hi"));
    try {
      client.echo("fail");
      fail("no exception");
    } catch (IllegalStateException e) {
      // The server-side exception reaches the caller with its type and message intact.
      assertEquals("failed on request", e.getMessage());
    }
    assertLogged("EchoService.echo");
  }

  @Test
  public void xmlInvokerAnswersXml() throws Exception {
    String type = "text/xml";
    String answer = http("/xml", type, "<echoRequest><text>hi</text></echoRequest>");
    assertTrue(answer, answer.contains("<echoResponse><text>hi</text></echoResponse>"));
    assertLogged("XmlEchoService.echoXml");
    // An unparseable request gets back an exception element naming the JiBX parser exception.
    answer = http("/xml", type, "<echoRequest><text>");
    assertTrue(answer, answer.contains("<exception><type>org.jibx.runtime.JiBXException</type>"));
    answer = http("/xml", type, "<echoRequest><text>fail</text></echoRequest>");
    assertTrue(answer, answer.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><exception>"));
    assertTrue(answer, answer.contains("failed on request"));
    // A service failure's reply carries its message but no stack frame lines.
    assertFalse(answer, answer.contains("\tat "));
    String[] properties = {
      "<property name='serviceMethod' value='echoXml'/>",
      "<property name='requestClass' value='midstream.framework.WebJobsTest$EchoRequest'/>",
      "<property name='responseClass' value='midstream.framework.WebJobsTest$EchoResponse'/>"};
    String[] messages = {"service method", "request class", "response class"};
    // Each pass leaves out one of the three properties; for example missing = 1 drops requestClass
    // and expects "A valid request class must be specified".
    for (int missing = 0; missing < 3; missing++) {
      String beans = "<bean class='midstream.framework.remoting.xmlinvoker.XmlHttpInvokerServiceExporter'>"
        + "<property name='service'><bean class='midstream.framework.WebJobsTest$Echo'/></property>"
        + "<property name='serviceInterface' value='midstream.framework.WebJobsTest$XmlEchoService'/>";
      for (int i = 0; i < 3; i++) {
        // The remaining properties keep their listed order.
        beans += i == missing ? "" : properties[i];
      }
      assertStartupFails(beans + "</bean>", "A valid " + messages[missing] + " must be specified");
    }
  }

  @Test
  public void xmlRpcClientCallsTheExporter() throws Exception {
    XmlRpcClient client = (XmlRpcClient) clients.getBean("xmlRpcClient");
    assertEquals("hi", client.execute("EchoService.echo", new Object[] {"hi"}));
    try {
      client.execute("EchoService.echo", new Object[] {"fail"});
      fail("no fault");
    } catch (XmlRpcException e) {
      assertEquals(-32500, e.code);
    }
    assertLogged("xmlRpcClient.execute");
    assertLogged("EchoService.echo");
    // The failing call is logged on the server side as ERR under the service's event id, besides
    // its BEG and END lines.
    assertTrue(logged("ERR", "EchoService.echo"));
  }

  @Test
  public void soapExporterAnswersAndServesWsdl() throws Exception {
    // A SOAP 1.1 envelope whose echo element carries the argument as in0; only the echoed text is
    // checked in the reply.
    String answer = http("/soap", "text/xml; charset=UTF-8",
      "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
      + "<echo xmlns='urn:echo'><in0>hi soap</in0></echo></soap:Body></soap:Envelope>");
    assertTrue(answer, answer.contains(">hi soap</"));
    assertLogged("EchoService.echo");
    // The same path with ?wsdl must return a WSDL document.
    assertTrue(http("/soap?wsdl", null, null).contains("wsdl:definitions"));
  }

  @Test
  public void httpClientCallsAreLoggedWithTimeouts() throws Exception {
    HttpClient client = (HttpClient) clients.getBean("httpClient");
    assertEquals(200, client.executeMethod(new GetMethod(url + "/monitoring")));
    assertLogged("httpClient.executeMethod");
    // The timeouts are read from the connection manager's params, where the client context is
    // expected to have set 3000 ms to connect and 4000 ms per read.
    HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
    assertEquals(3000, params.getConnectionTimeout());
    assertEquals(4000, params.getSoTimeout());
  }
}
