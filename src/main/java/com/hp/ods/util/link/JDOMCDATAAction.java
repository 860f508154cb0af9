package com.hp.ods.util.link;

import com.hp.ods.service.ValidationException;

import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

/*
 * Check for CDATA in the JDOM document and stop if found.
 */
public class JDOMCDATAAction implements JDOMWalkerAction
{
    /** Execute this type of action */
    public void execute(Element e) throws ValidationException
    {
        // get all CDATA nodes in the current element
        Filter filter = new ContentFilter(ContentFilter.CDATA);

        // Only direct CDATA children of e are seen; JDOMWalker calls this on every element to
        // cover the whole tree.
        List<?> list = e.getContent(filter);
        if (!list.isEmpty()) {
            throw new ValidationException("CDATA is not allowed.");
        }
    }
}
