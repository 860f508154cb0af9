/*
 * Tags every intercepted call with a new correlation id on the log4j nested diagnostic context, so
 * log lines written during the call carry it. The constructor fixes the host and instance parts
 * once, and getUUID adds a time part and a random part on each call.
 */
package com.hp.ods.util.log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.NDC;

public class LogIdInterceptor
{
    private SecureRandom seeder;
     
    private String hexInetAddr;
    private String hashCode;
    public LogIdInterceptor()
    {
        super();
        seeder = new SecureRandom();
        seeder.nextInt();
        InetAddress inet = null;
        try
        {
            inet = InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            // inet is still null whenever this block runs, so an unresolvable local host always
            // makes construction fail.
            if(inet == null) throw new RuntimeException("Unable to get local host address!", e );
        }
        byte[] bytes = inet.getAddress();
        long longAddress = (((long)bytes[0] & 0xff) << (8*3)) |
        (((long)bytes[1] & 0xff) << 16) | (((long)bytes[2] & 0xff) << 8) |
        (((long)bytes[3] & 0xff) << 0);
        hexInetAddr = hexFormat((int) (longAddress & 0xffFFffFFL), 8);
        hashCode = hexFormat(System.identityHashCode(this), 8);
    }

    private String hexFormat(int i, int length)
    {
        // Pads with leading zeros to the given width, so 255 becomes 000000ff; negative values
        // already give eight digits.
        StringBuffer sb = new StringBuffer(Integer.toHexString(i));
        while(sb.length() < length)
        sb.insert(0, '0');
        return sb.toString();
    }
    
    private String getUUID(boolean colon)
    {
        StringBuffer sb = new StringBuffer (hexInetAddr);
        if (colon) sb.append(":");
        sb.append(hashCode);
        if (colon) sb.append(":");
        
        //low 32 bits of the current time
        long time = System.currentTimeMillis();
        int timeLow = (int) (time & 0xffFFffFFL);
        sb.append(hexFormat(timeLow, 8));
        if (colon) sb.append(":");
        
        //now we have:
        //host address + object identity hash + time
        //a random part is added last
        int node = seeder.nextInt();
        sb.append(hexFormat(node, 8));
        return sb.toString();
    }
    
    @AroundInvoke
    public Object uuid(InvocationContext ctx) throws Exception
    {
        // The id is four eight-digit hex fields joined by colons; popping in finally keeps the
        // stack balanced even when the call throws.
        NDC.push(getUUID(true));
        try
        {
            return ctx.proceed();
        }
        finally
        {
            NDC.pop();
        }
    }
}
