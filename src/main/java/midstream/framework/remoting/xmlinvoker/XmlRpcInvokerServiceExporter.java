/*
 * Serves a service interface over XML-RPC as a Spring MVC controller. afterPropertiesSet registers
 * the interface under its simple name and makes every request's handler object the exporter's
 * service proxy. handleRequest passes the servlet request and response to the embedded XML-RPC
 * server, whose execute logs each call and turns any failure into an XML-RPC fault.
 */
package midstream.framework.remoting.xmlinvoker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import midstream.framework.logging.EventLogger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteExporter;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class XmlRpcInvokerServiceExporter extends RemoteExporter implements Controller, InitializingBean {

    /**
     * One server instance serves all requests; its handler mapping is only set in
     * afterPropertiesSet, which must run before requests arrive.
     */
    XmlRpcServletServer rpcServer = new XmlRpcServletServer() {
        public Object execute( XmlRpcRequest request ) throws XmlRpcException {
            // The method name as the client sent it, handler prefix included, is used as the log
            // name.
            String serviceId = request.getMethodName();
            EventLogger log = new EventLogger( serviceId );
            try {
                log.logBegin();
                return super.execute( request );
            } catch ( Throwable th ) {
                log.logError( th );
                XmlRpcException e = new XmlRpcException( -32500, "Error invoking XML-RPC exporter: " + serviceId );
                // The original failure is kept as the cause, while the fault message only names
                // the called method.
                e.initCause( th );
                throw e;
            } finally {
                log.logEnd();
            }
        }
    };

    public void afterPropertiesSet() throws Exception {
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory( new RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory() {
            protected Object getRequestProcessor( Class pClass, XmlRpcRequest pRequest ) {
                // A service proxy is returned for every request, so the handler class passed in is
                // not used.
                return getProxyForService();

            }
        } );
        // An interface OrderService is registered as "OrderService", so clients call methods such
        // as "OrderService.placeOrder".
        mapping.addHandler( getServiceInterface().getSimpleName(), getServiceInterface() );
        rpcServer.setHandlerMapping( mapping );
    }

    public ModelAndView handleRequest( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        rpcServer.execute( request, response );
        // The XML-RPC server has already written the response, so no view is returned.
        return null;
    }
}
