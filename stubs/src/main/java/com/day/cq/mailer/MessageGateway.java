// Stand-in for a host API (mail API: sends messages of one type), written from this project's callers.
package com.day.cq.mailer;

public interface MessageGateway<T> {
}
