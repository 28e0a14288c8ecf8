// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors;

import org.dorsatix.definition.BaseElementDef;
import org.dorsatix.definition.DefinitionResolver;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.templaters.BaseTemplater;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The core elements: var-def, script, file and text. */
public class CoreProcessor extends BaseProcessor {

    private final BaseElementDef elementDef;

    public CoreProcessor(BaseElementDef elementDef) {
        this.elementDef = elementDef;
    }

    @Override
    public BaseElementDef getElementDef() {
        return elementDef;
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        switch (elementDef.getShortElementName()) {
            case DefinitionResolver.VAR_DEF:
                context.setVar(attribute("name", scraper), scraper.executeBody(elementDef.getOperationDefs()));
                return new EmptyVariable();
            case DefinitionResolver.SCRIPT:
                return CommonUtil.createVariable(scraper.getScriptEngine().eval(elementDef.getText()));
            case DefinitionResolver.FILE:
                Path path = Paths.get(scraper.getWorkingDir()).resolve(attribute("path", scraper));
                try {
                    return new NodeVariable(Files.readAllBytes(path));
                } catch (IOException e) {
                    throw new PluginException("Can not read file " + path, e);
                }
            default:
                return new NodeVariable(BaseTemplater.execute(elementDef.getText(), scraper.getScriptEngine(), elementDef));
        }
    }

    private String attribute(String name, Scraper scraper) {
        String value = elementDef.getAttributes().get(name);
        if (value == null) {
            throw new PluginException(elementDef.getShortElementName() + " needs attribute " + name);
        }
        return BaseTemplater.execute(value, scraper.getScriptEngine(), elementDef);
    }
}
