/*
 * Around-invoke interceptor that logs any exception from the intercepted call at error level, with
 * its stack trace, then rethrows the same exception so callers still receive it.
 */
package com.hp.ods.util.log;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorLogInterceptor
{
    
    static Log log=LogFactory.getLog(ErrorLogInterceptor.class);

    @AroundInvoke
    public Object logError(InvocationContext ctx) throws Exception
    {
        try
        {
            return ctx.proceed();
        }
        catch (Exception e)
        {
            log.error(e.toString(), e);
            throw e; 
        }
    }
}
