/*
 * Builds one shared XMLConfiguration from a Spring Resource. afterPropertiesSet rejects a missing
 * or nonexistent location before the parent class creates the instance, and createInstance then
 * loads the configuration from the resource's absolute file path.
 */
package midstream.framework.configuration;

import org.apache.commons.configuration.XMLConfiguration;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.core.io.Resource;

/**
 * Generates a Commons Configuration object.
 */
@SuppressWarnings({"unchecked"})
public class CommonsConfigurationFactoryBean extends AbstractFactoryBean {

  private Resource configLocation;


  public void afterPropertiesSet() throws Exception {
    // A null location is caught here too, so a bad setting fails at startup rather than on first
    // use.
    if (configLocation == null || !configLocation.exists()) {
      throw new IllegalArgumentException("The given configuration location: '" + configLocation + "' is invalid");
    }
    super.afterPropertiesSet();
  }


  protected Object createInstance() throws Exception {
    // getFile only works for resources that resolve to a file on disk.
    return new XMLConfiguration(configLocation.getFile().getAbsolutePath());
  }


  public Class getObjectType() {
    return XMLConfiguration.class;
  }


  public boolean isSingleton() {
    return true;
  }


  public void setConfigLocation(Resource configLocation) {
    this.configLocation = configLocation;
  }
}
