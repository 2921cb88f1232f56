package midstream.framework.remoting.client;

import java.io.IOException;

/**
 * A generic socket client designed to provide a simple API
 * for most socket needs.
 */
public interface SocketClient {

  /** Delegate-driven request and response handling. */
  void execute(SocketClientDelegate delegate) throws IOException;

  /** Byte-copy-driven request and response handling. */
  byte[] execute(byte[] request) throws IOException;
}
