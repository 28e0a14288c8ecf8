package com.zallero.crowdcontrol.dorsatix.plugin.export;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

public class SingleColumnPlugin extends DorsaTixPlugin
{

    private static final Logger logger = LoggerFactory.getLogger(SingleColumnPlugin.class);

    private static final String NAME = "name";
    private static final String VALUE = "value";

    @Deprecated
    private static final String XPATH = "xpath";

    @Override
    public String getName()
    {
        return "single-column";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context)
    {
        logger.trace("Start executing single-column plugin...");
        ExportPlugin parentPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);
        String key = CommonUtil.nvl(evaluateAttribute(NAME, scraper), "");
        String value = evaluateAttribute(VALUE, scraper);
        if (value == null) {
            value = obtainInlineValue(scraper, context);
        }
        String xpath = CommonUtil.nvl(evaluateAttribute(XPATH, scraper), "");
        if (StringUtils.isNotEmpty(value)) {
            parentPlugin.getRules().put(key, xpath);
        }
        logger.trace("Single-column plugin is ready to put data in aws hit question: key = '{}' and value = '{}'", key, value);
        parentPlugin.setIsResult(true);
        parentPlugin.addAnswer(key, value, false);
        return new NodeVariable(value);
    }

    private String obtainInlineValue(Scraper scraper, ScraperContext context)
    {
        return executeBody(scraper, context).toString();
    }

    @Override
    public String[] getValidAttributes()
    {
        return new String[]
        {
            NAME,
            VALUE,
            XPATH
        };
    }

    @Override
    public String[] getRequiredAttributes()
    {
        return new String[]
        {
            NAME
        };
    }
}
