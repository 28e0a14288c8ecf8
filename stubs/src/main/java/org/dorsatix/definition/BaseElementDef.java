// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Definition of an element and of its body: child elements and non-blank text, in order. */
public class BaseElementDef implements IElementDef {

    private final XmlNode xmlNode;
    private final String name;
    private final String text;
    private IElementDef[] operationDefs = new IElementDef[0];

    /** A text piece of a body. */
    BaseElementDef(String text) {
        this.xmlNode = null;
        this.name = DefinitionResolver.TEXT;
        this.text = text;
    }

    public BaseElementDef(XmlNode xmlNode, boolean createBodyDefs) {
        this(xmlNode, xmlNode.getName(), createBodyDefs);
    }

    public BaseElementDef(XmlNode xmlNode, String name) {
        this(xmlNode, name, true);
    }

    private BaseElementDef(XmlNode xmlNode, String name, boolean createBodyDefs) {
        this.xmlNode = xmlNode;
        this.name = name;
        this.text = null;
        if (createBodyDefs) {
            List<IElementDef> defs = new ArrayList<>();
            for (Object child : xmlNode.getChildren()) {
                if (child instanceof XmlNode) {
                    defs.add(DefinitionResolver.createElementDefinition((XmlNode) child));
                } else if (!child.toString().trim().isEmpty()) {
                    defs.add(new BaseElementDef(child.toString()));
                }
            }
            operationDefs = defs.toArray(new IElementDef[0]);
        }
    }

    @Override
    public IElementDef[] getOperationDefs() {
        return operationDefs;
    }

    @Override
    public String getShortElementName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return xmlNode == null ? new java.util.HashMap<>() : xmlNode.getAttributes();
    }

    /** The text of a text piece; the whole inner text of an element. */
    public String getText() {
        return xmlNode == null ? text : xmlNode.getText();
    }
}
