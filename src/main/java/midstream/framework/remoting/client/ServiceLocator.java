/*
 * Keeps one process-wide Spring context built from every clientContext.xml found under META-INF on
 * the classpath, and hands out its beans by name. The serviceUrl property of a bean definition can
 * be read, and changed by registering a property override and refreshing the whole context. All
 * three methods synchronize on the class, so a lookup cannot interleave with a refresh. Failures
 * are wrapped in ServiceException.
 */
package midstream.framework.remoting.client;

import java.util.Properties;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.PropertyOverrideConfigurer;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Provides remote service lookup and service URL management for the
 * contexts defined in the framework's clientContext.xml.
 */
public final class ServiceLocator {

  public static class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) {
      super(message, cause);
    }
  }


  /**
   * Created once at class load; an exception there makes the class fail to initialize.
   */
  static AbstractXmlApplicationContext context;


  static {
    // The classpath*: prefix with ** collects matching files from every jar and directory, so each
    // module can contribute its own client beans.
    context = new ClassPathXmlApplicationContext(
      new String[] {"classpath*:/META-INF/**/clientContext.xml"});
  }


  /**
   * Returns the named service bean from the framework's client context
   *
   * @param serviceName identifier of the service
   * @return matching service
   * @throws ServiceException when the service is not accessible
   */
  public static synchronized Object getService(String serviceName)
      throws ServiceException {

    try {
      return context.getBean(serviceName);
    } catch (Exception e) {
      // Every lookup failure, including an unknown bean name, surfaces as the checked
      // ServiceException with the cause kept.
      throw new ServiceException("Unable to retrieve service: " + serviceName, e);
    }
  }


  /**
   * Returns the configured URL of the named service.
   *
   * @param serviceName identifier of the service
   * @return service URL as configured
   * @throws ServiceException when the service is not available
   */
  public static synchronized String getServiceUrl(String serviceName)
      throws ServiceException {
    try {
      // Reads the bean definition rather than the bean instance. If the definition has no
      // serviceUrl, getPropertyValue returns null, and the resulting NullPointerException is
      // wrapped as a ServiceException.
      MutablePropertyValues propertyValues = context
        .getBeanFactory()
        .getBeanDefinition(serviceName)
        .getPropertyValues();
      // A value read from XML is held as a TypedStringValue, one set by an override as a String.
      Object value = propertyValues.getPropertyValue("serviceUrl").getValue();
      return (String) (value instanceof TypedStringValue
        ? ((TypedStringValue) value).getValue() : value);
    } catch (Exception e) {
      throw new ServiceException(
        "Unable to retrieve the service URL for: " + serviceName, e);
    }
  }


  /**
   * Sets the proxy URL for the given service.
   * The context is refreshed following the URL change.  If the current
   * URL matches the new one provided, the refresh operation is skipped.
   *
   * @param serviceName identifier of the service
   * @param url proxy URL of the service
   * @throws ServiceException when the proxy URL cannot be refreshed
   */
  public static synchronized void setServiceUrl(
      String serviceName, String url)
      throws ServiceException {

    try {
      // Comparing first skips a full context refresh when the URL is unchanged.
      String currentUrl = getServiceUrl(serviceName);
      if (currentUrl.equals(url)) {
        return;
      }

      PropertyOverrideConfigurer overrideConfigurer =
        new PropertyOverrideConfigurer();
      // The ">" separator lets bean names containing dots be addressed: the key
      // "my.service>serviceUrl" targets bean "my.service".
      overrideConfigurer.setBeanNameSeparator(">");
      Properties props = new Properties();
      props.put(serviceName + ">serviceUrl", url);
      overrideConfigurer.setProperties(props);
      // The context keeps every configurer added here and reapplies them all on each later
      // refresh; for the same key, the one added last runs last, so its value stands.
      context.addBeanFactoryPostProcessor(overrideConfigurer);
      // Refresh rebuilds the context's beans, so service objects fetched earlier keep the old URL
      // and must be looked up again.
      context.refresh();

    } catch (Exception e) {
      throw new ServiceException("Unable to set the service URL for: " + serviceName, e);
    }
  }
}
