/*
 * Deletes the object whose key is given by the name attribute from the bucket of the enclosing
 * S3Plugin, using that plugin's connection. Outside an S3Plugin it does nothing. Any failure
 * during deletion is rethrown as a PluginException naming the key and bucket, and the result is a
 * NodeVariable holding null.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.AmazonS3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

/**
 * Plugin used for deletion of files on S3
 *
 */
public class S3DeletePlugin extends DorsaTixPlugin {


    private static final Logger logger = LoggerFactory.getLogger(S3DeletePlugin.class);

    private static final String NAME_ATTRIBUTE = "name";
    private static final String PLUGIN_NAME = "s3-delete";

    public String[] getValidAttributes() {
        return new String[]{NAME_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);

        if (parentPlugin != null) {
            // A missing name becomes an empty key, which is passed to S3 as is.
            final String fileName = CommonUtil.nvl(evaluateAttribute(NAME_ATTRIBUTE, scraper), "");
            try {
                AmazonS3 connection = parentPlugin.getConnection(scraper);
                logger.trace("Deleting file from {}/{}", parentPlugin.getBucket(), fileName);

                connection.deleteObject(parentPlugin.getBucket(), fileName);
            } catch (Exception e) {
                throw new PluginException(String.format("Cannot delete file '%s' from S3 bucket '%s'", fileName, parentPlugin.getBucket()), e);
            }
        }

        return new NodeVariable(null);
    }
}
