/*
 * Sets the MIDSTREAM_ENV and CONF_DIR system properties to fixed test values.
 */
package midstream.framework.test.util;

public final class TestEnvironmentUtils {

  public static void initEnvironment() {
    System.setProperty("MIDSTREAM_ENV", "Test");
    System.setProperty("CONF_DIR", "conf");
  }


  private TestEnvironmentUtils() {
  }

}
