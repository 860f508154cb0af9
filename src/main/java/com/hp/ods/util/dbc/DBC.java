package com.hp.ods.util.dbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Utility helper class for DBC methods.
 *
 */
public class DBC
{
    /**
     * Only used by raise, to log why the requested error type could not be built.
     */
    static Log log = LogFactory.getLog(DBC.class);

    /*
     * Prevent construction
     */
    private DBC()
    {
        super();
    }

    /*
     * Raise the type with the specified reason.
     * @param type error type
     * @param reason reason text
     */
    protected static void raise(Class<?> type, String reason)
    {
        // Always throws: e is set either by reflection or by the fallback, so code after any
        // require/check/ensure call runs only when the condition held. The type must be a
        // ContractViolatedError subclass with a public constructor taking one String.
        Class<?> args[] = new Class<?>[] { String.class };
        ContractViolatedError e = null;
        boolean fallback = true;
        try {
            // getConstructor finds public constructors only, so a non-public String constructor
            // falls through to the fallback.
            Constructor<?> cons = type.getConstructor(args);
            Object[] cargs = new Object[] { reason };
            e = (ContractViolatedError)cons.newInstance(cargs);
            fallback = false;
        } catch (NoSuchMethodException x) {
            log.error("Ignoring.", x);
        } catch (InvocationTargetException x) {
            log.error("Ignoring.", x);
        } catch (IllegalAccessException x) {
            log.error("Ignoring.", x);
        } catch (InstantiationException x) {
            log.error("Ignoring.", x);
        }

        // Example: if building PreconditionViolatedError with reason "x" failed, the message is
        // "[com.hp.ods.util.dbc.PreconditionViolatedError] x".
        if (fallback) {
            String typeName = type.getName();
            e = new ContractViolatedError("[" + typeName + "] " + reason);
        }
        throw e;
    }

    /*
     * Verify method precondition...
     * @param expr expression that must evaluate to true
     * @param message error message to use if expression is false
     */
    public static void require(boolean expr, String message)
    {
        if (!expr) {
            raise(PreconditionViolatedError.class, message);
        }
    }

    /**
     * Compares references, not equals(): two distinct but equal Strings fail this check.
     */
    public static void requireSame(Object expected, Object actual, String message)
    {
        if (expected != actual) {
            String msg = formatAssertSameFail(message, expected, actual);
            raise(PreconditionViolatedError.class, msg);
        }
    }

