/*
 * Builds mail messages for account events and sends them over SMTP when a host is configured. The
 * constructor creates a JavaMail session from the configured host and port, or leaves it null.
 * Each public method returns false at once on a null session. Otherwise it hands its subject and
 * text to send, which checks the recipient's address, sends the mail, and turns any error into
 * false after logging it. Links in the texts are built from the server's configured HTTP URL.
 */
package driven.server.smtp;

import com.google.inject.Inject;

import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.util.ProvisionType;
import driven.server.DrivenServerProps;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the mails to users through the SMTP host of the settings. Each method tells whether the mail was sent;
 * without an SMTP host none is.
 */
public class SMTPService {
    private static final Logger LOG = LoggerFactory.getLogger(SMTPService.class);

    private final Session session;
    private final String from;
    private final String httpUrl;

    @Inject
    public SMTPService(DrivenServerProps props) {
        this.from = props.getSmtpFrom();
        this.httpUrl = props.getHttpUrl();

        // Without a host the session stays null, and every public method short-circuits to false
        // before building a message.
        if (props.getSmtpHost() == null) {
            LOG.info("SMTP is not enabled, no mail will be sent");
            this.session = null;
        } else {
            Properties properties = new Properties();
            properties.setProperty("mail.smtp.host", props.getSmtpHost());
            properties.setProperty("mail.smtp.port", String.valueOf(props.getSmtpPort()));
            // getInstance makes a new session for these properties instead of sharing the JVM's
            // default one.
            this.session = Session.getInstance(properties);
            LOG.info("mail will be sent through {}:{}", props.getSmtpHost(), props.getSmtpPort());
        }
    }

    public boolean welcomeEmail(User user, String password, ProvisionType type) {
        return session != null && send(user, "Welcome to Driven",
                "An account was created for you on Driven: " + httpUrl + "\n\n"
                        + "Login name: " + user.getName() + "\n"
                        + "Password: " + password + "\n\n"
                        + "You will be asked to change the password at your first login.\n");
    }

    public boolean notifyExtantUserTeamInvitation(User invitee, User inviter, Team team) {
        return session != null && send(invitee, "Invitation to the Driven team " + team.getName(),
                inviter.getName() + " invites you to join the team '" + team.getName() + "' on Driven.\n\n"
                        + "Log in to accept or decline the invitation: " + httpUrl + "\n");
    }

    public boolean notifyForgotPasswordTicket(User user, Ticket ticket) {
        // The reset link ends in the ticket's id, so the ticket must already have one.
        return session != null && send(user, "Driven password reset",
                "A password reset was asked for the Driven account " + user.getName() + ".\n\n"
                        + "Open this link to get a new password by mail: "
                        + httpUrl + "/user/forgot-password/" + ticket.getId() + "\n\n"
                        + "If you did not ask for it, ignore this mail.\n");
    }

    public boolean notifyChangePassword(User user, String newPassword) {
        return session != null && send(user, "Your new Driven password",
                "The password of the Driven account " + user.getName() + " was reset.\n\n"
                        + "New password: " + newPassword + "\n\n"
                        + "You will be asked to change it at your next login: " + httpUrl + "\n");
    }

    public boolean notifyUserUpdated(User user) {
        return session != null && send(user, "Your Driven account was updated",
                "The Driven account " + user.getName() + " was updated: " + httpUrl + "\n");
    }

    private boolean send(User to, String subject, String text) {
        // A user without a usable mail address is reported as not sent, with nothing logged.
        if (!DrivenServerProps.notEmpty(to.getEmail())) {
            return false;
        }

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // parse accepts a comma-separated list, so one address field can reach several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.getEmail()));
            message.setSubject(subject);
            message.setText(text, "UTF-8");
            // Transport.send connects with the session's settings, sends, and closes the
            // connection, blocking the caller until the server answers.
            Transport.send(message);
            LOG.info("sent mail '{}' to {}", subject, to.getEmail());
            return true;
        } catch (Exception e) {
            LOG.error("could not send mail '{}' to {}", subject, to.getEmail(), e);
            return false;
        }
    }
}
