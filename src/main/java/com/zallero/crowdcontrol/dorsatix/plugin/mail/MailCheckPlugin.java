package com.zallero.crowdcontrol.dorsatix.plugin.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SizeTerm;
import javax.mail.search.SubjectTerm;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

public class MailCheckPlugin extends DorsaTixPlugin
{

    private static final Logger logger = LoggerFactory.getLogger(MailCheckPlugin.class);

    private static final String VAR_START = "${";
    private static final String VAR_END = "}";

    private static final String PLUGIN_NAME = "mail-check";

    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String FOLDER = "folder";
    private static final String PROPERTIES = "connection-props";

    private static final String MAX_MESSAGES = "max-messages";
    private static final String MAX_MESSAGE_SIZE = "max-message-size";

    private static final String SUBJECT_PATTERN = "subject-pattern";

    private static final String FOLDER_DEFAULT_VALUE = "INBOX";
    private static final int MAX_MESSAGES_DEFAULT_VALUE = 10;
    private static final int MAX_MESSAGE_SIZE_DEFAULT_VALUE = 20 * 1024 * 1024;

    private String user;
    private String password;
    private Properties props;
    private String folder;

    private String subjectPattern;

    private int maxMessages;
    private int maxMessageSize;

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext)
    {
        logger.debug("mail check plugin started...");

        user = evaluateAttribute(USER, scraper);
        password = evaluateAttribute(PASSWORD, scraper);
        if (!(StringUtils.isBlank(user) || StringUtils.isBlank(password)))
        {
            props = evaluateAttribute(PROPERTIES, scraper, Properties.class);
            if (props != null && !props.isEmpty())
            {
                folder = CommonUtil.nvl(evaluateAttribute(FOLDER, scraper), FOLDER_DEFAULT_VALUE);

                subjectPattern = evaluateAttribute(SUBJECT_PATTERN, scraper);

                maxMessages = evaluateAttributeAsInteger(MAX_MESSAGES, MAX_MESSAGES_DEFAULT_VALUE, scraper);
                maxMessageSize = evaluateAttributeAsInteger(MAX_MESSAGE_SIZE, MAX_MESSAGE_SIZE_DEFAULT_VALUE, scraper);

                try
                {
                    List<Email> emails = searchMessages();
                    return new ListVariable(emails);
                } catch (MessagingException me)
                {
                    logger.error(me.getMessage(), me);
                    throw new PluginException(me.getMessage(), me);
                }
            } else
            {
                throw new IllegalArgumentException("Connection properties should be defined.");
            }
        } else
        {
            throw new IllegalArgumentException("User, password and folder should be specified and can't be empty");
        }
    }

    private List<Email> searchMessages() throws MessagingException
    {
        logger.debug("Staring to search messages: connection - {}, user - {}, folder - {}.", props, user, folder);

        List<Email> emails = new ArrayList<Email>(maxMessages > 0 ? maxMessages : MAX_MESSAGES_DEFAULT_VALUE);

        Session session = Session.getInstance(props);
        Store store = session.getStore();
        try
        {
            store.connect(user, password);
            Folder inbox = store.getFolder(folder);
            if (inbox == null || !inbox.exists())
            {
                throw new MessagingException("Folder '" + folder + "' doesn't exist in mailbox '" + user + "'");
            }

            logger.debug("Folder {} is opened.", folder);

            try
            {
                inbox.open(Folder.READ_WRITE);

                int unreadCount = inbox.getUnreadMessageCount();
                if (unreadCount > 0)
                {
                    Message[] msgs = inbox.search(buildSearchCondition());
                    if (maxMessages > 0 && msgs.length > maxMessages)
                    {
                        msgs = Arrays.copyOfRange(msgs, 0, maxMessages);
                    }

                    logger.debug("Found {} messages. Fetching...", msgs.length);

                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.ENVELOPE);
                    fp.add(FetchProfile.Item.CONTENT_INFO);
                    inbox.fetch(msgs, fp);
                    for (Message m : msgs)
                    {
                        try
                        {
                            emails.add(Email.makeFrom(m));
                        } catch (Exception e)
                        {
                            logger.error("Error due message reading: {}.", e.getMessage(), e);
                        }
                    }
                } else
                {
                    logger.debug("These are no unread messages.");
                }
            } finally
            {
                EmailUtils.closeSilently(inbox);
            }
        } finally
        {
            EmailUtils.closeSilently(store);
        }

        return emails;
    }

    private SearchTerm buildSearchCondition()
    {
        List<SearchTerm> terms = new ArrayList<SearchTerm>();
        terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
        if (maxMessageSize > 0)
        {
            terms.add(new SizeTerm(SizeTerm.LE, maxMessageSize));
        }

        if (StringUtils.isNotBlank(subjectPattern))
        {
            terms.add(new SubjectTerm(subjectPattern));
        }
        return new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
    }

    public <T> T evaluateAttribute(String attName, Scraper scraper, Class<T> requiredType)
    {
        ScriptEngine scriptEngine = scraper.getScriptEngine();
        String attValue = getAttributes().get(attName);
        final int startIndex = attValue.indexOf(VAR_START);
        final int endIndex = attValue.indexOf(VAR_END);
        validateElSingleVariable(attValue, startIndex, endIndex);
        String expression = attValue.substring(startIndex + VAR_START.length(), endIndex);
        Object result = scriptEngine.eval(expression);
        if (result == null || result instanceof EmptyVariable)
        {
            return null;
        } else if (result instanceof Variable)
        {
            result = ((Variable) result).getWrappedObject();
            if (result == null)
            {
                return null;
            }
        }
        if (requiredType != null && !requiredType.isAssignableFrom(result.getClass()))
        {
            throw new PluginException("Variable named '" + attName + "' must be of type [" + requiredType.getName() + "], but was actually of type [" + result.getClass().getName() + "]");
        }
        return (T) result;
    }

    private static void validateElSingleVariable(String textToResolveEl, int startIndex, int endIndex)
    {
        boolean isPrefixOk = startIndex >= 0 && startIndex < textToResolveEl.length();
        boolean isPostfixOk = endIndex >= 0 && endIndex < textToResolveEl.length();
        if (isPrefixOk && isPostfixOk)
        {
            boolean isPostfixAfterPrefix = endIndex > startIndex;
            if (!isPostfixAfterPrefix)
            {
                String errorMessage = "Incorrect format of EL in " + PLUGIN_NAME + " plugin, "
                        + "trying to resolve EL expression '" + textToResolveEl + "', "
                        + "but symbol '${' "
                        + "should be before '}'";
                logger.error(errorMessage);
                throw new PluginException(errorMessage);
            }
            boolean isFormatOfElCorrect = endIndex == textToResolveEl.length() - 1 && startIndex == 0;
            if (isFormatOfElCorrect)
            {
            } else
            {
                String errorMessage = "Incorrect format of EL in " + PLUGIN_NAME + " plugin, "
                        + "trying to resolve EL expression '" + textToResolveEl + "', "
                        + "but it should start with symbol '${' "
                        + "and end with '}' exactly, nothing excess";
                logger.error(errorMessage);
                throw new PluginException(errorMessage);
            }
        } else
        {
            String errorMessage = "Incorrect format of EL in " + PLUGIN_NAME + " plugin, "
                    + "trying to resolve EL expression '" + textToResolveEl + "', "
                    + "but it should started from '${' symbol, "
                    + "and end with '}' symbol";
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }
    }

    @Override
    public String[] getValidAttributes()
    {
        return new String[]
        {
            USER,
            PASSWORD,
            FOLDER,
            PROPERTIES,
            MAX_MESSAGES,
            MAX_MESSAGE_SIZE,
            SUBJECT_PATTERN
        };
    }

    @Override
    public String[] getRequiredAttributes()
    {
        return new String[]
        {
            PASSWORD,
            USER,
            PROPERTIES
        };
    }

    @Override
    public String getName()
    {
        return PLUGIN_NAME;
    }

    @Override
    public boolean hasBody()
    {
        return false;
    }
}
