package stubs.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stands in for the mail host smtp.gmail.com:465 (SendEmailSSL): GreenMail as an SMTPS server on port 465
 * of this machine, with the stand-ins' TLS key (tls/server.p12) and any login accepted. Every mail it
 * receives is saved as a text file (sender, recipients, subject, then the body) in mail/received/ and named
 * in its log. Started by stubs/mail.sh from the stubs/ folder.
 */
public class StandInMailServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("greenmail.tls.keystore.file", "tls/server.p12");
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        Path folder = Files.createDirectories(Path.of("mail", "received"));
        // With authentication off, any user name and password is accepted, unlike smtp.gmail.com,
        // which rejects a wrong login.
        GreenMail greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        System.out.println("SMTPS stand-in on 127.0.0.1:465, mails saved in " + folder.toAbsolutePath());
        Set<String> saved = new HashSet<>();
        while (true) {
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                // one file per mail, though each recipient's mailbox holds a copy
                if (!saved.add(message.getMessageID())) {
                    continue;
                }
                String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + saved.size() + ".txt";
                String text = "From: " + addresses(message.getFrom()) + "\n"
                        + "To: " + addresses(message.getAllRecipients()) + "\n"
                        + "Subject: " + message.getSubject() + "\n\n"
                        + message.getContent() + "\n";
                Files.writeString(folder.resolve(name), text);
                System.out.println("mail to " + addresses(message.getAllRecipients()) + " \"" + message.getSubject()
                        + "\" saved as " + folder.resolve(name).toAbsolutePath());
            }
            Thread.sleep(200);
        }
    }

    private static String addresses(Address[] addresses) {
        return addresses == null ? "" : Arrays.stream(addresses).map(Address::toString).collect(Collectors.joining(", "));
    }
}
