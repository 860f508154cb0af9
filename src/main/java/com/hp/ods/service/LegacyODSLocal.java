/*
 * Local view of the LegacyODS service; declares no methods of its own.
 */
package com.hp.ods.service;

public interface LegacyODSLocal extends LegacyODS {
    
}
