/*
 * Local view of the Info service; declares no methods beyond Info.
 */
package com.hp.ods.service;

public interface InfoLocal extends Info {

}
