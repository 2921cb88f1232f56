package midstream.framework.remoting.client;

import java.lang.reflect.Method;
import java.net.URL;

import midstream.framework.logging.EventLogger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Use this class to create a client proxy for a remote HTTP service which advertises its service definitions
 * using XML-RPC. The proxy target must be an Apache XML-RPC {@link XmlRpcClient}
 * (http://ws.apache.org/xmlrpc/index.html), which is configured with the <code>url</code> property and the
 * <code>connectionTimeout</code> and <code>readTimeout</code> properties (in seconds).
 * <p/>
 * This factory also adds support for request logging. It is applied to the target's methods whose names
 * start with <code>execute</code> using a {@link StaticMethodMatcherPointcutAdvisor}.
 */
public class XmlRpcClientProxyFactoryBean extends ProxyFactoryBean implements InitializingBean, BeanNameAware {

    private String beanName;
    private String url;

    public void afterPropertiesSet() throws Exception {

        MethodInterceptor interceptor = new MethodInterceptor() {
            public Object invoke( MethodInvocation methodInvocation ) throws Throwable {
                EventLogger log = new EventLogger( beanName + "." + methodInvocation.getMethod().getName() );
                try {
                    log.logBegin();
                    return methodInvocation.proceed();
                } catch ( Throwable th ) {
                    log.logError( th );
                    throw th;
                } finally {
                    log.logEnd();
                }
            }
        };

        addAdvisor( new StaticMethodMatcherPointcutAdvisor( interceptor ) {
            private static final long serialVersionUID = 1L;

            public boolean matches( Method method, Class clazz ) {
                return method.getName().startsWith( "execute" );
            }
        } );

        XmlRpcClient xmlRpcClient = ( XmlRpcClient ) getTargetSource().getTarget();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL( new URL( url ) );
        config.setConnectionTimeout( connectionTimeout * 1000 );
        config.setReplyTimeout( readTimeout * 1000 );
        xmlRpcClient.setConfig( config );
    }


    public void setBeanName( String beanName ) {
        this.beanName = beanName;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    private int connectionTimeout = 10;

    public void setConnectionTimeout( int connectionTimeout ) {
        this.connectionTimeout = connectionTimeout;
    }

    private int readTimeout = 10;

    public void setReadTimeout( int readTimeout ) {
        this.readTimeout = readTimeout;
    }
}
