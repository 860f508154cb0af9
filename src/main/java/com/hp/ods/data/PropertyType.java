/*
 * Value kinds of a property, stored by ordinal position.
 */
package com.hp.ods.data;

import java.io.Serializable;

public enum PropertyType implements Serializable {
	CV, TEXT, DATE, INT, DOUBLE, BOOLEAN
}
