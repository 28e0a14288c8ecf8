// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.processors.DorsaTixPlugin;

/** Definition of an element that a registered plugin runs. */
public class DorsaTixPluginDef extends BaseElementDef {

    private final Class<? extends DorsaTixPlugin> pluginClass;

    public DorsaTixPluginDef(XmlNode xmlNode, Class<? extends DorsaTixPlugin> pluginClass) {
        super(xmlNode, true);
        this.pluginClass = pluginClass;
    }

    public DorsaTixPlugin createPlugin() {
        try {
            DorsaTixPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.setElementDef(this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new PluginException("Can not create plugin " + pluginClass.getName(), e);
        }
    }
}
