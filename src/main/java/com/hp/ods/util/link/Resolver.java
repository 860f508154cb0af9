/*
 * Supplies the XHTML 1.0 DTD and entity files from the class path, chosen by public id, when the
 * SAX parser asks for external entities, so that parsing needs no download. Any other public id,
 * or a null one, gets an empty input source.
 */
package com.hp.ods.util.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class to resolve XHTML/XML DTDs, and prevent them from being downloaded
 * during parsing.
 */
public class Resolver implements EntityResolver
{
	public InputSource resolveEntity( String publicId, String systemId )
			throws SAXException, IOException {
		if ( publicId != null && publicId.equals( "-//W3C//DTD XHTML 1.0 Strict//EN" )) {
			return newSource( "xhtml1-strict.dtd" );
		}
		else if ( publicId != null && publicId.equals( "-//W3C//DTD XHTML 1.0 Transitional//EN" )) {
			return newSource( "xhtml1-transitional.dtd" );
		}
		else if ( publicId != null && publicId.equals( "-//W3C//ENTITIES Latin 1 for XHTML//EN" )) {
			return newSource( "xhtml-lat1.ent" );
		}
		else if ( publicId != null && publicId.equals( "-//W3C//ENTITIES Special for XHTML//EN" )) {
			return newSource( "xhtml-special.ent" );
		}
		else if ( publicId != null && publicId.equals( "-//W3C//ENTITIES Symbols for XHTML//EN" )) {
			return newSource( "xhtml-symbol.ent" );
		}
		else {
			// An empty reader gives the parser an empty entity, so unknown DTDs and entities are
			// treated as empty instead of being read from systemId.
			return new InputSource(new StringReader( "" ) );
		}
	}

	private InputSource newSource( String name ) throws IOException
	{
		// The file is looked up through the system class loader; getSystemResourceAsStream returns
		// null when no resource of that name is found.
		InputStream in = ClassLoader.getSystemResourceAsStream( name );
		
		return new InputSource( in );
	}
}
