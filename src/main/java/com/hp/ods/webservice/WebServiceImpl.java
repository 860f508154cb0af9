/*
 * Exposes document loading and deletion as SOAP operations open only to the loader role, and
 * delegates each one to the injected LoaderLocal bean. loadDocument converts the main and
 * component Payload objects into PL objects before the call and turns an IOException into a
 * DataLayerException. The class also implements Servlet, but its lifecycle methods do nothing and
 * service rejects any direct servlet request.
 */
package com.hp.ods.webservice;

import com.hp.ods.data.DataLayerException;
import com.hp.ods.data.PL;
import com.hp.ods.service.LoaderException;
import com.hp.ods.service.LoaderLocal;
import com.hp.ods.service.ValidationException;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@WebService @RolesAllowed({"loader"})
public class WebServiceImpl implements Servlet
{
    private static final Log log = LogFactory.getLog(WebServiceImpl.class);
    @EJB private LoaderLocal loader;
    
    public WebServiceImpl()
    {
        super();
    }

    @WebMethod(operationName="loadDocument") @WebResult(name="docId")
    public String loadDocument(
            @WebParam(name="UserId", targetNamespace="http://www.hp.com/ods")
                final String userId,
            @WebParam(name="SystemId", targetNamespace="http://www.hp.com/ods")
                final String systemId,
            @WebParam(name="DocumentId", targetNamespace="http://www.hp.com/ods")
                final String documentId,
            @WebParam(name="Metadata", targetNamespace="http://www.hp.com/ods")
                final String metadata,
            @WebParam(name="Payload", targetNamespace="http://www.hp.com/ods")
                final Payload payload,
            @WebParam(name="ComponentPayloads", targetNamespace="http://www.hp.com/ods")
                final Payload[] componentPayloads
           ) throws LoaderException, ValidationException, DataLayerException
    {
        // userId is only logged here; it is not passed to the loader.
        log.info("Loading doc " + systemId + "-" + documentId + " from user " + userId);
        String docId = null;
        try
        {
            // A null payload, a null componentPayloads array or a null element in that array
            // raises NullPointerException before the loader is reached.
            docId =
                loader.loadDocument(systemId, documentId, metadata, payload.toPL(), toPLs(componentPayloads));
        }
        catch (IOException e)
        {
            // Wrapping keeps the operation's declared faults to the loader, validation and
            // data-layer exceptions.
            throw new DataLayerException("IOException while loading doc", e);
        }
        
        return docId;
    }

    @WebMethod(operationName="deleteDocument")
    public void deleteDocument(
            @WebParam(name="UserId", targetNamespace="http://www.hp.com/ods")
                final String userId,
            @WebParam(name="SystemId", targetNamespace="http://www.hp.com/ods")
                final String systemId,
            @WebParam(name="DocumentId", targetNamespace="http://www.hp.com/ods")
                final String documentId)
    throws LoaderException, DataLayerException
    {
        // Deletes are logged at debug level, unlike loads at info, so they do not appear when the
        // logger is set to info.
        log.debug("User " + userId + " deleting doc " + systemId + "-" + documentId);
        loader.deleteDocument(systemId, documentId);
    }

    // The result is index-aligned with the input, and an empty array yields an empty PL array.
    private static PL [] toPLs(Payload [] payloads)
    {
        PL [] pls = new PL[payloads.length];
        for (int i=0; i < pls.length; i++)
        {
            pls[i] = payloads[i].toPL();
        }
        return pls;
    }

    public void destroy()
    {
        //Not implemented
        
    }

    // Returns null because init never stores the config it receives.
    public ServletConfig getServletConfig()
    {
        //Not implemented
        return null;
    }

    public String getServletInfo()
    {
        //Not implemented
        return null;
    }

    public void init(ServletConfig arg0) throws ServletException
    {
        //Not implemented
        
    }

    public void service(ServletRequest arg0, ServletResponse arg1)
            throws ServletException, IOException
    {
        // Any request routed to this class as a plain servlet fails with this exception.
        throw new ServletException("web service should not be invoked as a servlet."); 
    }
}
