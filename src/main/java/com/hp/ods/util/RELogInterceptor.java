/*
 * Logs any RuntimeException from the intercepted call at error level and rethrows it unchanged;
 * checked exceptions pass through unlogged.
 */
package com.hp.ods.util;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RELogInterceptor {

    static Log log = LogFactory.getLog(RELogInterceptor.class);

    @AroundInvoke
    public Object inspect(InvocationContext ctx) throws Exception {
    	try {
    		return ctx.proceed();
    	} catch (RuntimeException e) {
    		log.error("RuntimeException", e);
    		throw e;
    	}
    }
}
