package com.hp.ods.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator that orders MDProps by property key and, within the same key,
 * by N when both values have one.
 */
public class MDPropComparator implements Comparator<MDProp>, Serializable 
{
	private static final long serialVersionUID = 1L;

	public int compare(MDProp o1, MDProp o2) 
	{
		int c = o1.getPropertyKey().compareTo(o2.getPropertyKey()); 
		if(c != 0)
			return c;
		
		// If either N is null the pair counts as equal, so a stable sort keeps their existing
		// order.
		if(o1.getN() != null && o2.getN() != null)
			return o1.getN().compareTo(o2.getN());
		
		return 0;
	}
}
