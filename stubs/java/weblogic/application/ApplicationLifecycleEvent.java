/*
 * Stand-in for WebLogic's weblogic.application.ApplicationLifecycleEvent: the event handed to an
 * ApplicationLifecycleListener. It carries the servlet context of the started application.
 */
package weblogic.application;

import javax.servlet.ServletContext;

public class ApplicationLifecycleEvent {
    private final ServletContext context;

    public ApplicationLifecycleEvent(ServletContext context) {
        this.context = context;
    }

    public ServletContext getServletContext() {
        return context;
    }
}
