package com.hp.ods.session;

/**
 * Local business view with the same contract as the remote Session interface.
 */
public interface SessionLocal extends Session {
}

/* Local Variables:  */
/* c-basic-offset: 3 */
/* End:              */
