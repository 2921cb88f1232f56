/*
 * Holds a method name plus the exception that kept a real invocation from being built, letting an
 * exporter return that exception as the result.
 */
package midstream.framework.remoting.xmlinvoker;

import org.springframework.remoting.support.RemoteInvocation;

class InvalidRemoteInvocation extends RemoteInvocation {

    private static final long serialVersionUID = 1L;
    private Throwable exception;

    public Throwable getException() {
        return exception;
    }

    public InvalidRemoteInvocation( String methodName, Throwable exception ) {
        setMethodName( methodName );
        this.exception = exception;
    }

}
