/*
 * Extends Spring's JMS listener container. Once the container is initialized, its message listener
 * and, if one is set, its exception listener are replaced by proxies that log and time each
 * onMessage and onException call under the bean name. Both proxies share one interceptor, which
 * logs begin, any error and end, then rethrows.
 */
package midstream.framework.jms.listener;

import java.lang.reflect.Method;

import javax.jms.ExceptionListener;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;

/** Wraps the JMS listener to log execution. */
@SuppressWarnings({"unchecked"})
public class DefaultMessageListenerContainer
    extends org.springframework.jms.listener.DefaultMessageListenerContainer
    implements BeanNameAware {

  private String beanName;


  public void setBeanName(String name) {
    this.beanName = name;
  }


  public void afterPropertiesSet() {
    // The parent initializes first; only after that are the configured listeners wrapped.
    super.afterPropertiesSet();

    final MethodInterceptor interceptor = new MethodInterceptor() {
      public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        final EventLogger log = new EventLogger(beanName + "."
          + methodInvocation.getMethod().getName());
        try {
          log.logBegin();
          return methodInvocation.proceed();

        } catch(Throwable th) {
          log.logError(th);
          throw th;

        } finally {
          log.logEnd();
        }
      }
    };

    /** Intercept and log onMessage. */
    ProxyFactory factory = new ProxyFactory(getMessageListener());
    factory.addAdvisor(new StaticMethodMatcherPointcutAdvisor(interceptor) {
      public boolean matches(Method method, Class c) {
        // startsWith also matches any other method whose name begins with onMessage.
        return method.getName().startsWith("onMessage");
      }
    });
    // From here on the container dispatches to the proxy, so every delivered message passes
    // through the interceptor.
    setMessageListener(factory.getProxy());

    /** Intercept and log onException. */
    if (getExceptionListener() != null) {
      factory = new ProxyFactory(getExceptionListener());
      factory.addAdvisor(new StaticMethodMatcherPointcutAdvisor(interceptor) {
        public boolean matches(Method method, Class c) {
          return method.getName().startsWith("onException");
        }
      });
      // The cast is needed because getProxy returns Object.
      setExceptionListener((ExceptionListener) factory.getProxy());
    }
  }
}
