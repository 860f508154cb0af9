/*
 * Local business view of ODS, with the same methods and none of its own.
 */
package com.hp.ods.service;

public interface ODSLocal extends ODS {
	
}
