/*
 * Opens a new plain or SSL socket for each request, writes the request, reads the response and
 * closes the connection. Each call is timed with EventLogger under the bean name plus
 * "execute[delegate]" or "execute[byte]". Both public execute methods lead into doExecute, which
 * takes either a delegate that writes and reads the streams itself, or a byte array that is sent
 * whole with the reply read to end of stream. On every secure call the key store is read again
 * from its file.
 */
package midstream.framework.remoting.client;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import midstream.framework.logging.EventLogger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.FileCopyUtils;

/**
 * Generic implementation of the SocketClient.  Provides generic timeout and SSL handling.
 */
public class SocketClientImpl implements SocketClient, BeanNameAware {

  private final static Logger log = Logger.getLogger(SocketClientImpl.class);

  private String host;
  private int port;

  /**
   * Both timeouts are in seconds and converted to milliseconds where used, so the default 10
   * becomes 10000 ms.
   */
  private int connectionTimeout = 10;
  private int readTimeout = 10;

  /**
   * When true, secureProtocol, keyAlgorithm, keyStoreType and keyStoreLocation must all be set,
   * since doExecute passes each one to a JCA lookup or a file open.
   */
  private boolean secure;
  private String secureProtocol;
  private String keyAlgorithm;
  private String keyStoreType;
  private String keyStorePassphrase;
  private String keyStoreLocation;

  private String beanName;


  /** @see SocketClient */
  public void execute(SocketClientDelegate delegate) throws IOException {

    // The event name is fixed per overload, so the two modes appear as separate JAMon entries.
    final EventLogger log = new EventLogger(
      beanName + ".execute[delegate]");

    try {
      log.logBegin();
      this.doExecute(delegate, null);

    } catch (IOException ex) {
      // Only IOException is logged as ERR; a runtime exception, such as one thrown by a delegate,
      // still ends the event in finally but gets no error line.
      log.logError(ex);
      throw ex;

    } finally {
      log.logEnd();
    }
  }


  /** @see SocketClient */
  public byte[] execute(byte[] bytes) throws IOException {

    final EventLogger log = new EventLogger(
      beanName + ".execute[byte]");

    try {
      log.logBegin();
      return this.doExecute(null, bytes);

    } catch (IOException ex) {
      log.logError(ex);
      throw ex;

    } finally {
      log.logEnd();
    }
  }


  /**
   * A non-null delegate takes precedence. With a null delegate the bytes must be non-null, or
   * out.write throws NullPointerException. In delegate mode the method returns null.
   */
  byte[] doExecute(SocketClientDelegate delegate, byte[] bytes) throws IOException {

    Socket socket = null;
    BufferedInputStream in = null;
    DataOutputStream out = null;
    try {
      if (this.secure) {
        try {
          SSLContext ctx = SSLContext.getInstance(secureProtocol);

          KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithm);
          KeyStore ks = KeyStore.getInstance(keyStoreType);
          // A null passphrase is passed through unchanged to both the key store load and the key
          // manager.
          final char[] passphrase = keyStorePassphrase == null ? null : keyStorePassphrase.toCharArray();
          // The stream is closed in its own finally, so the file is released even when loading
          // fails.
          final FileInputStream keyStoreIn = new FileInputStream(keyStoreLocation);
          try {
            ks.load(keyStoreIn, passphrase);
          } finally {
            keyStoreIn.close();
          }
          kmf.init(ks, passphrase);

          // The same key store also supplies the trust anchors used to check the server's
          // certificate chain.
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(keyAlgorithm);
          tmf.init(ks);

          // Null selects the platform's default SecureRandom.
          ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
          socket = this.createSecureSocket(ctx);

        } catch (Exception e) {
          // Any setup failure, such as a wrong key store path or an unknown algorithm, becomes an
          // IOException with the original as its cause, matching the method's signature.
          IOException ioe = new IOException("Unable to create secure socket");
          ioe.initCause(e);
          throw ioe;          
        }
      } else {
        socket = this.createSocket();
      }
      // The read timeout is set before connecting so it covers every later read; the connect
      // timeout is passed to connect itself.
      socket.setSoTimeout(readTimeout * 1000);

      socket.connect(new InetSocketAddress(host, port), connectionTimeout * 1000);

      in = new BufferedInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      if (delegate != null) {
        delegate.writeRequest(out);
      } else {
        out.write(bytes);
      }
      // The flush pushes out any buffered request bytes before waiting for the response.
      out.flush();

      if (delegate != null) {
        delegate.readResponse(in);
        return null;
      } else {
        // Reads until the server closes its side. A server that keeps the connection open makes
        // this block until the read timeout throws SocketTimeoutException.
        return FileCopyUtils.copyToByteArray(in);
      }

    } finally {
      // Each close is tried on its own and failures are only logged, so one failing close neither
      // skips the others nor hides an earlier exception.
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        log.warn("Error closing socket output stream", e);
      }
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        log.warn("Error closing socket input stream", e);
      }
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (IOException e) {
        log.warn("Error closing socket", e);
      }
    }
  }


  /**
   * The socket is returned unconnected so that doExecute can connect it with the connection
   * timeout; subclasses may override this to supply another socket.
   */
  protected Socket createSocket() throws IOException {
    return SocketFactory.getDefault().createSocket();
  }


  /**
   * Also returned unconnected; the SSL handshake starts only once the connected socket is first
   * used.
   */
  protected Socket createSecureSocket(SSLContext ctx) throws IOException {
    return ctx.getSocketFactory().createSocket();
  }


  public void setHost(String host) {
    this.host = host;
  }


  public void setPort(int port) {
    this.port = port;
  }


  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }


  public void setReadTimeout(int timeout) {
    this.readTimeout = timeout;
  }


  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public void setSecureProtocol(String secureProtocol) {
    this.secureProtocol = secureProtocol;
  }

  public void setKeyAlgorithm(String keyAlgorithm) {
    this.keyAlgorithm = keyAlgorithm;
  }

  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }

  public void setKeyStorePassphrase(String keyStorePassphrase) {
    this.keyStorePassphrase = keyStorePassphrase;
  }

  public void setKeyStoreLocation(String keyStoreLocation) {
    this.keyStoreLocation = keyStoreLocation;
  }

  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }
}
