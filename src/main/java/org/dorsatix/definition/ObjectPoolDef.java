/*
 * Builds the definition of a "pool" element from an XML node. It validates and wraps the first
 * "list" and "body" children as sub-definitions tagged with their sub-processor names, and keeps
 * five attributes as raw strings. getOperationDefs returns both sub-definitions, either of which
 * may be null.
 */
package org.dorsatix.definition;

/**
 * Element definition for "pool" element.
 */
public class ObjectPoolDef extends BaseElementDef {

    /**
     * Each constant serves both as the child element path prefix and as the name given to the
     * wrapped sub-definition.
     */
    public static final String SUBPROCESSOR_LIST = "list";
    public static final String SUBPROCESSOR_BODY = "body";

    private String item;
    private String key;
    private String convertToMap;
    private String pollingInterval;
    private String waitTimeout;

    private BaseElementDef poolListDef;
    private BaseElementDef poolBodyDef;

    public ObjectPoolDef(XmlNode xmlNode) {
        super(xmlNode, false);


        // The "[0]" suffix addresses the first "list" child; when there is none, poolListDef stays
        // null.
        XmlNode poolListDefNode = (XmlNode) xmlNode.get(SUBPROCESSOR_LIST + "[0]");
        DefinitionResolver.validate(poolListDefNode);
        this.poolListDef = poolListDefNode == null ? null : new BaseElementDef(poolListDefNode, SUBPROCESSOR_LIST);

        XmlNode poolBodyDefNode = (XmlNode) xmlNode.get(SUBPROCESSOR_BODY + "[0]");
        DefinitionResolver.validate(poolBodyDefNode);
        this.poolBodyDef = poolBodyDefNode == null ? null : new BaseElementDef(poolBodyDefNode, SUBPROCESSOR_BODY);

        this.item = xmlNode.getAttribute("item");
        this.key = xmlNode.getAttribute("key");
        this.convertToMap = xmlNode.getAttribute("convert-to-map");

        // Timing attributes are stored unparsed, so a malformed value is not rejected here.
        this.pollingInterval = xmlNode.getAttribute("polling-interval");
        this.waitTimeout = xmlNode.getAttribute("wait-timeout");
    }

    public String getItem() {
        return item;
    }

    public String getKey() {
        return key;
    }

    public String getConvertToMap() {
        return convertToMap;
    }

    public BaseElementDef getPoolListDef() {
        return poolListDef;
    }

    public BaseElementDef getPoolBodyDef() {
        return poolBodyDef;
    }

    @Override
    public BaseElementDef[] getOperationDefs() {
        // Always two slots in fixed order, list then body; either slot is null when its child
        // element was absent.
        return new BaseElementDef[]{
            this.poolListDef,
            this.poolBodyDef
        };
    }

    public String getShortElementName() {
        return "pool";
    }

    public String getPollingInterval() {
        return pollingInterval;
    }

    public String getWaitTimeout() {
        return waitTimeout;
    }
}
