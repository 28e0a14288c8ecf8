package com.zallero.crowdcontrol.dorsatix.plugin.mail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

public enum EmailPriority
{

    LOW,
    NORMAL,
    HIGH;

    private static final Map<String, EmailPriority> mapping;
    private static final String[] supportedHeaders;

    static
    {
        mapping = initMapping();
        supportedHeaders = new String[]
        {
            "X-Priority",
            "Priority",
            "Importance",
            "X-MSMail-Priority"
        };
    }

    private static Map<String, EmailPriority> initMapping()
    {
        Map<String, EmailPriority> out = new HashMap<String, EmailPriority>();
        out.put("1", HIGH);
        out.put("2", HIGH);
        out.put("3", NORMAL);
        out.put("4", LOW);
        out.put("5", LOW);
        out.put("1 (highest)", HIGH);
        out.put("2 (high)", HIGH);
        out.put("3 (normal)", NORMAL);
        out.put("4 (low)", LOW);
        out.put("5 (lowest)", LOW);
        out.put("high", HIGH);
        out.put("normal", NORMAL);
        out.put("low", LOW);
        out.put("urgent", HIGH);
        out.put("non-urgent", LOW);
        return Collections.unmodifiableMap(out);
    }

    public static EmailPriority read(Message msg) throws MessagingException
    {
        for (String h : supportedHeaders)
        {
            String[] values = msg.getHeader(h);
            if (values != null)
            {
                for (String v : values)
                {
                    if (v != null)
                    {
                        v = v.trim().toLowerCase();
                        if (!v.isEmpty())
                        {
                            EmailPriority p = mapping.get(v);
                            if (p != null)
                            {
                                return p;
                            }
                        }
                    }
                }
            }
        }
        return NORMAL;
    }

    @Override
    public String toString()
    {
        return super.toString().toLowerCase();
    }
}
