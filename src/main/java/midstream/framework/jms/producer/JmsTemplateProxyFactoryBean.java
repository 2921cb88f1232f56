/*
 * Configures a Spring proxy around a JmsTemplate that logs and times every send-style call under
 * "beanName.methodName". It writes begin, any error and end events, and rethrows failures
 * unchanged.
 */
package midstream.framework.jms.producer;

import java.lang.reflect.Method;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Proxy factory which intercepts all JmsTemplate send methods
 * calls for the purpose of logging each invocation.
 */
public class JmsTemplateProxyFactoryBean
  extends ProxyFactoryBean
  implements InitializingBean, BeanNameAware {

  private String beanName;

  public void setBeanName(String name) {
    this.beanName = name;
  }


  public void afterPropertiesSet() throws Exception {

    // build the advisor interceptor
    final MethodInterceptor interceptor = new MethodInterceptor() {
      public Object invoke(MethodInvocation methodInvocation) throws Throwable {

        final EventLogger log = new EventLogger(beanName + "."
          + methodInvocation.getMethod().getName());

        try {
          log.logBegin();
          return methodInvocation.proceed();

        } catch (Throwable th) {
          log.logError(th);
          // Rethrowing the caught throwable keeps the caller's error handling unaffected by the
          // logging.
          throw th;

        } finally {
          log.logEnd();
        }
      }
    };

    // Class-based proxying makes the proxy a subclass of the target, so it can be injected where
    // the template's class is expected.
    setProxyTargetClass(true);
    final Advisor advisor =
      new StaticMethodMatcherPointcutAdvisor(interceptor) {
        public boolean matches(Method method, Class clazz) {
          // Lowercasing first makes the match case-insensitive, so "send" and "sendAndReceive"
          // both match; "convertAndSend" does not start with send and is not matched.
          return method.getName().toLowerCase().startsWith("send");
        }
      };
    this.addAdvisor(advisor);
  }
}
