/*
 * Builds HTML email messages and sends them over authenticated SMTP with SSL on port 465, using
 * the fixed sender account in the fields. Each of the three sendEmail overloads follows the same
 * path: SMTP properties, a session whose authenticator supplies the sender credentials, a message
 * from the sender, an HTML body in an HTMLDataSource, then Transport.send. One overload mails a
 * registration code to a given address, one mails a report-mode registration split into four parts
 * to the admin address from AppSettings, and one mails a password reset key to the user. Every
 * overload returns true after sending, or prints the exception and returns false, so callers see
 * only a boolean. checkConnection separately tests whether a web connection can be opened.
 */
package quareTor.login.model;

import quareTor.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jetbrains.annotations.NotNull;

class SendEmailSSL {

    /**
     * Both fields serve as the From address and as the credentials the session's authenticator
     * returns.
     */
    private String user = "sender@mail.example";
    private String pwd = "PASSWORD_PLACEHOLDER";

    /**
     * Returns true if a connection to a fixed web address opens, and false on any IOException.
     */
    boolean checkConnection() {
        try {
            URLConnection connection = new URL("http://www.google.com").openConnection();
            connection.connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mails the registration details and the whole validation code to adminEmail, asking that the
     * code be forwarded to the account owner.
     */
    boolean sendEmail(String name, String surname, String login, String email, String company, String regKey, String adminEmail) {
        Properties prop = getProperties();

        Session session = getSession(prop);

        try {
            Message message = getMessage(adminEmail, session);

            message.setSubject("quareTor registration: " + login);
            // getBaseEmailString leaves its second div open, so every caller has to append the
            // closing div tag.
            String htmlString = getBaseEmailString(name, surname, login, email, company, regKey) +
                    "<p>&nbsp;&nbsp;Please send email with the validation code to the account owner</p>" +
                    "</div>";
            message.setDataHandler(new DataHandler(new HTMLDataSource(htmlString)));

            Transport.send(message);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

     /**
      * Sends a reset key to the user's own address; the template says the key is valid for 24
      * hours, but nothing here enforces that.
      */
     boolean sendEmail(String login, String email, String key) {
        Properties prop = getProperties();

        Session session = getSession(prop);

        try {
            Message message = getMessage(email, session);

            // The subject takes AppSettings.appName, unlike the registration subjects, which use a
            // fixed prefix.
            message.setSubject(AppSettings.appName + " Reset password: " + login);
            String htmlString = getResetEmail(login, key);
            message.setDataHandler(new DataHandler(new HTMLDataSource(htmlString)));

            Transport.send(message);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Message getMessage(String recipients, Session session) throws MessagingException {
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user));
        // InternetAddress.parse accepts a comma-separated list, so one string can name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        return message;
    }

    private Properties getProperties() {
        Properties prop = new Properties();
        // Port 465 with an SSL socket factory means the SSL connection is set up before any SMTP
        // exchange; auth=true makes the session call the authenticator.
        prop.put("mail.smtp.host", "smtp.gmail.com");
        prop.put("mail.smtp.port", "465");
        prop.put("mail.smtp.auth", "true");
        prop.put("mail.smtp.socketFactory.port", "465");
        prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        return prop;
    }

     /**
      * The report-mode registration ignores the looked-up admin address and sends to
      * AppSettings.getAdminEmail. It expects four key parts and shows how the owner's code must be
      * formed: one extra character after each of the first three parts.
      */
     boolean sendEmail(String name, String surname, String login, String email, String company, List<String> list) {
        Properties prop = getProperties();

        Session session = getSession(prop);

        String adminEmailReport = AppSettings.getAdminEmail();

        try {
            Message message = getMessage(adminEmailReport, session);

            message.setSubject("quareTor registration: " + login);
            // Joining the four parts restores the full key for the details table, e.g.
            // ABC+DEFG+HI+JKL gives ABCDEFGHIJKL.
            String regKey = list.get(0)+list.get(1)+list.get(2)+list.get(3);
            // The two example lines show the parts with [*] and then X in the slots, matching the
            // positions 3, 8 and 11 that the report check reads back.
            String htmlString = getBaseEmailString(name, surname, login, email, company, regKey) +
                    "<p>&nbsp;&nbsp;Please add special characters in the validation code, as in the example below:</p>" +
                    "<p>" +
                    list.get(0) + "<strong style=\"color: blue; text-decoration: underline;\">[*]</strong>" +
                    list.get(1) + "<strong style=\"color: blue; text-decoration: underline;\">[*]</strong>" +
                    list.get(2) + "<strong style=\"color: blue; text-decoration: underline;\">[*]</strong>" +
                    list.get(3) +
                    "</p><p>" +
                    list.get(0) + "<strong style=\"color: blue; text-decoration: underline;\">X</strong>" +
                    list.get(1) + "<strong style=\"color: blue; text-decoration: underline;\">X</strong>" +
                    list.get(2) + "<strong style=\"color: blue; text-decoration: underline;\">X</strong>" +
                    list.get(3) +
                    "</p>" +
                    "<h4>and send email with this code to the account owner</h4>" +
                    "</div>";
            message.setDataHandler(new DataHandler(new HTMLDataSource(htmlString)));

            Transport.send(message);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @NotNull
    private Session getSession(Properties prop) {
        // A new session is built on each send, and the credentials are read from the fields
        // whenever the session asks for authentication.
        return Session.getInstance(prop,
                new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pwd);
                    }
                });
    }

    /**
     * Every user value passes through escapeHtml before going into the table, so markup in a name
     * or company shows as text.
     */
    private String getBaseEmailString(String name, String surname, String login, String email, String company, String regKey) {
        return "<div style=\"text-align:center;\">" +
                "<h2>QuareTor REGISTRATION</h2></div>" +
                "<div style=\"max-width : 800px; margin:auto;\">" +
                "<h2>&nbsp;&nbsp;Hi!</h2><h2>&nbsp;\n" +
                "The new user has registered:</h2>" +
                "<table style=\"width: 800px;\">" +
                "<tr>" +
                "<td style=\"width: 140px;\"><li>Name:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(name) + "</td>" +
                "</tr><tr>" +
                "<td style=\"width: 140px;\"><li>Surname:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(surname) + "</td>" +
                "</tr><tr>" +
                "<td style=\"width: 140px;\"><li>Login:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(login) + "</td>" +
                "</tr><tr>" +
                "<td style=\"width: 140px;\"><li>E:mail:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(email) + "</td>" +
                "</tr><tr>" +
                "<td style=\"width: 140px;\"><li>Company:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(company) + "</td>" +
                "</tr><tr>" +
                "<td style=\"width: 140px;\"><li>Validation Code:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(regKey) + "</td>" +
                "</tr>" +
                "</table>";
    }
    /**
     * Builds the complete reset message, including its closing div, with the login and key
     * escaped.
     */
    private String getResetEmail(String login, String key) {
        return "<div style=\"text-align:center;\">" +
                "<h2>RESET Key: " + AppSettings.appName + "</h2></div>" +
                "<div style=\"max-width : 800px; margin:auto;\">" +
                "<h2>&nbsp;&nbsp;Hi " + escapeHtml(login) + "!</h2><h2>&nbsp;\n" +
                "Your reset key is below:</h2>" +
                "<table style=\"width: 800px;\">" +
                "<tr>" +
                "<td style=\"width: 140px;\"><li>Reset key:</li></td>" +
                "<td style=\"width: 660px;\">&nbsp;" + escapeHtml(key) + "</td>" +
                "</tr>" +
                "</table><p>&nbsp;&nbsp;Your key is valid 24H</p>" +
                "</div>";
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. A null input returns null, which string concatenation then writes
     * as the text "null".
     */
    private static String escapeHtml(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A read-only DataSource that hands the HTML string to DataHandler as text/html.
     */
    private class HTMLDataSource implements DataSource {

        private String html;

        private HTMLDataSource(String htmlString) {
            html = htmlString;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (html == null) throw new IOException("html message is null!");
            // getBytes uses the platform default charset, and the content type names no charset,
            // so non-ASCII text depends on the platform default and on the mail client.
            return new ByteArrayInputStream(html.getBytes());
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Writing is refused because the message body is only read, never written back.
            throw new IOException("This DataHandler cannot write HTML");
        }

        @Override
        public String getContentType() {
            return "text/html";
        }

        @Override
        public String getName() {
            return "HTMLDataSource";
        }
    }
}
