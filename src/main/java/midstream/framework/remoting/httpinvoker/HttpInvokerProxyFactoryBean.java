/*
 * Extends Spring's HTTP invoker client proxy so that outgoing calls use configurable connect and
 * read timeouts and are logged. afterPropertiesSet installs a request executor whose
 * prepareConnection applies both timeouts to each HttpURLConnection before the parent's own setup,
 * then runs the parent's initialization. executeRequest wraps each remote call in begin, error and
 * end log events named after the interface and method.
 */
package midstream.framework.remoting.httpinvoker;

import java.io.IOException;
import java.net.HttpURLConnection;

import midstream.framework.logging.EventLogger;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Simple wrapper around Spring's {@link org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean}
 * that adds connection and read timeout configuration, too. We also apply request logging here.
 */
public class HttpInvokerProxyFactoryBean extends org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean {

    /**
     * Both values are milliseconds handed straight to HttpURLConnection, so 10000 is ten seconds;
     * the executor reads these fields on every connection rather than copying them.
     */
    private int connectionTimeout = 10000, readTimeout = 10000;

    public void afterPropertiesSet() {
        setHttpInvokerRequestExecutor( new SimpleHttpInvokerRequestExecutor() {
            protected void prepareConnection( HttpURLConnection httpURLConnection, int contentLength ) throws IOException {
                httpURLConnection.setConnectTimeout( connectionTimeout );
                httpURLConnection.setReadTimeout( readTimeout );
                // The timeouts are set first, and the parent then prepares the rest of the
                // connection.
                super.prepareConnection( httpURLConnection, contentLength );
            }
        } );
        super.afterPropertiesSet();
    }

    protected RemoteInvocationResult executeRequest( RemoteInvocation remoteInvocation ) throws Exception {
        // An OrderService interface calling placeOrder would log as "OrderService.placeOrder".
        EventLogger log = new EventLogger( getServiceInterface().getSimpleName() + '.' + remoteInvocation.getMethodName() );
        try {
            log.logBegin();
            return super.executeRequest( remoteInvocation );
        } catch ( Exception e ) {
            log.logError( e );
            // The same exception is rethrown to the caller after logging, and logEnd still runs in
            // the finally block.
            throw e;
        } finally {
            log.logEnd();
        }
    }

    public void setConnectionTimeout( int connectionTimeout ) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout( int readTimeout ) {
        this.readTimeout = readTimeout;
    }
}
