/*
 * Lists object keys from the bucket of the S3Plugin that is currently running around this element,
 * and returns them as a ListVariable of key strings. executePlugin reads the attributes and parses
 * the optional date bounds. It then passes the connection, bucket and prefix to listFilesByPrefix,
 * which follows paged listings and, when recursive, descends into each common prefix. The
 * collected summaries are sorted by key, filtered by last-modified date and then by the name
 * pattern, and each remaining key becomes a NodeVariable. Without an enclosing S3Plugin nothing is
 * listed and the result is an empty list.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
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

public class S3ListPlugin extends DorsaTixPlugin {
    /**
     * Sorts lexicographically by key, so the returned order does not depend on page order or on
     * the order in which recursion added sub-prefix results.
     */
    public static final Comparator<S3ObjectSummary> S3_OBJECT_SUMMARY_COMPARATOR = Comparator.comparing(S3ObjectSummary::getKey);
    private static final Logger logger = LoggerFactory.getLogger(S3ListPlugin.class);
    private static final String PATTERN_ATTRIBUTE = "pattern";
    private static final String PREFIX_ATTRIBUTE = "prefix";
    private static final String IS_RECURSIVE_ATTRIBUTE = "recursive";
    private static final String MINDATE_ATTRIBUTE = "min-date";
    private static final String MAXDATE_ATTRIBUTE = "max-date";
    /**
     * Format for min-date and max-date. Here hh is the 1-12 hour, so the am/pm marker is what
     * separates morning from evening, and the trailing z expects a time zone.
     */
    public static final String DATE_FORMAT = "dd/MM/yyyy hh:mm:ss aaa z";

    public String[] getValidAttributes() {
        return new String[]{
                PATTERN_ATTRIBUTE,
                PREFIX_ATTRIBUTE,
                MINDATE_ATTRIBUTE,
                MAXDATE_ATTRIBUTE,
                IS_RECURSIVE_ATTRIBUTE
        };
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{};
    }

    @Override
    public String getName() {
        return "s3-list";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
        ListVariable result = new ListVariable();
        if (parentPlugin != null) {
            // The default ".*" keeps every key. Pattern.asPredicate uses find, so an unanchored
            // pattern matches anywhere in the key: "csv" also keeps "data/a.csv.bak".
            String namePattern = CommonUtil.nvl(evaluateAttribute(PATTERN_ATTRIBUTE, scraper), ".*");
            Pattern pattern = Pattern.compile(namePattern);
            // An empty prefix lists from the bucket root.
            String prefix = CommonUtil.nvl(evaluateAttribute(PREFIX_ATTRIBUTE, scraper), "");
            // Recursion stays on unless the attribute turns it off.
            boolean isRecursive = CommonUtil.getBooleanValue(evaluateAttribute(IS_RECURSIVE_ATTRIBUTE, scraper), true);
            String minDateValue = CommonUtil.nvl(evaluateAttribute(MINDATE_ATTRIBUTE, scraper), "");
            String maxDateValue = CommonUtil.nvl(evaluateAttribute(MAXDATE_ATTRIBUTE, scraper), "");
            Date minDate = null;
            Date maxDate = null;
            // A blank bound stays null and leaves that side open. An unparsable value stops the
            // plugin with a PluginException rather than listing without the filter.
            try {
                if (StringUtils.isNotBlank(minDateValue)) {
                    minDate = new SimpleDateFormat(DATE_FORMAT).parse(minDateValue);
                }
                if (StringUtils.isNotBlank(maxDateValue)) {
                    maxDate = new SimpleDateFormat(DATE_FORMAT).parse(maxDateValue);
                }
            } catch (ParseException e) {
                logger.error("Can not parse date", e);
                throw new PluginException("Can not parse date: " + e.getMessage(), e);
            }
            AmazonS3 connection = parentPlugin.getConnection(scraper);
            logger.trace("Listing files from {}/{}", parentPlugin.getBucket(), pattern);
            logger.trace("Filtering by dates from {} to {}, with value: {} - {}", minDateValue, maxDateValue, minDate, maxDate);
            List<S3ObjectSummary> objectSummaries = listFilesByPrefix(connection, parentPlugin.getBucket(), prefix, isRecursive);
            objectSummaries.sort(S3_OBJECT_SUMMARY_COMPARATOR);
            // Effectively final copies, so the filter lambda below can capture the bounds.
            Date finalMinDate = minDate;
            Date finalMaxDate = maxDate;
            // Both bounds are exclusive, so an object modified exactly at min-date or max-date is
            // dropped. The date filter works on summaries, and the pattern filter runs only after
            // the map to keys.
            objectSummaries.stream()
                    .filter(item -> (finalMinDate == null || item.getLastModified().after(finalMinDate)) &&
                            (finalMaxDate == null || item.getLastModified().before(finalMaxDate)))
                    .map(S3ObjectSummary::getKey)
                    .filter(pattern.asPredicate()).forEach(filename -> result.addVariable(new NodeVariable(filename)));
        }
        return result;
    }

    /**
     * Collects summaries under one prefix, calling listObjects once and then
     * listNextBatchOfObjects while the listing is truncated. The "/" delimiter makes S3 report
     * deeper keys as common prefixes instead of summaries. For example, prefix "logs/" returns
     * "logs/a.txt" as a summary but "logs/old/" as a common prefix, which only the recursive
     * branch lists, through its own call.
     */
    private List<S3ObjectSummary> listFilesByPrefix(AmazonS3 client, String bucket, String prefix, boolean recursive) {
        List<S3ObjectSummary> objectSummaries = new ArrayList<>();
        ListObjectsRequest listObjectRequest = new ListObjectsRequest()
                .withBucketName(bucket)
                .withPrefix(prefix)
                .withDelimiter("/");
        ObjectListing objectListing = null;
        do {
            // The first pass sends the request; each later pass continues from the previous
            // listing.
            objectListing = (objectListing == null) ? client.listObjects(listObjectRequest) : client.listNextBatchOfObjects(objectListing);
            objectSummaries.addAll(objectListing.getObjectSummaries());
            if (recursive) {
                // Common prefixes are expanded per page, so each page's sub-prefixes are listed
                // before the next page is fetched.
                for (String commonPrefix : objectListing.getCommonPrefixes()) {
                    objectSummaries.addAll(listFilesByPrefix(client, bucket, commonPrefix, true));
                }
            }
        } while (objectListing.isTruncated());
        return objectSummaries;
    }
}
