/*
 * An immutable holder that EmailUtils.getAttachments fills with the file name, the lower-cased
 * base content type and the whole part read into memory.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.mail;

/**
 * Mail attachment model: file name, content type and the decoded bytes of the attached part.
 *
 */
public class EmailAttachment
{

    private final String name;
    private final String contentType;
    /**
     * The array is stored and returned as given, without a copy, so callers share it.
     */
    private final byte[] content;

    public EmailAttachment(String name, String contentType, byte[] content)
    {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName()
    {
        return name;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getContent()
    {
        return content;
    }

    @Override
    public String toString()
    {
        // This prints the byte count instead of the bytes, and needs content to be non-null.
        return "EmailAttachment{" + "name='" + name + '\'' + ", contentType='" + contentType + '\'' + ", size=" + content.length + '}';
    }
}
