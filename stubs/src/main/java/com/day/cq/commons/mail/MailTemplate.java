// Stand-in for a host API (mail API: a mail template read from the repository), written from this project's callers.
package com.day.cq.commons.mail;

public class MailTemplate {
}
