/*
 * Before the superclass builds its timer task, swaps the configured target for a Spring AOP proxy
 * whose advice logs begin, end and any error around calls to the configured target method. The
 * superclass setup runs only after that swap, so the task it prepares calls through the proxy.
 */
package midstream.framework.scheduling.timer;

import java.lang.reflect.Method;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;

public class MethodInvokingTimerTaskFactoryBean
  extends org.springframework.scheduling.timer.MethodInvokingTimerTaskFactoryBean
  implements BeanNameAware
{
  /**
   * Set by the container; prefixes each log label, so a bean "reportJob" calling "run" logs as
   * "reportJob.run".
   */
  private String beanName;
  
  public void setBeanName(String name) {
    this.beanName = name;
  }


  public void afterPropertiesSet()
    throws ClassNotFoundException, NoSuchMethodException
  {
    Object target = getTargetObject();
    if (target == null) {
      throw new IllegalArgumentException("A target object is required");
    }

    // Wraps calls to the target method with begin/end/error event logging
    MethodInterceptor interceptor = new MethodInterceptor() {
      public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        // A fresh logger is built on every call.
        EventLogger log = new EventLogger(beanName + "." + methodInvocation.getMethod().getName());
        try {
          log.logBegin();
          return methodInvocation.proceed();
        } catch (Throwable th) {
          log.logError(th);
          throw th;
        } finally {
          log.logEnd();
        }
      }
    };

    ProxyFactory factory = new ProxyFactory(target);
    factory.addAdvisor(new StaticMethodMatcherPointcutAdvisor(interceptor) {
      public boolean matches(Method method, Class aClass) {
        // Matches by name only, so every overload of that name is logged too.
        return method.getName().equals(getTargetMethod());
      }
    });
    // Must precede the superclass call, or the task would invoke the bare target unlogged.
    setTargetObject(factory.getProxy());

    super.afterPropertiesSet();
  }

}
