package midstream.framework.remoting.xmlinvoker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import midstream.framework.logging.EventLogger;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * This exporter is very similar to Spring's {@link org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter}
 * with the exception of the format of the request and response. Instead of the calling object being serialized
 * as it is in the httpinvoker package, these objects are in XML format.
 * <p/>
 * In order to specify the method on the exported service interface which will perform processing, the
 * <code>methodName</code> property on {@link org.springframework.remoting.support.RemoteInvocation} is used.
 * This property is set to the value of the <code>serviceMethod</code> bean property.
 * <p/>
 * JiBX is used to convert the request body into an instance of <code>requestClass</code> and the result into
 * the XML of <code>responseClass</code>. {@link #getBindingFactory(Class)} can be overridden to obtain the
 * binding factories differently, and the {@link #readRemoteInvocation(javax.servlet.http.HttpServletRequest)}
 * and {@link #writeRemoteInvocationResult(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, RemoteInvocationResult)}
 * methods can be overridden in order to parse and generate other formats.
 * <p/>
 * Example:<pre>
 * &lt;bean name="/mySoapService" class="midstream.framework.remoting.xmlinvoker.XmlHttpInvokerServiceExporter"&gt;
 *   &lt;property name="service" ref="mySoapService"/&gt;
 *   &lt;property name="serviceInterface" value="com.example.soap.MySoapService"/&gt;
 *   &lt;property name="requestClass" value="com.example.soap.request.DoSomethingRequest"/&gt;
 *   &lt;property name="responseClass" value="com.example.soap.response.DoSomethingResponse"/&gt;
 *   &lt;property name="serviceMethod" value="doSomething"/&gt;
 * &lt;/bean&gt;</pre>
 */
public class XmlHttpInvokerServiceExporter extends HttpInvokerServiceExporter {
    private String serviceMethod;
    private Class requestClass;
    private Class responseClass;

    private static final String EXCEPTION_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<exception><type>%s</type><message>%s</message><stacktrace>%s</stacktrace></exception>";

    public void afterPropertiesSet() {
        if ( serviceMethod == null || "".equals( serviceMethod.trim() ) ) {
            throw new IllegalArgumentException( "A valid service method must be specified" );
        }
        if ( requestClass == null ) {
            throw new IllegalArgumentException( "A valid request class must be specified" );
        }
        if ( responseClass == null ) {
            throw new IllegalArgumentException( "A valid response class must be specified" );
        }
        super.afterPropertiesSet();
    }

    /**
     * Read a {@link RemoteInvocation} from the given HTTP request. If the request cannot be unmarshalled,
     * an {@link InvalidRemoteInvocation} carrying the error is returned.
     * @param request current HTTP request
     * @return the RemoteInvocation object
     * @throws IOException in case of I/O failure
     * @throws ClassNotFoundException declared by the overridden method
     */
    protected RemoteInvocation readRemoteInvocation( HttpServletRequest request )
            throws IOException, ClassNotFoundException {
        Object obj;
        try {
            IBindingFactory bfact = getBindingFactory( requestClass );
            IUnmarshallingContext uctx = bfact.createUnmarshallingContext();
            obj = uctx.unmarshalDocument( request.getInputStream(), null );
        } catch ( Throwable e ) {
            return new InvalidRemoteInvocation( serviceMethod, e );
        }
        return new RemoteInvocation( serviceMethod, new Class[] { requestClass }, new Object[] { obj } );
    }

    /**
     * Override this method if you have an alternate way of obtaining <code>IBindingFactory</code> objects
     * @param clazz the bound class
     * @return the JiBX binding factory for the class
     * @throws JiBXException if no binding factory can be obtained
     */
    IBindingFactory getBindingFactory( Class clazz ) throws JiBXException {
        return BindingDirectory.getFactory( clazz );
    }

    /**
     * Write the given {@link RemoteInvocationResult} to the given HTTP response.
     * @param request current HTTP request
     * @param response current HTTP response
     * @param result the RemoteInvocationResult object
     * @throws IOException in case of I/O failure
     */
    protected void writeRemoteInvocationResult(
            HttpServletRequest request, HttpServletResponse response, RemoteInvocationResult result )
            throws IOException {


        try {
            if ( result.hasException() ) {
                // a service error is sent as its own type and message, since its stack trace is not sent
                outputExceptionResponse( response, result.hasInvocationTargetException()
                        ? result.getException().getCause() : result.getException() );
            } else {
                IBindingFactory bfact = getBindingFactory( responseClass );
                IMarshallingContext mctx = bfact.createMarshallingContext();
                mctx.marshalDocument( result.getValue(), "UTF-8", null, response.getOutputStream() );
            }
        } catch ( Throwable e ) {
            outputExceptionResponse( response, e );
        }
    }


    /**
     * Format the exception as XML and output it to the response stream using template {@link XmlHttpInvokerServiceExporter#EXCEPTION_TEMPLATE};
     * the stack trace stays on the server and the <code>stacktrace</code> element is left empty
     * @param response current HTTP response
     * @param e the exception to output
     * @throws IOException in case of I/O failure
     */
    void outputExceptionResponse( HttpServletResponse response, Throwable e ) throws IOException {
        String result = String.format( EXCEPTION_TEMPLATE, escapeXml( e.getClass().getName() ), escapeXml( e.getMessage() ), "" );
        response.getOutputStream().print( result );
    }

    // escapes markup characters so the values cannot break the generated XML; null stays null
    private static String escapeXml( String value ) {
        if ( value == null ) {
            return null;
        }
        return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    protected RemoteInvocationResult invokeAndCreateResult( RemoteInvocation invocation, Object targetObject ) {
        EventLogger log = new EventLogger( getServiceInterface().getSimpleName() + "." + invocation.getMethodName() );
        try {
            log.logBegin();
            if ( invocation instanceof InvalidRemoteInvocation ) {
                return new RemoteInvocationResult( ( ( InvalidRemoteInvocation ) invocation ).getException() );
            }
            return super.invokeAndCreateResult( invocation, targetObject );
        } catch ( Throwable th ) {
            log.logError( th );
            return new RemoteInvocationResult( th );
        } finally {
            log.logEnd();
        }
    }

    public void setServiceMethod( String method ) {
        this.serviceMethod = method;
    }

    public void setRequestClass( Class requestClass ) {
        this.requestClass = requestClass;
    }

    public void setResponseClass( Class responseClass ) {
        this.responseClass = responseClass;
    }
}
