/*
 * Exports a service bean as a SOAP endpoint through XFire and logs every call made to it.
 * setApplicationContext loads XFire's own Spring configuration into a child context whose parent
 * is the given context, so XFire's beans and the application's beans are both reachable.
 * getProxyForService wraps the service bean in an AOP proxy that implements the service class
 * XFire registered, with an advisor that matches every method and an interceptor that logs begin,
 * error and end around each call.
 */
package midstream.framework.remoting.xmlinvoker;

import java.lang.reflect.Method;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.codehaus.xfire.spring.remoting.XFireExporter;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SoapInvokerServiceExporter extends XFireExporter {

    public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException {
        // Bean lookups in this child context fall back to the application's context when a name is
        // not defined in the XFire configuration.
        ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(
                new String[] { "classpath:org/codehaus/xfire/spring/xfire.xml" }, applicationContext );
        super.setApplicationContext( appContext );
    }

    protected Object getProxyForService() {
        MethodInterceptor interceptor = new MethodInterceptor() {
            public Object invoke( MethodInvocation methodInvocation ) throws Throwable {
                // The log name is built on every call from the service class's simple name and the
                // invoked method name.
                EventLogger log = new EventLogger( getServiceClass().getSimpleName() + "." + methodInvocation.getMethod().getName() );
                try {
                    log.logBegin();
                    return methodInvocation.proceed();
                } catch ( Throwable th ) {
                    log.logError( th );
                    // The failure is rethrown unchanged so XFire still sees and reports it after
                    // logging.
                    throw th;
                } finally {
                    log.logEnd();
                }
            }
        };
        StaticMethodMatcherPointcutAdvisor advisor = new StaticMethodMatcherPointcutAdvisor( interceptor ) {
            private static final long serialVersionUID = 1L;

            public boolean matches( Method method, Class clazz ) {
                return true;    // all methods match
            }
        };
        ProxyFactory proxyFactory = new ProxyFactory( getServiceBean() );
        // The proxy must implement the class XFire knows the service by, so XFire can call it in
        // place of the bare bean.
        proxyFactory.addInterface( getXFireService().getServiceInfo().getServiceClass() );
        proxyFactory.addAdvisor( advisor );
        return proxyFactory.getProxy();
    }

    // alias for setServiceBean, so the bean can be configured with a "service" property
    public void setService( Object service ) {
        setServiceBean( service );
    }


}
