/*
 * Base for periodic jobs driven by a WebLogic JMX timer: start registers the instance as listener
 * and schedules one repeating notification, each notification calls the subclass's execute, and
 * stop cancels it. A single-node daemon starts only on the server named by an application
 * parameter. The running flag skips a tick while the previous execute is still running, and
 * exceptions from execute are logged so the timer keeps firing.
 */
package com.hp.ods.startup;

import com.hp.ods.service.ODS;

import java.util.Calendar;

import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.timer.Timer;

public abstract class Daemon implements NotificationListener {
    static Log log = LogFactory.getLog(Daemon.class);
    private boolean running = false;
    private Timer timer = null;
    private Integer id;
    private long interval;
    private String name;
    private int hour = 0, minute = 0;
    private boolean singleNode = false;

    public Daemon(String name, long interval, boolean singleNode) {
        this.interval = interval;
        this.name = name;
        this.singleNode = singleNode;
    }

    /**
     * Daily form: the interval is fixed at one day, and start aligns the first run to hour:minute.
     */
    public Daemon(String name, int hour, int minute, boolean singleNode) {
        this(name, 24 * 60 * 60 * 1000, singleNode);
        this.hour = hour;
        this.minute = minute;
    }

    public void handleNotification(Notification notification, Object handback) {
        log.debug("handleNotification");
        if( !running ) {
            try {
                running = true;
                log.debug("Starting daemon execution: " + name);
                execute();
            } catch(Exception e) {
                log.error("Daemon execution failed: " + name, e);
            } finally {
                running = false;
            }
        } else {
            log.warn("Last execution still running: " + name);
        }
    }

    abstract void execute() throws Exception;

    public void start() {
        // The parameter daemon.<name>.node must match the weblogic.Name property, ignoring case. A
        // missing value, a mismatch or a failed lookup leaves the timer unset, so the daemon never
        // starts and stop does nothing.
        if( singleNode ) {
            String serverName = System.getProperty("weblogic.Name", "unknown");
            try {
                InitialContext ctx = new InitialContext();
                ODS ods = (ODS) ctx.lookup("ods.3.0.ODS#com.hp.ods.service.ODS");
                String nodeName = ods.readAppParam("daemon." + name + ".node");
                if( (null == nodeName) || (!nodeName.equalsIgnoreCase(serverName)) ) {
                    log.info("Not starting daemon: " + name);
                    return;
                }
            } catch(Exception e) {
                log.error("Failed to lookup the node name for daemon: " + name, e);
                return;
            }
        }

        timer = new Timer();
        timer.addNotificationListener(this, null, null);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + 1000);
        // Any one-day interval takes this path, even one passed to the first constructor, where
        // hour and minute stay 0 and the first run is the next midnight. Example: at 14:30 with
        // 02:00 set, today's 02:00 has passed, so the first run moves to 02:00 tomorrow.
        if( interval == 24 * 60 * 60 * 1000 ) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            if( cal.getTimeInMillis() < System.currentTimeMillis() + 1000 ) {
                cal.add(cal.DAY_OF_MONTH, 1);
            }
        }

        id = timer.addNotification(name, name, this, cal.getTime(), interval);
        log.info("Starting daemon: " + name);
        log.info("First execution: " + cal.getTime());
        timer.start();
    }

    public void stop() {
        try {
            if( null != timer ) {
                timer.stop();
                timer.removeNotification(id);
                log.debug("Daemon stopped: " + name);

            }
        } catch(InstanceNotFoundException e) {
            log.error("Failed to stop Daemon: " + name, e);
        }
    }
}
