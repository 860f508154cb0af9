package com.log.ods.util.log;

import com.hp.ods.util.log.Logable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 
 * This class is used as a helper for all writing log and control the formatting
 * today the application creates two files a standard log and a business log
 * <ul>
 * <li>The standard log holds all log events ranging from debug to error.
 * <li>The business log only holds business information and is less voluminous.
 * </ul>
 * To resolve parameters for logging operation in the Log class optionally call
 * the toLogValues method of the <code>Logable</code> interface for the
 * parameter value.
 * 
 * @see Logable
 */
public class Log
{

    /**
     * The maximum length to allow for string parameters in logging text.
     */
    private static final int MAX_PARAM_STR_SIZE = 256;
    /**
     * The maximum number of elements in an array parameter to do
     * Object.toString for in logging. e.g. the element count in a file array 
     * parameter
     */
    private static final int MAX_PARAM_ELEMENTS = 10;

    /**
     * cache a LOG4J logger
     * 
     */
    private static Logger logger = Logger.getLogger(Log.class);

    /**
     * Loads the named properties from the classpath. A missing resource throws
     * FileNotFoundException. A failure while closing the stream is only logged, so the loaded
     * properties are still returned.
     */
    private static Properties readProps(final String name) throws IOException
    {
        Properties props = new Properties();
        InputStream is = null;
        try
        {
            is = Log.class.getClassLoader().getResourceAsStream(name);
            if (is == null)
            {
                throw new FileNotFoundException("Properties not found: " + name);
            }
            props.load(is);
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    logger.error(e);
                }
            }
        }

        return props;
    }

    /**
     * Helper to create the log dir for a server. Uses appserver.home.dir if it is
     * set, otherwise the weblogic server directory layout.
     */
    public static String getLogBaseDir()
    {
        String logBaseDir = null;

        // If weblogic.Name is unset, "unknown" is used as the server name.
        String serverName = System.getProperty("weblogic.Name", "unknown");
        String serverHomeDir = System.getProperty("appserver.home.dir");
        if (serverHomeDir != null)
        {
            logBaseDir = serverHomeDir + File.separator + "logs";
        }
        else
        {
            String rootDirectory = System.getProperty("weblogic.RootDirectory",
                "/bea/user_projects/domains/km2");
            // For example, with weblogic.Name=s1 and no root property this gives
            // "/bea/user_projects/domains/km2/servers/s1/logs" on a system with "/" separators.
            logBaseDir = rootDirectory + File.separator + "servers" + File.separator + serverName
                + File.separator + "logs";
        }
        
        return logBaseDir;
    }

    
    /**
     * Initializes the Log4j Java level component which is used to do the logging.
     * Two files are created. One standard log event (e.g. weblogic/bea
     * servername)-standard.log and o simple business method execution output
     * e.g. (weblogic bea servername)-business.log
     * 
     * @param servicePrefix
     *            not used
     * @throws IOException
     */
    public static void init(final String servicePrefix) throws IOException
    {
        // log4j.lcf must define appenders named stdlog and bizlog. Only their File properties are
        // replaced here, and the rest of the configuration is used as read.
        Properties props = readProps("log4j.lcf");
        String logBaseDir = getLogBaseDir();

        String serverName = System.getProperty("weblogic.Name", "unknown");
        // For example, server s1 gives ".../s1-standard.log" and ".../s1-business.log".
        String stdlog = logBaseDir + File.separator + serverName + "-standard.log";
        props.setProperty("log4j.appender.stdlog.File", stdlog);

        String bizlog = logBaseDir + File.separator + serverName + "-business.log";
        props.setProperty("log4j.appender.bizlog.File", bizlog);

        // Initialize Logging in log4j
        PropertyConfigurator.configure(props);
    }

    /**
     * <p>
     * prepareMessage collects information about the call to a service layer
     * operation. The call does not have to succeed. It may have thrown an
     * error. The following items are returned for both success and error
     * <ul>
     * <li>The operation method name. e.g. runQuery or getVersionInfo.
     * <li>The time in ms for operation to run
     * <li>The optional service layer UUID generated at the service layer for
     * log correlation by the operation.
     * <li>The parameter values for the call
     * </ul>
     * The parameters are formatted as follows:
     * <ul>
     * <li>If the parameter is a string, its value is returned as is unless it
     * is longer than {@link #MAX_PARAM_STR_SIZE}.
     * <li>If the parameter is a Logable for a more interesting object use
     * {@link Logable#toLogValues(String delim)} output from the called method.
     * <li>If the parameter is an array use {@link #arraysToString(Object [] pa)}.
     * <li>Otherwise, call the parameters toString() method.
     * </ul>
     * On error the exception class and message are appended.
     * 
     * @param method
     *            The operation method name e.g. getVersionInfo
     * @param params
     *            The operation parameter values. No parameter name is logged.
     *            The position of the parameter in this list indicates the
     *            parameter. e.g. DataService.runQuery(query, maxResults) would
     *            pass query followed by maxResults
     * @param caller
     *            The optional service layer UUID generated at the service layer
     *            for log correlation by the operation.
     * @param t1
     *            The start time of the operation
     * @param result
     *            The result or null; not included in the output
     * @param th
     *            The error or null if the operation is not yet complete or
     *            ended in success
     * @return The formated log entry text
     */
    public static String prepareMessage(final String method,
            final Object[] params, final String caller, final long t1,
            final Object result, final Throwable th)
    {
        // The output is method|elapsedMs|caller|param1|...|errorClass: message. A null caller
        // prints "null", and result never appears.
        StringBuilder sb = new StringBuilder(method);
        sb.append('|');
        sb.append(System.currentTimeMillis() - t1);
        sb.append('|');
        sb.append(caller);
        if (params != null)
        {
            for (Object o : params)
            {
                sb.append('|');
                sb.append(prepareParam(o));
            }
        }
        if (th != null)
        {
            sb.append('|');
            // Class.toString adds a "class " prefix, for example "class java.io.IOException".
            sb.append(th.getClass().toString());
            sb.append(": ");
            sb.append(th.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * Returns "null" for null. Only the plain toString branch is cut to MAX_PARAM_STR_SIZE.
     * Logable and array output can be any length.
     */
    public static String prepareParam(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        String s = "";
        if (o instanceof Logable)
        {
            Logable lo = (Logable) o;
            s = lo.toLogValues("|");
        }
        else if (o instanceof int [])
        {
            s = arraysToString((int []) o);
        }
        else if (o instanceof Object [])
        {
            s = arraysToString((Object []) o);
        }
        else
        {
            s = o.toString();
            if (s.length() > MAX_PARAM_STR_SIZE)
            {
                // The result is exactly 256 characters: 252 characters of the value followed by "
                // ...".
                s = s.substring(0, MAX_PARAM_STR_SIZE - 4) + " ...";
            }
        }
        // Line breaks are removed so that each entry stays on a single log line and the "|" fields
        // stay parseable.
        s = s.replace("\r", "");
        s = s.replace("\n", " ");
        return s;
    }

    /**
     * Prints numeric element arrays to string version of the first few
     * elements. Method truncates element list at 10 elements.
     * 
     * @param pa
     *            array of integers
     * @return The array output as a string
     */
    static String arraysToString(final int[] pa)
    {
        if (pa == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < pa.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(pa[i]);
            // For example, a 12-element array gives "[a1, ..., a10, 2 more...]". Only the first
            // MAX_PARAM_ELEMENTS elements are printed.
            if (i+1 >= MAX_PARAM_ELEMENTS && i+1 < pa.length)
            {
                sb.append(", ");
                sb.append(pa.length - (i+1));
                sb.append(" more...");
                break;
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Prints object  element arrays to string version of the first few
     * elements. Method truncates element list at 10 elements.
     * 
     * @param pa
     *            array of objects which implement a toString method.
     * @return The array output as a string
     */
    static String arraysToString(final Object[] pa)
    {
        if (pa == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < pa.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            // String.valueOf prints null elements as "null" instead of throwing.
            sb.append(String.valueOf(pa[i]));
            if (i+1 >= MAX_PARAM_ELEMENTS && i+1 < pa.length)
            {
                sb.append(", ");
                sb.append(pa.length - (i+1));
                sb.append(" more...");
                break;
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Generate log output for each successfully executed service layer
     * operation. See {@link #prepareMessage(String, Object[], String, long, Object, Throwable)}
     * for further details of the output.
     * 
     * @param op
     *            The operation method being executed.
     * @param parameters
     *            The parameters being passed to this operation
     * @param caller
     *            The UUID passed in from the service layer (or generated by it)
     *            for log correlation between the client of this data service
     *            and this data ACCESS component
     * @param t1
     *            The exact millisecond time at which this operation was entered
     * @param result
     *            The result or null if the operation is not yet complete or
     *            successful
     */
    public static void bizInfo(final Method op, final Object[] parameters,
            final String caller, final long t1, final Object result)
    {
        // Logged at info level through the Log.class logger. Which file it reaches depends on the
        // log4j configuration.
        String msg = prepareMessage(op.getName(), parameters, caller, t1,
                result, null);
        logger.info(msg);
    }

    /**
     * @see #bizInfo(Method, Object[], String, long, Object)
     */
    public static void bizInfo(final String op, final Object[] parameters,
            final String caller, final long t1, final Object result)
    {
        String msg = prepareMessage(op, parameters, caller, t1, result, null);
        logger.info(msg);
    }

    /**
     * Generate log output for business methods.
     * 
     * @param op
     *            The operation method being executed.
     * @param parameters
     *            The parameters being passed to this operation
     * @param caller
     *            The UUID passed in from the service layer (or generated by it)
     *            for log correlation between the client of this data service
     *            and this data ACCESS component
     * @param t1
     *            The exact millisecond time at which this operation was entered
     * @param th
     *            The Throwable or Exception that was signalled to the client
     *            for this errored service layer operation
     */
    public static void bizError(final Method op, final Object[] parameters,
            final String caller, final long t1, final Throwable th)
    {
        String msg = prepareMessage(op.getName(), parameters, caller, t1, null,
                th);
        // Logged at error level through the same logger. The exception class and message become
        // the last field.
        logger.error(msg);
    }

    /**
     * @see #bizError(Method, Object[], String, long, Throwable)
     */
    public static void bizError(final String op, final Object[] parameters,
            final String caller, final long t1, final Throwable th)
    {
        String msg = prepareMessage(op, parameters, caller, t1, null, th);
        logger.error(msg);
    }
}
