/*
 * Sends each message through a new mail Session built from the current smtp.* settings, and
 * authenticates only when smtp.user is set. Both public methods put a link into plain text, made
 * of web.url, a fixed path and the token. Any send failure reaches the caller as a
 * MessagingException.
 */
package com.sylador.web.util;

import com.sylador.config.Configuration;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Mails the links that verify an address and reset a password, through the SMTP server named by
 * the smtp.* settings.
 */
public class SendEmail {

    public static void sendVerificationEmail(String email, String token) throws MessagingException {
        // The token is appended as given, so the link is web.url followed by
        // /email_verification?token= and the token.
        send(email, "Verify your email address",
                "Open this link to verify your email address:\n" + Configuration.get("web.url") + "/email_verification?token=" + token);
    }

    public static void sendPasswordChangeEmail(String email, String token) throws MessagingException {
        send(email, "Reset your password",
                "Open this link within five minutes to choose a new password:\n" + Configuration.get("web.url") + "/password_reset_action?token=" + token);
    }

    private static void send(String to, String subject, String text) throws MessagingException {
        Properties props = new Properties();
        // The settings are read on every send, so changed smtp.* values apply to the next message.
        props.put("mail.smtp.host", Configuration.get("smtp.host"));
        props.put("mail.smtp.port", Configuration.get("smtp.port"));

        String user = Configuration.get("smtp.user");
        Authenticator authenticator = null;
        // An empty smtp.user, which is also what get returns for an absent one, leaves auth off
        // and the authenticator null.
        if (!user.isEmpty()) {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The password is read when the session asks for it during the send.
                    return new PasswordAuthentication(user, Configuration.get("smtp.password"));
                }
            };
        }

        MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
        // A malformed smtp.from throws AddressException, a kind of MessagingException, before
        // anything is sent.
        message.setFrom(new InternetAddress(Configuration.get("smtp.from")));
        // parse accepts a comma-separated list, so one call can address several recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        message.setText(text);
        // Transport.send opens the connection, sends the message and closes the connection,
        // throwing on any failure.
        Transport.send(message);
    }
}
