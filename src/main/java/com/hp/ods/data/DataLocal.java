/*
 * Local view of Data that adds no methods of its own.
 */
package com.hp.ods.data;

public interface DataLocal extends Data {

}
