/*
 * Stand-in for the DCloud uni-app runtime (a host runtime, not rebuilt here): the system events
 * the hosting Activity forwards to the running web pages.
 */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {

    enum SysEventType {
        onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult, onNewIntent, onConfigurationChanged
    }

    /** @return true when the event was handled */
    boolean onExecute(SysEventType eventType, Object args);
}
