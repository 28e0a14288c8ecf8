// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime;

import org.dorsatix.definition.DorsaTixPluginDef;
import org.dorsatix.definition.BaseElementDef;
import org.dorsatix.definition.IElementDef;
import org.dorsatix.definition.ObjectPoolDef;
import org.dorsatix.definition.ScraperConfiguration;
import org.dorsatix.runtime.processors.BaseProcessor;
import org.dorsatix.runtime.processors.CoreProcessor;
import org.dorsatix.runtime.processors.ObjectPoolProcessor;
import org.dorsatix.runtime.scripting.BeanShellScriptEngine;
import org.dorsatix.runtime.scripting.JavascriptScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/** Runs a configuration: its elements in order, with one context and one script engine. */
public class Scraper {

    private static final Logger logger = LoggerFactory.getLogger(Scraper.class);

    private final ScraperConfiguration configuration;
    private final String workingDir;
    private final ScraperContext context = new ScraperContext(this);
    private final ScriptEngine scriptEngine;
    private final Deque<BaseProcessor> runningProcessors = new ArrayDeque<>();
    private final List<ExecutionFinishListener> finishListeners = new ArrayList<>();

    public Scraper(ScraperConfiguration configuration, String workingDir) {
        this.configuration = configuration;
        this.workingDir = workingDir;
        if (configuration.getScriptEngine() != null) {
            scriptEngine = configuration.getScriptEngine();
        } else if ("beanshell".equalsIgnoreCase(configuration.getScriptLanguage())) {
            scriptEngine = new BeanShellScriptEngine(null);
        } else {
            scriptEngine = new JavascriptScriptEngine();
        }
        scriptEngine.setContext(context);
    }

    /** Runs the configuration; the finish listeners are called at the end, also after a failure. */
    public void execute() {
        Throwable failure = null;
        try {
            executeBody(configuration.getOperationDefs());
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } finally {
            for (ExecutionFinishListener listener : finishListeners) {
                try {
                    listener.onExecutionFinish(this, failure);
                } catch (RuntimeException e) {
                    logger.error("Execution finish listener failed", e);
                }
            }
        }
    }

    /** Runs the elements in order: one result as is, several as a list, none as empty. */
    public Variable executeBody(IElementDef[] defs) {
        List<Variable> results = new ArrayList<>();
        for (IElementDef def : defs) {
            if (def == null) {
                continue;
            }
            BaseProcessor processor = def instanceof DorsaTixPluginDef
                    ? ((DorsaTixPluginDef) def).createPlugin()
                    : def instanceof ObjectPoolDef ? new ObjectPoolProcessor((ObjectPoolDef) def)
                    : new CoreProcessor((BaseElementDef) def);
            Variable result = runProcessor(processor);
            if (!(result instanceof EmptyVariable)) {
                results.add(result);
            }
        }
        if (results.isEmpty()) {
            return new EmptyVariable();
        }
        if (results.size() == 1) {
            return results.get(0);
        }
        ListVariable list = new ListVariable();
        results.forEach(list::addVariable);
        return list;
    }

    private Variable runProcessor(BaseProcessor processor) {
        runningProcessors.push(processor);
        try {
            Variable result = processor.execute(this, context);
            return result == null ? new EmptyVariable() : result;
        } finally {
            runningProcessors.pop();
        }
    }

    public ScraperContext getContext() {
        return context;
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public BaseProcessor getRunningProcessor() {
        return runningProcessors.peek();
    }

    /** The processor that runs the given one, or null. */
    public BaseProcessor getParentRunningProcessor(BaseProcessor processor) {
        Iterator<BaseProcessor> it = runningProcessors.iterator();
        while (it.hasNext()) {
            if (it.next() == processor) {
                return it.hasNext() ? it.next() : null;
            }
        }
        return null;
    }

    /** The innermost running processor of that type, or null. */
    public <T> T getRunningProcessorOfType(Class<T> type) {
        for (BaseProcessor processor : runningProcessors) {
            if (type.isInstance(processor)) {
                return type.cast(processor);
            }
        }
        return null;
    }

    public void addVariableToContext(String name, Object value) {
        context.setVar(name, CommonUtil.createVariable(value));
    }

    public void addExecutionFinishListener(ExecutionFinishListener listener) {
        finishListeners.add(listener);
    }
}
