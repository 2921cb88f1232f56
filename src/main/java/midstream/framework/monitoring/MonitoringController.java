/*
 * Serves the JAMon report, which holds the statistics accumulated by EventLogger monitors, as the
 * raw response body.
 */
package midstream.framework.monitoring;

import com.jamonapi.MonitorFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Simple controller which returns the JAMon report.
 */
public class MonitoringController extends AbstractController {

  /** @see org.springframework.web.servlet.mvc.AbstractController */
  protected ModelAndView handleRequestInternal(
      HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws Exception {

    httpServletResponse
      .getWriter()
      .write(MonitorFactory.getReport());

    // Null tells Spring MVC the response is complete and no view is rendered.
    return null;
  }
}
