/*
 * Sends HTML mail using settings from config/mail.properties under the server's directory, which
 * is read again on every call. sendMail fills in defaults for keys the file leaves out, builds a
 * session with or without password authentication, and sends one message to all recipients.
 * sendMails works through a queue of subject/body pairs using sendMail.
 */
package utils;

import channelserver.NIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {
    private static final String mailConfigPath = NIOServer.getServerAppDir() + "config" + File.separatorChar + "mail.properties";
    private static final String defaultProtocol = "smtp";
    private static final String defaultAuth = "true";

    public static void sendMail(String subject, String text, List<String> to) throws IOException, MessagingException {
        Properties mailProperties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(mailConfigPath))) {
            mailProperties.load(in);
        }

        // Defaults apply only to keys missing from the file: the protocol is smtp, and auth,
        // STARTTLS and SSL are all on under that protocol's prefix, for example mail.smtp.auth.
        setDefaultProperty(mailProperties, "mail.transport.protocol", defaultProtocol);

        String protocol = mailProperties.getProperty("mail.transport.protocol");
        setDefaultProperty(mailProperties, "mail." + protocol + ".auth", defaultAuth);
        setDefaultProperty(mailProperties, "mail." + protocol + ".starttls.enable", "true");
        setDefaultProperty(mailProperties, "mail." + protocol + ".ssl.enable", "true");

        boolean auth = Boolean.parseBoolean(mailProperties.getProperty("mail." + protocol + ".auth"));
        String user = mailProperties.getProperty("mail." + protocol + ".user");
        // The sender address falls back to the user name when no from key is set.
        String from = mailProperties.getProperty("mail." + protocol + ".from", user);
        String pass = mailProperties.getProperty("mail." + protocol + ".pass");

        Session mailSession = auth
                ? Session.getInstance(mailProperties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        })
                : Session.getInstance(mailProperties);

        MimeMessage message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(from));
        // Recipients are joined with commas and parsed as one address list, so a single malformed
        // entry can make the parse throw for the whole list.
        message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(", ", to)));
        message.setSubject(subject);
        message.setHeader("Content-Type", "text/html; charset=UTF-8");
        message.setContent(text, "text/html; charset=UTF-8");

        Transport tr = mailSession.getTransport();
        Transport.send(message);
        tr.close();
    }

    /**
     * Writes back the existing value, or the default when the key is missing, so values set in the
     * file win.
     */
    private static void setDefaultProperty(Properties properties, String key, String defaultValue) {
        properties.setProperty(key, properties.getProperty(key, defaultValue));
    }

    /**
     * Each pair holds a subject and then a body. A sent mail is removed through the iterator,
     * while a failed one is logged and stays in the deque for a later call. Every mail goes to the
     * same warnEmails list.
     */
    public static void sendMails(ConcurrentLinkedDeque<Pair<String, String>> emails, List<String> warnEmails) throws MessagingException {
        for (Iterator<Pair<String, String>> email = emails.iterator(); email.hasNext(); ) {
            Pair<String, String> em = email.next();
            try {
                sendMail(em.getKey(), em.getValue(), warnEmails);
                Logger.log("EMAIL SENT");
                email.remove();
            } catch (MessagingException | IOException e) {
                Logger.log(e);
            }
        }
    }
}
