// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors;

import org.dorsatix.definition.IElementDef;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;

/** Runs one element of a configuration. */
public abstract class BaseProcessor {

    public abstract Variable execute(Scraper scraper, ScraperContext context);

    public abstract IElementDef getElementDef();
}
