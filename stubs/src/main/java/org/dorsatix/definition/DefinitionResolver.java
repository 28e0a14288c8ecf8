// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.definition;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.processors.DorsaTixPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Knows the core elements and the registered plugins, and builds element definitions. */
public final class DefinitionResolver {

    public static final String VAR_DEF = "var-def";
    public static final String SCRIPT = "script";
    public static final String FILE = "file";
    public static final String TEXT = "text";
    public static final String POOL = "pool";

    private static final Map<String, Class<? extends DorsaTixPlugin>> PLUGINS = new ConcurrentHashMap<>();

    private DefinitionResolver() {
    }

    /** Registers a plugin under its getName(), with the plugins it depends on. */
    @SuppressWarnings("unchecked")
    public static void registerPlugin(Class<? extends DorsaTixPlugin> pluginClass) {
        try {
            DorsaTixPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            if (PLUGINS.put(plugin.getName(), pluginClass) == null) {
                for (Class<?> dependant : plugin.getDependantProcessors()) {
                    registerPlugin((Class<? extends DorsaTixPlugin>) dependant);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new PluginException("Can not register plugin " + pluginClass.getName(), e);
        }
    }

    /** Checks that the element's child elements are known; null is allowed. */
    public static void validate(XmlNode node) {
        if (node == null) {
            return;
        }
        for (Object child : node.getChildren()) {
            if (child instanceof XmlNode && !isKnown(((XmlNode) child).getName())) {
                throw new PluginException("Unknown element: " + ((XmlNode) child).getName());
            }
        }
    }

    private static boolean isKnown(String name) {
        return PLUGINS.containsKey(name) || VAR_DEF.equals(name) || SCRIPT.equals(name)
                || FILE.equals(name) || TEXT.equals(name) || POOL.equals(name);
    }

    public static IElementDef createElementDefinition(XmlNode node) {
        if (!isKnown(node.getName())) {
            throw new PluginException("Unknown element: " + node.getName());
        }
        Class<? extends DorsaTixPlugin> pluginClass = PLUGINS.get(node.getName());
        if (pluginClass != null) {
            return new DorsaTixPluginDef(node, pluginClass);
        } else if (POOL.equals(node.getName())) {
            return new ObjectPoolDef(node);
        }
        // a script's text is code, not a body to run
        return new BaseElementDef(node, !SCRIPT.equals(node.getName()));
    }
}
