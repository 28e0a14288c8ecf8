/*
 * Provides a "split" scraper plugin that instantiates a ContentSplitter chosen by class name and
 * applies it to the content attribute. It returns the pieces as a list of node variables, in the
 * order the splitter produced them. Both attributes are optional, and any failure while loading
 * the splitter or splitting is logged and rethrown as PluginException.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.text;

import com.zallero.crowdcontrol.dorsatix.plugin.nlp.SentenceSplitter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

public class SplitPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(SplitPlugin.class);

    private static final String PLUGIN_NAME = "split";

    private static final String SPLITTER_ATTRIBUTE = "splitter";
    private static final String CONTENT_ATTRIBUTE = "content";

    @Override
    public String[] getValidAttributes() {
        return new String[]{ SPLITTER_ATTRIBUTE, CONTENT_ATTRIBUTE };
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        // With no splitter attribute the sentence splitter is used. A missing content attribute
        // becomes an empty string, so the splitter is not handed null.
        String splitterName = CommonUtil.nvl(evaluateAttribute(SPLITTER_ATTRIBUTE, scraper), SentenceSplitter.class.getName());
        String content = CommonUtil.nvl(evaluateAttribute(CONTENT_ATTRIBUTE, scraper), ""); 
        List<String> sentences;
        try {
            // The class must be loadable, have an accessible no-argument constructor and implement
            // ContentSplitter; a new instance is created on every execution.
            ContentSplitter splitter = (ContentSplitter) Class.forName(splitterName).newInstance();
            sentences = splitter.split(content);
        } catch (Exception e) {
            logger.error("Can not process the content", e);
            throw new PluginException("Can not process the content", e);
        }
        return toNodeList(sentences);
    }

    @SuppressWarnings("rawtypes")
    ListVariable toNodeList(Collection collection) {
        ListVariable result = new ListVariable();
        Iterator i = collection.iterator();
        while (i.hasNext()) {
            result.addVariable(new NodeVariable(i.next()));
        }
        return result;
    }
}
