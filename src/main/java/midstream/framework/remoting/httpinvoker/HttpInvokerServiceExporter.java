/*
 * Server-side exporter that wraps each invocation in begin, error and end log events named after
 * the interface and method.
 */
package midstream.framework.remoting.httpinvoker;

import midstream.framework.logging.EventLogger;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class HttpInvokerServiceExporter extends org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter {
    protected RemoteInvocationResult invokeAndCreateResult( RemoteInvocation remoteInvocation, Object targetObject ) {
        EventLogger log = new EventLogger( getServiceInterface().getSimpleName() + "." + remoteInvocation.getMethodName() );
        try {
            log.logBegin();
            return super.invokeAndCreateResult( remoteInvocation, targetObject );
        } catch ( Throwable th ) {
            log.logError( th );
            // Any Throwable is logged and returned as the invocation result instead of thrown, so
            // the failure goes back to the client.
            return new RemoteInvocationResult( th );
        } finally {
            log.logEnd();
        }
    }
}
