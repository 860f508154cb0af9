package com.hp.ods.util.link;

import com.hp.ods.data.MD;
import com.hp.ods.service.ValidationException;

/*
 * Perform link replacement for a Unit of Information.
 */
public interface LinkUtil
{
	/**
	 * Replace links in the given Unit Of Information's main payload
	 */
	void replaceLinks(MD md) 
		throws ValidationException;
}
