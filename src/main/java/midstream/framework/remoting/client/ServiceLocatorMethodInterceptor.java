/*
 * Intercepts the port getters of an Axis service locator. It lets the locator create the port,
 * sets that stub's timeout, and returns a class-based proxy of the port whose every method goes
 * through PortMethodInterceptor for logging.
 */
package midstream.framework.remoting.client;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.axis.client.Stub;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * This interceptor wraps all the port instances returned by a service
 * to add logging and apply the timeout.
 */
class ServiceLocatorMethodInterceptor implements MethodInterceptor {

  private String beanName;
  private int timeout;

  public ServiceLocatorMethodInterceptor(String beanName, int timeout) {
    this.beanName = beanName;
    this.timeout = timeout;
  }


  public Object invoke(MethodInvocation inv) throws Throwable {

    // The port must be an Axis Stub or the cast fails. The timeout is given in seconds and set in
    // milliseconds, so 10 becomes 10000.
    Object port = inv.proceed();
    ((Stub) port).setTimeout(this.timeout * 1000);

    // advise the port interceptor to log calls on every port
    ProxyFactory proxyFactory = new ProxyFactory(port);
    // Class-based proxying keeps the proxy assignable to the stub's own class, not only to its
    // interfaces.
    proxyFactory.setProxyTargetClass(true);
    proxyFactory.addAdvisor(
      new StaticMethodMatcherPointcutAdvisor(
        new PortMethodInterceptor(beanName)) {
          public boolean matches(Method method, Class clazz) {
            // Every method of the port is logged, including inherited stub methods.
            return true;  // all port methods
          }
      });
    return proxyFactory.getProxy();
  }
}
