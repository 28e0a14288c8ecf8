// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One element of a configuration: name, attributes and children (elements or text). */
public class XmlNode {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Object> children = new ArrayList<>();

    public XmlNode(Element element) {
        this.name = element.getTagName();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add(new XmlNode((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                children.add(child.getNodeValue());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** Element children and text pieces, in document order. */
    public List<Object> getChildren() {
        return children;
    }

    /** "name[i]": the i-th child element of that name, or null. */
    public Object get(String path) {
        int bracket = path.indexOf('[');
        String childName = path.substring(0, bracket);
        int index = Integer.parseInt(path.substring(bracket + 1, path.indexOf(']')));
        for (Object child : children) {
            if (child instanceof XmlNode && ((XmlNode) child).name.equals(childName) && index-- == 0) {
                return child;
            }
        }
        return null;
    }

    /** All text inside this element. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (Object child : children) {
            text.append(child instanceof XmlNode ? ((XmlNode) child).getText() : child);
        }
        return text.toString();
    }
}
