/*
 * Three status values: DELETED, AVAILABLE and REPLACED.
 */
package com.hp.ods.data;

public enum Status {
	DELETED, AVAILABLE, REPLACED
}
