/*
 * Sends notification emails through a message gateway and looks up what they need. send renders a
 * mail template stored in the repository with the caller's parameters, addresses it to one
 * recipient and hands it to the gateway that matches the email's class. sendHTMLEmail instead
 * builds an HtmlEmail directly from four map entries keyed by the MESSAGE, SUBJECT, SENDER and
 * RECIPIENT constants. getUserEmail reads a user's address from the profile node of their
 * repository account, and getEmailTemplateResource fetches a template body over HTTP GET; every
 * method is static and none shares mutable state.
 */
package com.adobe.fmdita.common;

import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.mail.MailTemplate;
import com.day.cq.mailer.MessageGateway;
import com.day.cq.mailer.MessageGatewayService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.HtmlEmail;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for sending emails
 */
public class EmailUtils
{
    /**
     * Map keys read by sendHTMLEmail: MESSAGE holds the HTML body, SUBJECT the subject line,
     * SENDER the optional from address and RECIPIENT the single to address.
     */
    public final static String MESSAGE = "msg";

    public final static String SUBJECT = "subject";

    public final static String SENDER = "sender";

    public final static String RECIPIENT = "recipient";

    protected static Logger log = LoggerFactory.getLogger(EmailUtils.class);

    /**
     * Skeleton HTML page that declares UTF-8 content, with an empty style block and an empty body.
     */
    public final static String HTML_EMAIL_TEMPLATE = "<!DOCTYPE HTML><html><head>" +
            "  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
            "  <title>AEM DITA CCMS</title>" +
            "  <style type='text/css'>" +
            "  </style>" +
            "</head>" +
            "<body>" +
            "</body>" +
            "</html>";

