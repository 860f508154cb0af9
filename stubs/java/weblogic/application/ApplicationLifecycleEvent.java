/*
 * Stand-in for WebLogic's weblogic.application.ApplicationLifecycleEvent: the event handed to an
 * ApplicationLifecycleListener. The application reads nothing from it.
 */
package weblogic.application;

public class ApplicationLifecycleEvent {
}
