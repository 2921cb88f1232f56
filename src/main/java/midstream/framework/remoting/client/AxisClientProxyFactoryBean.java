/*
 * Configures a class-based proxy around an Axis service locator. Each get...Port call returns a
 * port wrapped by ServiceLocatorMethodInterceptor, which applies the timeout and logs port calls
 * under the bean name.
 */
package midstream.framework.remoting.client;

import java.lang.reflect.Method;

import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/** Proxy factory to support remote AXIS proxy generation. */
public class AxisClientProxyFactoryBean
  extends ProxyFactoryBean
  implements InitializingBean, BeanNameAware {

  /** @see org.springframework.beans.factory.InitializingBean */
  public void afterPropertiesSet() throws Exception {

    // the service locator interceptor wraps every returned port
    // to enable logging and timeout handling on the Axis stub
    setProxyTargetClass(true);
    addAdvisor(
      new StaticMethodMatcherPointcutAdvisor(
        new ServiceLocatorMethodInterceptor(beanName, timeout)) {
          private static final long serialVersionUID = 1L;
          // matches the service locator's get*Port() methods
          public boolean matches(Method method, Class clazz) {
            // The regex must match the whole name: "getServicePort" matches, but
            // "getServicePortAddress" does not.
            return method.getName().matches("get.*Port");
          }
      });
  }


  /**
   * Timeout is in seconds; 10 becomes a 10000 ms stub timeout. It is handed to the interceptor in
   * afterPropertiesSet, so it must be set before then.
   */
  private int timeout = 10;
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }


  private String beanName;
  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }
}
