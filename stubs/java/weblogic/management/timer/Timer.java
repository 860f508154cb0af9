/*
 * Stand-in for WebLogic's weblogic.management.timer.Timer, the JMX timer service that the daemons
 * run on. The JDK's javax.management.timer.Timer does the work.
 */
package weblogic.management.timer;

public class Timer extends javax.management.timer.Timer {
}
