/*
 * Application event that marks the moment the HMS HTTP server has started.
 */
package com.vmware.hms;

import org.springframework.context.ApplicationEvent;

public class HttpServiceStartedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public HttpServiceStartedEvent(Object source) {
        super(source);
    }

}
