/*
 * Reloads the shared XMLConfiguration in place on request and writes a one-line outcome to the
 * response. Begin, error and end events are logged under the bean name plus ".reload". Beans
 * holding the same configuration object see the new values, because the instance is cleared and
 * refilled rather than replaced.
 */
package midstream.framework.configuration;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import midstream.framework.logging.EventLogger;

import org.apache.commons.configuration.XMLConfiguration;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Simple controller for handling configuration reload.
 */
@SuppressWarnings({"unchecked"})
public class ConfigurationController extends MultiActionController implements BeanNameAware {

  private String beanName;
  private XMLConfiguration configuration;


  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }


  public void setConfiguration(XMLConfiguration configuration) {
    this.configuration = configuration;
  }


  public ModelAndView reload(
      HttpServletRequest request, HttpServletResponse response) {

    final EventLogger log = new EventLogger(beanName + ".reload");
    String result = "The configuration has been reloaded successfully.";
    try {
      log.logBegin();
      // The file is first loaded into a copy, so a file that cannot be read leaves the
      // configuration as it was; clearing then drops keys that are no longer in the file.
      // Readers wait on the reload lock, so they never see the configuration half filled.
      synchronized (configuration.getReloadLock()) {
        ((XMLConfiguration) configuration.clone()).load(configuration.getFileName());
        configuration.clear();
        configuration.load(configuration.getFileName());
      }

    } catch (Throwable th) {
      log.logError(th);
      final StringWriter sr = new StringWriter();
      th.printStackTrace(new PrintWriter(sr));
      // The full stack trace goes into the response text, so the caller sees the cause without
      // reading the server log.
      result = String.format(
          "Unable to reload configuration due to: %s", sr.getBuffer().toString());

    } finally {
      try {
        // Write failures are swallowed so that logEnd still runs.
        response.getWriter().println(result);
      } catch (IOException e) {}
      log.logEnd();
    }
    // Null tells Spring MVC the response is already written and no view is rendered.
    return null;
  }
}