    /*
     * Verify method precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param arg1 used as argument along with messagePattern 
     */
    public static void require(boolean expr, String messagePattern,
            Object arg1)
    {
        // The pattern is formatted only on failure, so a passing check pays no formatting cost.
        // MessageFormat rules apply: {0} is arg1, and a single quote starts a quoted section, so a
        // literal apostrophe must be written as ''. Example: "{0} not found" with arg1 "id7" gives
        // "id7 not found".
        if (!expr) {
            String message = MessageFormat.format(messagePattern, arg1);
            raise(PreconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param arg1 used as argument along with messagePattern
     * @param arg2 used as argument along with messagePattern 
     */
    public static void require(boolean expr, String messagePattern,
            Object arg1, Object arg2)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, arg1, arg2);
            raise(PreconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param arg1 used as argument along with messagePattern 
     * @param arg2 used as argument along with messagePattern
     * @param arg3 used as argument along with messagePattern 
     */
    public static void require(boolean expr, String messagePattern,
            Object arg1, Object arg2, Object arg3)
    {
        if (!expr) {
            String message =
                MessageFormat.format(messagePattern, arg1, arg2, arg3);
            raise(PreconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method precondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void requireNotNull(Object obj, String name)
    {
        // A null name falls back to "object" in the message.
        if (obj == null) {
            raise(PreconditionViolatedError.class, (name == null ? "object"
                    : name) + " must not be null");
        }
    }

    /**
     * Verify method precondition...
     * @param attr attribute must be null on entry
     * @param name name of object used for exception message
     */
    public static void requireSetOnce(Object attr, String name)
    {
        // attr must still be null on entry. Example: name "owner" and attr "x" give "owner can be
        // set only once; current value = x".
        if (attr != null) {
            raise(PreconditionViolatedError.class, (name == null ? "attribute"
                    : name)
                    + " can be set only once; current value = " + attr);
        }
    }

    /*
     * Verify method precondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void requireNotEmpty(String obj, String name)
    {
        // Null is tested first; raise never returns, so length() is only reached for a non-null
        // string.
        if (obj == null) {
            raise(PreconditionViolatedError.class, (name == null ? "string"
                    : name) + " must not be null");
        }

        // Only length 0 counts as empty; a string of blanks passes.
        if (obj.length() == 0) {
            raise(PreconditionViolatedError.class, (name == null ? "string"
                    : name) + " must not be empty");
        }
    }

    /*
     * Verify method precondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void requireNotEmpty(Collection<?> obj, String name)
    {
        // Null is reported before isEmpty() is called; a null name becomes "collection".
        if (obj == null) {
            raise(PreconditionViolatedError.class, (name == null ? "collection"
                    : name) + " must not be null");
        }

        if (obj.isEmpty()) {
            raise(PreconditionViolatedError.class, (name == null ? "collection"
                    : name) + " must not be empty");
        }
    }

    /*
     * Verify method precondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void requireNotEmpty(Map<?, ?> obj, String name)
    {
        // A null name becomes "Map" here and in ensureNotEmpty, but "map" in checkNotEmpty.
        if (obj == null) {
            raise(PreconditionViolatedError.class, (name == null ? "Map" : name)
                    + " must not be null");
        }

        if (obj.isEmpty()) {
            raise(PreconditionViolatedError.class, (name == null ? "Map" : name)
                    + " must not be empty");
        }
    }

    /**
     * Same reference comparison as requireSame, but raises CheckViolatedError.
     */
    public static void checkSame(Object expected, Object actual, String message)
    {
        if (expected != actual) {
            String msg = formatAssertSameFail(message, expected, actual);
            raise(CheckViolatedError.class, msg);
        }
    }

    /*
     * Verify code precondition...
     * @param expr expression that must evaluate to true
     * @param message error message to use if expression is false
     */
    public static void check(boolean expr, String message)
    {
        // The check family mirrors require but raises CheckViolatedError. It is for conditions
        // inside the code, not for caller input.
        if (!expr) {
            raise(CheckViolatedError.class, message);
        }
    }

    /*
     * Verify code precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern 
     */
    public static void check(boolean expr, String messagePattern, Object p1)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1);
            raise(CheckViolatedError.class, message);
        }
    }

    /*
     * Verify code precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern
     * @param p2 used as argument along with messagePattern 
     */
    public static void check(boolean expr, String messagePattern, Object p1,
            Object p2)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1, p2);
            raise(CheckViolatedError.class, message);
        }
    }

