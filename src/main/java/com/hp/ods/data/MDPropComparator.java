package com.hp.ods.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator that orders MDProps by property key and, within the same key,
 * by N, props without N last.
 */
public class MDPropComparator implements Comparator<MDProp>, Serializable 
{
	private static final long serialVersionUID = 1L;

	public int compare(MDProp o1, MDProp o2) 
	{
		int c = o1.getPropertyKey().compareTo(o2.getPropertyKey()); 
		if(c != 0)
			return c;
		
		if(o1.getN() != null && o2.getN() != null)
			return o1.getN().compareTo(o2.getN());
		
		// A prop without N comes after those with one. Two without N count as equal, so a stable
		// sort keeps their existing order.
		return o1.getN() == null ? (o2.getN() == null ? 0 : 1) : -1;
	}
}
