/*
 * Stand-in for WebLogic's weblogic.application.ApplicationLifecycleListener. WebLogic calls it
 * through weblogic-application.xml; here the web application registers the subclass as a servlet
 * context listener, and the context's start and stop map onto preStart + postStart and preStop.
 */
package weblogic.application;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public abstract class ApplicationLifecycleListener implements ServletContextListener {

    public void preStart(ApplicationLifecycleEvent event) {
    }

    public void postStart(ApplicationLifecycleEvent event) {
    }

    public void preStop(ApplicationLifecycleEvent event) {
    }

    public void contextInitialized(ServletContextEvent sce) {
        ApplicationLifecycleEvent event = new ApplicationLifecycleEvent();
        preStart(event);
        postStart(event);
    }

    public void contextDestroyed(ServletContextEvent sce) {
        preStop(new ApplicationLifecycleEvent());
    }
}
