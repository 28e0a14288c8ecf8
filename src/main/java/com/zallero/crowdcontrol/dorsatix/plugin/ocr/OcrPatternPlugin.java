package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * {@code <ocr-pattern>} inside {@code <ocr>}: its body's bytes are the recognition pattern of the
 * enclosing plugin.
 */
public class OcrPatternPlugin extends DorsaTixPlugin {

    @Override
    public String getName() {
        return "ocr-pattern";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The body's bytes become the pattern of the running <ocr>. A second <ocr-pattern> calls
        // setPattern again.
        OcrPlugin ocrPlugin = scraper.getRunningProcessorOfType(OcrPlugin.class);
        ocrPlugin.setPattern(executeBody(scraper, context).toBinary());
        return new EmptyVariable();
    }
}
