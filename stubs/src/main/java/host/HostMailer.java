// The host stand-in's mailer: every gateway keeps the messages it is given, in memory and in the log, and
// sends nothing; sent() gives them back (for tests).
package host;

import com.day.cq.mailer.MessageGateway;
import com.day.cq.mailer.MessageGatewayService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.mail.Email;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostMailer implements MessageGatewayService {

    private static final Logger log = LoggerFactory.getLogger(HostMailer.class);

    private final List<Object> sent = Collections.synchronizedList(new ArrayList<>());

    @Override
    public <T> MessageGateway<T> getGateway(Class<T> type) {
        // Any type gets a gateway here; the real service can give null.
        return message -> {
            sent.add(message);
            if (message instanceof Email) {
                Email email = (Email) message;
                log.info("mail kept: to {} from {} subject \"{}\"", email.getToAddresses(), email.getFromAddress(),
                        email.getSubject());
            } else {
                log.info("message kept: {}", message);
            }
        };
    }

    /** The messages given to the gateways so far, oldest first. */
    public List<Object> sent() {
        return new ArrayList<>(sent);
    }
}