    /**
     * Get email template as a string from URL.
     *
     * @param url
     *            URL of the email template
     * @return Email template
     * @throws ApplicationException
     */
    public static String getEmailTemplateResource(final String url) throws ApplicationException
    {
        // Any failure here, such as a malformed URL, a connection error or an error status that
        // makes getInputStream throw, is wrapped in an ApplicationException with the original
        // exception as its cause.
        try
        {
            final URL requestUrl = new URL(url);
            final HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
            con.setRequestMethod("GET");

            final int responseCode = con.getResponseCode();
            System.out.println("Response Code : " + responseCode);

            String encoding = con.getContentEncoding();
            // The reader's charset comes from the Content-Encoding header and falls back to UTF-8
            // when the server sends none.
            encoding = encoding == null ? "UTF-8" : encoding;
            try (
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), encoding));)
            {

                final StringBuilder response = new StringBuilder();
                String inputLine;

                // readLine strips line terminators, so the lines are joined with no separator: a
                // body of "<p>a</p>\n<p>b</p>" comes back as "<p>a</p><p>b</p>".
                while ((inputLine = in.readLine()) != null)
                {
                    response.append(inputLine);
                }

                return response.toString();
            }
        }
        catch (final Exception ex)
        {
            throw new ApplicationException("failed to get email template ", ex);
        }
    }

    /**
     * Get the user's email id.
     *
     * @param resourceResolver
     *            Resource resolver
     * @param user
     *            User ID
     * @return User's email id
     */
    public static String getUserEmail(final ResourceResolver resourceResolver, final String user)
    {
        try
        {
            final UserManager userManager = resourceResolver.adaptTo(UserManager.class);
            final Authorizable userModel = userManager.getAuthorizable(user);
            // The email is read from the "profile" child of the authorizable's node; an unknown
            // user or a missing profile returns "".
            if (userModel == null)
            {
                return "";
            }
            // For an authorizable at /home/users/a/abc, the email is read from the resource
            // /home/users/a/abc/profile.
            final Resource profile = resourceResolver.getResource(userModel.getPath() + "/profile");
            if (profile == null)
            {
                return "";
            }
            final ValueMap properties = profile.adaptTo(ValueMap.class);
            // A profile that has no email property also yields "".
            return properties.get("email", "");
        }
        catch (final RepositoryException e)
        {
            // Repository failures are swallowed, so callers can't tell them apart from a user who
            // has no address, since every case returns "".
            return "";
        }
    }

    /**
     * sends email using {@link MailTemplate}
     *
     * @param emailTemplatePath
     *            template path contains the email body
     * @param resourceResolver
     *            resourceResolver
     * @param emailParams
     *            Custom params for email
     * @param recipientEmailAddress
     *            Recipient email address
     * @param senderEmailAddress
     *            Sender email address
     * @throws ApplicationException
     */
    @SuppressWarnings("unchecked")
    public static Email send(final String emailTemplatePath, final ResourceResolver resourceResolver,
            final Map<String, String> emailParams, final String recipientEmailAddress,
            final String senderEmailAddress,
            final MessageGatewayService messageGatewayService) throws ApplicationException
    {
        // Declared outside the try so that the rendered email can be returned after it has been
        // sent.
        Email emailInstance = null;
        try
        {
            final Session session = resourceResolver.adaptTo(Session.class);
            // The template is loaded from the given path through the resolver's JCR session.
            final MailTemplate mailTemplate = MailTemplate.create(emailTemplatePath, session);
            if (mailTemplate == null)
            {
                // This exception is thrown inside the try, so the catch below rewraps it as
                // "failed to send email", keeping the template message as the cause.
                throw new ApplicationException("Template missing - " + emailTemplatePath);
            }

            // The template's variables are resolved from emailParams, and the result is built as
            // an HtmlEmail.
            emailInstance = mailTemplate.getEmail(StrLookup.mapLookup(emailParams), HtmlEmail.class);
            emailInstance.setTo(Collections.singleton(new InternetAddress(recipientEmailAddress)));
            emailInstance.setFrom(senderEmailAddress);

            // The gateway is chosen by the email's runtime class, which is HtmlEmail here; the
            // unchecked cast is what the method's suppression annotation covers.
            final MessageGateway<Email> messageGateway = messageGatewayService
                    .getGateway((Class<Email>) emailInstance.getClass());
            messageGateway.send(emailInstance);
        }
        catch (final Exception ex)
        {
            throw new ApplicationException("failed to send email", ex);
        }
        // Reached only when sending succeeded, because every failure throws instead.
        return emailInstance;
    }

    /**
     * Sends email as html content
     *
     * @param emailParams
     *            Contains
     *            {@link com.adobe.fmdita.common.EmailUtils#MESSAGE}
     *            ,
     *            {@link com.adobe.fmdita.common.EmailUtils#SUBJECT}
     *            ,
     *            {@link com.adobe.fmdita.common.EmailUtils#SENDER}
     *            ,
     *            {@link com.adobe.fmdita.common.EmailUtils#RECIPIENT}
     */
    public static HtmlEmail sendHTMLEmail(final Map<String, String> emailParams,
            final MessageGatewayService messageGatewayService)
    {
        HtmlEmail htmlemail = null;
        try
        {
            final String recipientEmailAddress = emailParams.get(RECIPIENT);
            // A missing or blank recipient returns null before any email is built or sent.
            if (StringUtils.isBlank(recipientEmailAddress))
            {
                return htmlemail;
            }
            htmlemail = new HtmlEmail();
            htmlemail.setCharset(StandardCharsets.UTF_8.name());
            htmlemail.setTo(Collections.singleton(new InternetAddress(recipientEmailAddress)));
            final String sender = emailParams.get(SENDER);
            // The sender is optional, and when it is missing or empty no from address is set here.
            if (null != sender && !sender.isEmpty())
            {
                htmlemail.setFrom(sender);
            }
            final String subject = emailParams.get(SUBJECT);
            if (!subject.isEmpty())
            {
                htmlemail.setSubject(subject);
            }
            final String emailMessage = emailParams.get(MESSAGE);

            if (!emailMessage.isEmpty())
            {
                htmlemail.setHtmlMsg(emailMessage);
            }
            // Unlike send, this method asks for the HtmlEmail gateway directly.
            final MessageGateway<HtmlEmail> messageGateway = messageGatewayService
                    .getGateway(HtmlEmail.class);
            messageGateway.send(htmlemail);
        }
        catch (final Exception ex)
        {
            // Failures are only logged at debug level and not rethrown, so the caller gets back
            // the email object, or null if construction never started, with no sign that sending
            // failed.
            log.debug("Failed to send html email ", ex);
        }
        return htmlemail;
    }
}
