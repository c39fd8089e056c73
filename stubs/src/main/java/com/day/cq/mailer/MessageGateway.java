// Stand-in for a host API (mail API: sends messages of one type), written from this project's callers.
package com.day.cq.mailer;

import org.apache.commons.mail.EmailException;

public interface MessageGateway<T> {

    void send(T message) throws EmailException;
}
