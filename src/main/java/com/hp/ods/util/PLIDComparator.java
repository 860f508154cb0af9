/*
 * Orders PL objects by the natural order of their doc ids; being Serializable lets sorted
 * collections using it be serialized.
 */
package com.hp.ods.util;

import com.hp.ods.data.PL;

import java.io.Serializable;
import java.util.Comparator;

public class PLIDComparator implements Comparator<PL>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(PL pl1, PL pl2) {
		return pl1.getDocId().compareTo(pl2.getDocId());
	}

}
