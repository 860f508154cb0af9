/*
 * Local view of the MSLoader service, with no methods beyond MSLoader.
 */
package com.hp.ods.service;

public interface MSLoaderLocal extends MSLoader {
   
}
