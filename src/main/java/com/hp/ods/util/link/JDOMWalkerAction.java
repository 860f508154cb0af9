package com.hp.ods.util.link;

import com.hp.ods.service.ValidationException;

import org.jdom.Element;

/*
 * A JDOM walker action.
 */
public interface JDOMWalkerAction
{
    /** Execute the action for the given element */
    public void execute(Element e) throws ValidationException;
}
