// Stand-in for a host API (mail API: a mail template read from the repository), written from this project's callers.
package com.day.cq.commons.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * A mail template: header lines ("Subject:", "From:", "To:", "CC:", "BCC:"), an empty line, then
 * the body; "${name}" placeholders are filled when the mail is built.
 */
public class MailTemplate {

    private final String text;

    private MailTemplate(String text) {
        this.text = text;
    }

    /** The template stored at path (a file node or a node holding jcr:data), or null if there is none. */
    public static MailTemplate create(String path, Session session) throws RepositoryException, IOException {
        if (path == null || session == null || !session.nodeExists(path)) {
            return null;
        }
        Node node = session.getNode(path);
        if (node.hasNode("jcr:content")) {
            node = node.getNode("jcr:content");
        }
        if (!node.hasProperty("jcr:data")) {
            return null;
        }
        try (InputStream in = node.getProperty("jcr:data").getBinary().getStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return new MailTemplate(reader.lines().collect(Collectors.joining("\n")));
        }
    }

    /** A new mail of the given type, its headers and body taken from the template filled from lookup. */
    public <T extends Email> T getEmail(StrLookup lookup, Class<T> type) throws IOException, EmailException {
        T email;
        try {
            email = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create mail of " + type, e);
        }
        String filled = new StrSubstitutor(lookup).replace(text);
        StringBuilder body = new StringBuilder();
        boolean inHeaders = true;
        try (BufferedReader reader = new BufferedReader(new StringReader(filled))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (inHeaders) {
                    int colon = line.indexOf(':');
                    String name = colon > 0 ? line.substring(0, colon).trim().toLowerCase() : "";
                    String value = colon > 0 ? line.substring(colon + 1).trim() : "";
                    if (line.trim().isEmpty()) {
                        inHeaders = false;
                        continue;
                    } else if (name.equals("subject")) {
                        email.setSubject(value);
                        continue;
                    } else if (name.equals("from")) {
                        email.setFrom(value);
                        continue;
                    } else if (name.equals("to") || name.equals("cc") || name.equals("bcc")) {
                        for (String address : value.split(",")) {
                            if (!address.trim().isEmpty()) {
                                if (name.equals("to")) {
                                    email.addTo(address.trim());
                                } else if (name.equals("cc")) {
                                    email.addCc(address.trim());
                                } else {
                                    email.addBcc(address.trim());
                                }
                            }
                        }
                        continue;
                    }
                    inHeaders = false;
                }
                body.append(line).append('\n');
            }
        }
        if (email instanceof HtmlEmail) {
            ((HtmlEmail) email).setHtmlMsg(body.toString());
        } else {
            email.setMsg(body.toString());
        }
        return email;
    }
}
