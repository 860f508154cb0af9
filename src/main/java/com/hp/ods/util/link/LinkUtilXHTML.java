package com.hp.ods.util.link;

import com.hp.ods.data.MD;
import com.hp.ods.data.PL;
import com.hp.ods.data.PLType;
import com.hp.ods.service.ValidationException;

import java.io.ByteArrayInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Perform link replacement Unit of Information (XHTML).
 * 
 */
public class LinkUtilXHTML implements LinkUtil
{
	static Log log = LogFactory.getLog(LinkUtilXHTML.class);
	/**
	 * builder and walker are per-instance state overwritten on each call, so replaceLinks is
	 * synchronized.
	 */
	private SAXBuilder builder;
	private JDOMWalker walker = new JDOMWalker();

	/** Replace links in the given Unit Of Information's main payload */
    public synchronized void replaceLinks(MD md) throws ValidationException
	{
        // check for xhtml payload
        PL pl = md.mainPayload();

        if (pl == null)
        {
            throw new ValidationException("No main payload found.");
        }

        // Check the payload
        if (!PLType.XML.equals(pl.getType()))
        {
            throw new ValidationException("Payload is not a XML payload.");
        }

        // Is this a XHTML document?
        if (!("html".equals(pl.getXmlDoctype()))) {
            throw new ValidationException("Payload doctype is not html.");
        }

		// setup the builder
		builder = new SAXBuilder();
		// DTDs and entities come from Resolver rather than the network.
		builder.setEntityResolver(new Resolver());

		// get the document with doctype check
		Document doc = null;

		try {
            if (log.isTraceEnabled())
            {
                // An unsupported encoding name throws here; the catch below reports it as a parse
                // failure.
                log.trace(new String(pl.getData(), pl.getEncoding()));
            }
			// This first parse does not validate; it exists only to read the doctype.
			doc = builder.build(new ByteArrayInputStream(pl.getData()));
		} catch (Exception e) {
			log.error("Failed to parse payload.", e);
			throw new ValidationException("Failed to parse the payload: "
					+ e.toString());
		}

		/* Replace links in the XHTML payload...
		 * 1- Check the doctype
		 * 2- Turn on DTD validation
		 * 3- Parse XHTML payload with validation on
		 * 4- Walk DOM tree and replace <A> links in the document with XLinks
		 */
		log.debug("Checking doctype");
		
		// 1
		DocType dt = doc.getDocType();
		if (dt == null) {
			log.debug("No doctype found");
			throw new ValidationException("Payload has no XML doctpye.");
		}
		
		String publicId = dt.getPublicID();
		// Only XHTML 1.0 Strict is accepted, compared exactly by public id.
		if (! "-//W3C//DTD XHTML 1.0 Strict//EN".equals( publicId ) ) {
			log.error("Payload has unsupported doctpye: " + dt.toString());
			throw new ValidationException("Payload has unsupported doctpye: "
					+ dt.toString());
		}
		
		// 2
		builder.setValidation( true );
		// the parser kept from the first parse would not validate
		builder.setReuseParser( false );
		
		// 3
		doc = null;
		try {
			// The same bytes are parsed again, now validated against the strict DTD.
			doc = builder.build(new ByteArrayInputStream(pl.getData()));
		} catch (Exception e ) {
			log.error("Failed parsing payload.", e);
			throw new ValidationException(
					"Failed parsing the document: " + e.toString() );
		}
		
		// 4
		Element el = doc.getRootElement();

	    // pass one to deal with CDATA...
		log.debug("Checking for CDATA sctions");
		// The CDATA pass runs first, so such a payload fails before any link is rewritten. pl data
		// is replaced only at the end, so any failure leaves it unchanged.
		walker.walk(el, new JDOMCDATAAction());
		
		// pass two deals with links...
		log.debug("Translating links to XLinks.");
		walker.walk(el, new JDOMXHTMLLinkAction( md ));

		// output the doc
		log.debug("Updating payload");
		try {
			// update pl data with output from document, without the doctype
			doc.setDocType(null);
			
			String s = new XMLOutputter().outputString(doc);
			// The output is always UTF-8 bytes, whatever the input encoding was.
			pl.setData(s.getBytes("UTF-8"));
		} catch (Exception e) {
		    throw new ValidationException(
		            "Failed to render payload after link replacement: "
		                    + e.toString(), e );
		 }
		log.debug("replaceLinks(): done.");
	}
}
