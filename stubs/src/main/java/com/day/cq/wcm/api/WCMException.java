// Stand-in for a host API (page API: page operation failure), written from this project's callers.
package com.day.cq.wcm.api;

public class WCMException extends Exception {

    public WCMException(String message) {
        super(message);
    }

    public WCMException(String message, Throwable cause) {
        super(message, cause);
    }

    public WCMException(Throwable cause) {
        super(cause);
    }
}
