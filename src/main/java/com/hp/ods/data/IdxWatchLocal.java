/*
 * Local business view of IdxWatch, adding no methods; IdxWatchBean implements it.
 */
package com.hp.ods.data;

public interface IdxWatchLocal extends IdxWatch {

}
