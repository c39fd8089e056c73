// Stand-in for a host API (mail API: gives a gateway per message type), written from this project's callers.
package com.day.cq.mailer;

public interface MessageGatewayService {

    /** The gateway that sends messages of the given type, or null if none can. */
    <T> MessageGateway<T> getGateway(Class<T> type);
}
