package midstream.framework.remoting.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Delegate interface which must be implemented for working with the
 * {@link SocketClient}.
 */
public interface SocketClientDelegate {

  /** Implement this to write the delegate request. */
  void writeRequest(OutputStream stream) throws IOException;

  /** Implement this to read the delegate response. */
  void readResponse(InputStream stream) throws IOException;
}
