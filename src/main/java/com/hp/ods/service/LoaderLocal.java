/*
 * Local view of the Loader service, with no methods beyond Loader.
 */
package com.hp.ods.service;

public interface LoaderLocal extends Loader {
   
}
