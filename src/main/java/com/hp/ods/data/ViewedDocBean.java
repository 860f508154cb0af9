/*
 * Message-driven bean that consumes the jms/PopularDocQueue queue and records document views. Each
 * text message is parsed as a ViewDocument XML document, and its key and portal id are read from
 * it. Unless IDUtil reports the key as a component id, it is stored through the injected DataLocal
 * with the current time. Errors inside processing are logged, not thrown.
 */
package com.hp.ods.data;

import com.hp.ods.util.IDUtil;

import java.util.Date;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import noNamespace.ViewDocumentDocument1;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;

@MessageDriven(
		name="PopDocBean",  
		mappedName="jms/PopularDocQueue",  
		activationConfig =
        {
            @ActivationConfigProperty(
                        propertyName = "destinationType",
                         propertyValue="javax.jms.Queue")
           
        })
public class ViewedDocBean implements MessageListener {
	static Log log = LogFactory.getLog(ViewedDocBean.class);
	@EJB
	DataLocal data;

	public void onMessage(Message message) {
        // Messages of any other type are only logged with their class and are otherwise dropped.
        if(message instanceof TextMessage){
		TextMessage tm = (TextMessage)message;        
        try {
			ViewDocumentDocument1 vdoc = ViewDocumentDocument1.Factory.parse(tm.getText());
			ViewDocumentDocument1.ViewDocument viewDoc = vdoc.getViewDocument();
			String docId = viewDoc.getKey();
			String portalID = viewDoc.getPortalID();
			// Component ids are not recorded as views; they get only a debug log entry.
			if(!IDUtil.isComponentID(docId))
				data.storeViewedDoc(docId, portalID, new Date());
			else 
				log.debug("Componenet ID: " + docId);
		} catch (JMSException e) {
			log.error("Failed to read message.",e);
		} catch (XmlException e) {
			log.error("Failed to parse message.",e);
		} catch(DocNotFoundException e) {
			log.error("Failed to store view event.", e);
		} catch (Throwable th) {
			log.error("Holy crap! - what happened?",th);
		}
        } else {
        	log.error("Unsupported Message type: " + message.getClass());
        }
	}

}
