package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * {@code <ocr-image>} inside {@code <ocr>}: its body's bytes are one image, handed to the
 * enclosing plugin in order.
 */
public class OcrImagePlugin extends DorsaTixPlugin {

    @Override
    public String getName() {
        return "ocr-image";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // Each <ocr-image> adds one image to the running <ocr>, in the order the elements run. The
        // body's result is taken as raw bytes.
        OcrPlugin ocrPlugin = scraper.getRunningProcessorOfType(OcrPlugin.class);
        ocrPlugin.submitImageLazily(executeBody(scraper, context).toBinary());
        return new EmptyVariable();
    }
}
