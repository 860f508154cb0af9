package com.hp.ods.util;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLTEngine {

	private static TransformerFactory transFactory = null;

	/**
	 * Both strings are parsed in full, and the stylesheet is compiled on every call. The output
	 * bytes use the encoding set by the stylesheet's xsl:output.
	 */
	public static synchronized byte[] xform(String xml, String xsl) throws TransformerException {

		// Wrap the xml and xsl strings as stream sources for the transformation
		SAXSource xmlSource 	= createSource(xml);
		SAXSource xslSource 	= createSource(xsl);
		
		// Collect the transformation result in a byte array
		ByteArrayOutputStream byteResult = new ByteArrayOutputStream();
		StreamResult resultStream = new StreamResult(byteResult);

	
		 // create the factory on first use
		 if ( transFactory == null ) {
			transFactory = TransformerFactory.newInstance();
			System.setProperty("http.proxyHost", "web-proxy.example");
			System.setProperty("http.proxyPort", "8088");
		 }
		 
		 // Use the transFactory to process the xsl and get the transformer that represents this set of xsl
		 Transformer transformer = transFactory.newTransformer(xslSource);
		 // Perform conversion
		 transformer.transform(xmlSource, resultStream);
		 // Output the conversion results in byte[]
		 return byteResult.toByteArray();
		
	}

	/**
	 * Each call builds a new parser and reader, so the xml and xsl sources never share one reader.
	 */
	private static SAXSource createSource(String text) throws TransformerException {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Namespace awareness is required for the transformer to recognise xsl: elements.
			parserFactory.setNamespaceAware(true);
			// These features stop the parser from resolving external entities or fetching an
			// external DTD while parsing the strings.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not recognise this feature throws a SAXException, which is
			// rethrown below as a TransformerException.
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			return new SAXSource(reader, new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
	}
}
