/*
 * Wraps each call on a port in EventLogger begin, error and end events keyed
 * "beanName.methodName", and rethrows any failure unchanged.
 */
package midstream.framework.remoting.client;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/** Logs each call made on a port. */
class PortMethodInterceptor implements MethodInterceptor {

  private String beanName;

  public PortMethodInterceptor(String beanName) {
    this.beanName = beanName;
  }

  public Object invoke(MethodInvocation invocation) throws Throwable {

    final EventLogger log = new EventLogger(
      beanName + "." + invocation.getMethod().getName());

    try {
      log.logBegin();

      return invocation.proceed();

    } catch(Throwable th) {
      log.logError(th);
      // Rethrown as is, so callers of the port see the original exception.
      throw th;

    } finally {
      log.logEnd();
    }
  }
}
