/*
 * Serializable bean received as a web service parameter, holding a document's bytes and the fields
 * that describe them. toPL copies these fields into a data-layer PL. WebServiceImpl calls it for
 * the main payload and for each component payload before handing them to the loader.
 */
package com.hp.ods.webservice;

import com.hp.ods.data.PL;
import com.hp.ods.data.PLType;

import java.io.Serializable;

public class Payload implements Serializable
{
    private static final long serialVersionUID = 1L;
    private byte [] data;
    private String docId;
    private String encoding;
    private Integer key;
    /**
     * Set by the caller; nothing here checks it against the length of data.
     */
    private long length;
    private String mimeType;
    private PLType type;
    private String xmlDocType;
    private boolean zipped;
    public byte[] getData()
    {
        return data;
    }
    public void setData(byte[] data)
    {
        this.data = data;
    }
    public String getDocId()
    {
        return docId;
    }
    public void setDocId(String docId)
    {
        this.docId = docId;
    }
    public String getEncoding()
    {
        return encoding;
    }
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }
    public Integer getKey()
    {
        return key;
    }
    public void setKey(Integer key)
    {
        this.key = key;
    }
    public long getLength()
    {
        return length;
    }
    public void setLength(long length)
    {
        this.length = length;
    }
    public String getMimeType()
    {
        return mimeType;
    }
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    public PLType getType()
    {
        return type;
    }
    public void setType(PLType type)
    {
        this.type = type;
    }
    public String getXmlDoctype()
    {
        return xmlDocType;
    }
    public void setXmlDoctype(String xmlDocType)
    {
        this.xmlDocType = xmlDocType;
    }
    /**
     * Zipped is false when the caller never sets it, because it is a primitive field.
     */
    public boolean getZipped()
    {
        return zipped;
    }
    public void setZipped(boolean zipped)
    {
        this.zipped = zipped;
    }
    
    /**
     * Package-private. Each field is passed through unchanged, including a null key or null data,
     * and the metadata field is always set to null because Payload carries none.
     */
    PL toPL() 
    {
        PL pl = new PL();
        pl.setData(data);
        pl.setDocId(docId);
        pl.setEncoding(encoding);
        pl.setKey(key);
        pl.setLength(length);
        pl.setMd(null);
        pl.setMimetype(mimeType);
        pl.setType(type);
        pl.setXmlDoctype(xmlDocType);
        pl.setZipped(zipped);
        return pl;
    }
    
}
