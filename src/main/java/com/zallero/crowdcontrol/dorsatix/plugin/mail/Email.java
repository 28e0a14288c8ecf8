package com.zallero.crowdcontrol.dorsatix.plugin.mail;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Mail model class. Encloses short info about mail message
 *
 */
public class Email
{

    private String from;
    private String subject;
    private String body;
    private EmailPriority priority;
    private int size;
    private List<EmailAttachment> attachments;

    /**
     * Creates mail model from Raw MIME message
     *
     * @param msg raw MIME data
     * @return Email instance
     */
    public static Email makeFrom(Message msg) throws MessagingException, IOException
    {
        Email e = new Email();
        e.from = EmailUtils.getFrom(msg);
        e.subject = msg.getSubject();
        e.body = EmailUtils.exactClearText(msg);
        e.size = msg.getSize();
        e.priority = EmailPriority.read(msg);
        e.attachments = EmailUtils.getAttachments(msg);
        return e;
    }

    public String getFrom()
    {
        return from;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }

    public int getSize()
    {
        return size;
    }

    public List<EmailAttachment> getAttachments()
    {
        return attachments;
    }

    public EmailPriority getPriority()
    {
        return priority;
    }

    @Override
    public String toString()
    {
        String b = body;
        if (b != null)
        {
            b = b.trim();
            int maxLength = 10;
            if (b.length() > maxLength)
            {
                b = b.substring(0, maxLength).trim() + "...";
            }
        }
        return "Email{" + "from='" + from + '\'' + ", subject='" + subject + '\'' + ", body='" + b + '\'' + ", priority=" + priority + ", size=" + size + ", attachments=" + attachments + '}';
    }
}
