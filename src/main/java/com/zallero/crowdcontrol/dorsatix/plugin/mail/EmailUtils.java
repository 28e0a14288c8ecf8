package com.zallero.crowdcontrol.dorsatix.plugin.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the parts of a mail message: sender, clear text and attachments; closes folders and stores
 * without failing.
 *
 */
public final class EmailUtils
{

    private static final Logger logger = LoggerFactory.getLogger(EmailUtils.class);

    private EmailUtils()
    {
    }

    /**
     * @return the address of the first sender, or null when the message names none
     */
    public static String getFrom(Message msg) throws MessagingException
    {
        Address[] from = msg.getFrom();
        if (from == null || from.length == 0)
        {
            return null;
        }
        // An address that is not an InternetAddress has no bare address, so its toString is used.
        return from[0] instanceof InternetAddress ? ((InternetAddress) from[0]).getAddress() : from[0].toString();
    }

    /**
     * Plain text of a message: a text body as it is, an HTML body without its markup, a multipart
     * body from its text parts (the plain alternative when there is one); attachments are left out.
     *
     * @return the text, or null when the message has no text part
     */
    public static String exactClearText(Part part) throws MessagingException, IOException
    {
        if (part.isMimeType("text/plain"))
        {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("text/html"))
        {
            // Jsoup text() drops the tags and collapses whitespace, so "<p>Hi</p><p>there</p>"
            // gives "Hi there".
            return Jsoup.parse(String.valueOf(part.getContent())).text();
        }
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart) part.getContent();
            // The parts of multipart/alternative are versions of one text, so only one is kept. In
            // other multiparts, every text part is joined.
            boolean alternative = part.isMimeType("multipart/alternative");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                Part bodyPart = multipart.getBodyPart(i);
                // Attachments are skipped even when they are text, such as an attached file with a
                // name.
                String partText = isAttachment(bodyPart) ? null : exactClearText(bodyPart);
                if (partText == null)
                {
                    continue;
                }
                if (alternative)
                {
                    // the plain alternative wins; otherwise the first readable one is kept
                    if (bodyPart.isMimeType("text/plain"))
                    {
                        return partText;
                    }
                    if (text.length() == 0)
                    {
                        text.append(partText);
                    }
                } else
                {
                    // Parts are joined with a newline, so "a" and "b" give "a\nb".
                    text.append(text.length() > 0 ? "\n" : "").append(partText);
                }
            }
            // When no part is readable, the result is null, not an empty string.
            return text.length() > 0 ? text.toString() : null;
        }
        // Any other type, such as an image or message/rfc822, gives no text here.
        return null;
    }

    /**
     * @return the attached parts of a multipart message, at any depth; empty for other messages
     */
    public static List<EmailAttachment> getAttachments(Part part) throws MessagingException, IOException
    {
        List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                Part bodyPart = multipart.getBodyPart(i);
                // An attached part is read whole, and its own parts are not searched.
                if (isAttachment(bodyPart))
                {
                    // getInputStream undoes the transfer encoding, so the bytes are the
                    // attachment's own content.
                    try (InputStream in = bodyPart.getInputStream())
                    {
                        // Parameters are dropped and the type is lower-cased, so "Text/Plain;
                        // charset=UTF-8" gives "text/plain".
                        String contentType = new ContentType(bodyPart.getContentType()).getBaseType().toLowerCase();
                        attachments.add(new EmailAttachment(bodyPart.getFileName(), contentType, IOUtils.toByteArray(in)));
                    }
                } else
                {
                    // Parts that are not attachments are searched again, which finds attachments
                    // in nested multiparts. A single non-multipart part adds nothing.
                    attachments.addAll(getAttachments(bodyPart));
                }
            }
        }
        return attachments;
    }

    /** A part is attached when its disposition says so or when it carries a file name. */
    private static boolean isAttachment(Part part) throws MessagingException
    {
        // A file name alone is enough, so an inline part that has a name counts as an attachment
        // too.
        return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
    }

    public static void closeSilently(Folder folder)
    {
        // Only an open folder is closed, because closing a folder that is already closed throws
        // IllegalStateException.
        if (folder != null && folder.isOpen())
        {
            try
            {
                // false keeps messages marked deleted rather than expunging them.
                folder.close(false);
            } catch (MessagingException e)
            {
                // The failure is logged without its stack trace and is not passed on.
                logger.warn("Can not close folder {}: {}", folder.getFullName(), e.getMessage());
            }
        }
    }

    public static void closeSilently(Store store)
    {
        if (store != null)
        {
            try
            {
                // A failure to close is only logged, so cleanup never throws.
                store.close();
            } catch (MessagingException e)
            {
                logger.warn("Can not close mail store: {}", e.getMessage());
            }
        }
    }
}
