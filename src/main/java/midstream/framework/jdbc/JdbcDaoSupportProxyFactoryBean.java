/*
 * Configures a Spring proxy around a DAO. Each call to a method declared on the configured
 * interface is wrapped in begin, error and end log events and timed under "beanName.methodName".
 * afterPropertiesSet validates the interface and builds the advisor, so setTargetInterface must be
 * called before it; the bean name is read at call time.
 */
package midstream.framework.jdbc;

import java.lang.reflect.Method;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

/**
 * Proxy factory which intercepts all calls on the implemented target
 * interface for the purpose of logging each invocation.
 */
public class JdbcDaoSupportProxyFactoryBean
  extends ProxyFactoryBean
  implements InitializingBean, BeanNameAware {

  private Class targetInterface;
  private String beanName;


  /** @param targetInterface interface implemented by the JDBC DAO bean. */
  public void setTargetInterface(Class targetInterface) {
    this.targetInterface = targetInterface;
  }


  public void setBeanName(String name) {
    this.beanName = name;
  }


  public void afterPropertiesSet() throws Exception {
    // Without an interface the pointcut would have nothing to match against, so the bean fails at
    // initialization.
    if (this.targetInterface == null) {
      throw new IllegalArgumentException(
        "A target interface must be specified");
    }

    // build the advisor interceptor
    final MethodInterceptor interceptor = new MethodInterceptor() {
      public Object invoke(MethodInvocation methodInvocation) throws Throwable {

        // The event ID combines bean and method, so JAMon keeps separate statistics for each DAO
        // method.
        final EventLogger log = new EventLogger(beanName + "."
          + methodInvocation.getMethod().getName());

        try {
          log.logBegin();
          return methodInvocation.proceed();

        } catch (Throwable th) {
          log.logError(th);
          // Rethrowing the same throwable keeps the proxy transparent to callers.
          throw th;

        } finally {
          log.logEnd();
        }
      }
    };

    // create the advice based on the interface we're implementing
    // and the interceptor defined previously
    final Advisor advisor =
      new StaticMethodMatcherPointcutAdvisor(interceptor) {
        public boolean matches(Method method, Class ignored) {
          // Matches by name and parameter types. Methods of the target that the interface does not
          // declare pass through unlogged, and so do overloads with other parameter types.
          return ClassUtils.hasMethod(
            targetInterface, method.getName(), method.getParameterTypes());
        }
      };
    this.addAdvisor(advisor);
  }
}
