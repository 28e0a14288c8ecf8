// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;

/** A parsed configuration: root element {@code <config>} with an optional scriptlang. */
public class ScraperConfiguration {

    private final BaseElementDef rootDef;
    private final String scriptLanguage;
    private ScriptEngine scriptEngine;

    public ScraperConfiguration(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            Document document = factory.newDocumentBuilder().parse(source);
            XmlNode root = new XmlNode(document.getDocumentElement());
            this.scriptLanguage = root.getAttribute("scriptlang");
            this.rootDef = new BaseElementDef(root, true);
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("Can not read the configuration", e);
        }
    }

    public IElementDef[] getOperationDefs() {
        return rootDef.getOperationDefs();
    }

    /** "javascript" (the default) or "beanshell". */
    public String getScriptLanguage() {
        return scriptLanguage == null ? "javascript" : scriptLanguage;
    }

    /** A script engine that scrapers of this configuration share, or null for a new one each. */
    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public void setScriptEngine(ScriptEngine scriptEngine) {
        this.scriptEngine = scriptEngine;
    }
}
