package com.hp.ods.util.link;

import com.hp.ods.service.ValidationException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/*
 * Simple class to walk a XML tree and execute a action item for every
 * element encountered.
 */
public class JDOMWalker
{
    /**
     * Null means walk only traverses. A value set by walk(root, action) stays for later walk(root)
     * calls.
     */
    private JDOMWalkerAction action = null;

    /** Constructor using no action */
    public JDOMWalker()
    {
    }

    /** Constructor using given action */
    public JDOMWalker(JDOMWalkerAction action)
    {
        this.action = action;
    }

    /** Walk the JDOM using the action given earlier */
    public void walk(Element root) throws ValidationException
    {
        if (action != null) {
            action.execute(root);
        }

        // get all sub-elements of the current elements
        List<Element> list = (List<Element>)root.getContent(
                new ElementFilter());

        // The action runs before the children are listed, so children it renames or replaces are
        // walked as they are afterwards. Recursion depth equals element nesting depth.
        Iterator<Element> iter = list.iterator();
        while (iter.hasNext()) {
            Element element = iter.next();
            walk(element);
        }
    }

    /* Walk the JDOM using the action given */
    public void walk(Element root, JDOMWalkerAction action)
        throws ValidationException
    {
        // Replaces the stored action permanently, not just for this walk.
        this.action = action;
        walk(root);
    }

    public JDOMWalkerAction getAction()
    {
        return action;
    }

    public void setAction(JDOMWalkerAction action)
    {
        this.action = action;
    }
}