    /*
     * Verify code precondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern 
     * @param p2 used as argument along with messagePattern
     * @param p3 used as argument along with messagePattern 
     */
    public static void check(boolean expr, String messagePattern, Object p1,
            Object p2, Object p3)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1, p2, p3);
            raise(CheckViolatedError.class, message);
        }
    }

    /*
     * Verify code precondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void checkNotNull(Object obj, String name)
    {
        // Without braces, the if governs only the raise call.
        if (obj == null)
            raise(CheckViolatedError.class, (name == null ? "object"
                    : name) + " must not be null");
    }

    /*
     * Verify code precondition...
     * @param obj object that must not be null
     * @param name name of string used for exception message
     */
    public static void checkNotEmpty(String obj, String name)
    {
        // Null is tested before length(); blanks pass as non-empty.
        if (obj == null)
            raise(CheckViolatedError.class, (name == null ? "string"
                    : name) + " must not be null");

        if (obj.length() == 0)
            raise(CheckViolatedError.class, (name == null ? "string"
                    : name) + " must not be empty");
    }

    /*
     * Verify code precondition...
     * @param obj object that must not be null
     * @param name name of collection used for exception message
     */
    public static void checkNotEmpty(Collection<?> obj, String name)
    {
        if (obj == null)
            raise(CheckViolatedError.class, (name == null ? "collection"
                    : name) + " must not be null");

        if (obj.isEmpty())
            raise(CheckViolatedError.class, (name == null ? "collection"
                    : name) + " must not be empty");
    }

    /*
     * Verify code precondition...
     * @param obj object that must not be null
     * @param name name of map used for exception message
     */
    public static void checkNotEmpty(Map<?, ?> obj, String name)
    {
        // The default name here is lowercase "map".
        if (obj == null)
            raise(CheckViolatedError.class, (name == null ? "map"
                    : name) + " must not be null");

        if (obj.isEmpty())
            raise(CheckViolatedError.class, (name == null ? "map"
                    : name) + " must not be empty");
    }

    /*
     * Verify method postcondition...
     * @param expr expression that must evaluate to true
     * @param message error message to use if expression is false
     */
    public static void ensure(boolean expr, String message)
    {
        // The ensure family raises PostconditionViolatedError. Patterned messages are built only
        // on failure.
        if (!expr) {
            raise(PostconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method postcondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern 
     */
    public static void ensure(boolean expr, String messagePattern, Object p1)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1);
            raise(PostconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method postcondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern
     * @param p2 used as argument along with messagePattern 
     */
    public static void ensure(boolean expr, String messagePattern, Object p1,
            Object p2)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1, p2);
            raise(PostconditionViolatedError.class, message);
        }
    }

    /*
     * Verify method postcondition...
     * @param expr expression that must evaluate to true
     * @param messagePattern formatting string to use for exception message
     * @param p1 used as argument along with messagePattern 
     * @param p2 used as argument along with messagePattern
     * @param p3 used as argument along with messagePattern 
     */
    public static void ensure(boolean expr, String messagePattern, Object p1,
            Object p2, Object p3)
    {
        if (!expr) {
            String message = MessageFormat.format(messagePattern, p1, p2, p3);
            raise(PostconditionViolatedError.class, message);
        }
    }

    /**
     * Reference comparison, as in requireSame.
     */
    public static void ensureSame(Object expected, Object actual,
            String message)
    {
        if (expected != actual) {
            String msg = formatAssertSameFail(message, expected, actual);
            raise(PostconditionViolatedError.class, msg);
        }
    }

    /*
     * Verify method postcondition...
     * @param obj object that must not be null
     * @param name name of object used for exception message
     */
    public static void ensureNotNull(Object obj, String name)
    {
        if (obj == null) {
            raise(PostconditionViolatedError.class, (name == null ? "object"
                    : name) + " must not be null");
        }
    }

    /*
     * Verify method postcondition...
     * @param obj object that must not be null
     * @param name name of string used for exception message
     */
    public static void ensureNotEmpty(String obj, String name)
    {
        // Null is tested before length().
        if (obj == null) {
            raise(PostconditionViolatedError.class, (name == null ? "string"
                    : name) + " must not be null");
        }
        if (obj.length() == 0) {
            raise(PostconditionViolatedError.class, (name == null ? "string"
                    : name) + " must not be empty");
        }
    }

    /*
     * Verify method postcondition...
     * @param obj object that must not be null
     * @param name name of collection used for exception message
     */
    public static void ensureNotEmpty(Collection<?> obj, String name)
    {
        // Null is tested before isEmpty().
        if (obj == null) {
            raise(PostconditionViolatedError.class, (name == null ? "collection"
                    : name) + " must not be null");
        }
        if (obj.isEmpty()) {
            raise(PostconditionViolatedError.class, (name == null ? "collection"
                    : name) + " must not be empty");
        }
    }

    /*
     * Verify method postcondition...
     * @param obj object that must not be null
     * @param name name of map used for exception message
     */
    public static void ensureNotEmpty(Map<?, ?> obj, String name)
    {
        if (obj == null) {
            raise(PostconditionViolatedError.class, (name == null ? "Map" : name)
                    + " must not be null");
        }
        if (obj.isEmpty()) {
            raise(PostconditionViolatedError.class, (name == null ? "Map" : name)
                    + " must not be empty");
        }
    }

    /**
     * Example: message "size", expected 1, actual 2 gives "size. Expected: 1. Actual: 2". Null
     * values print as "null". Numbers get locale grouping, so 1000 may print as "1,000". Quotes
     * inside message are not interpreted, because message is an argument, not part of the pattern.
     */
    private static String formatAssertSameFail(String message,
            Object expected, Object actual)
    {
        String pattern = "{0}. Expected: {1}. Actual: {2}";
        return MessageFormat.format(pattern, message, expected, actual);
    }
}
