/*
 * Configures a proxy around a commons-httpclient HttpClient that logs and times each executeMethod
 * call under "beanName.executeMethod". At initialization it also sets connection and read timeouts
 * on the target client's connection manager. The target must already be set when
 * afterPropertiesSet runs, because it is fetched from the target source and cast to HttpClient.
 */
package midstream.framework.remoting.client;

import java.lang.reflect.Method;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.httpclient.HttpClient;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/** Proxy factory which logs overall execution event. */
public class HttpClientProxyFactoryBean
  extends ProxyFactoryBean
  implements InitializingBean, BeanNameAware {

  private String beanName;

  public void afterPropertiesSet() throws Exception {
    final MethodInterceptor interceptor = new MethodInterceptor() {
      public Object invoke(MethodInvocation methodInvocation) throws Throwable {

        final EventLogger log = new EventLogger(beanName + "."
          + methodInvocation.getMethod().getName());
        try {
          log.logBegin();
          return methodInvocation.proceed();

         } catch(Throwable th) {
          log.logError(th);
          // The original throwable is rethrown, so callers handle HttpClient errors as if
          // unproxied.
          throw th;

         } finally {
          log.logEnd();
        }
      }
    };

    // this advice will log the event
    addAdvisor(new StaticMethodMatcherPointcutAdvisor(interceptor) {
      private static final long serialVersionUID = 1L;

      public boolean matches(Method method, Class c) {
        // Only executeMethod matches, covering all of its overloads; other HttpClient calls pass
        // through unlogged.
        return "executeMethod".equals(method.getName());
      }
    });

    // set connection and read timeouts on the target object
    final HttpClient httpClient = (HttpClient) getTargetSource().getTarget();
    // The timeouts go on the client's connection manager, so they apply whether calls go through
    // the proxy or straight to the client.
    httpClient.getHttpConnectionManager().getParams()
      .setConnectionTimeout(this.connectionTimeout * 1000);
    httpClient.getHttpConnectionManager().getParams()
      .setSoTimeout(this.readTimeout * 1000);
  }


  public void setBeanName(String name) {
    this.beanName = name;
  }


  /**
   * Both timeouts are read only in afterPropertiesSet, so changing them later does not reach the
   * client.
   */
  private int connectionTimeout = 10;
  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }


  private int readTimeout = 10;
  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }
}
