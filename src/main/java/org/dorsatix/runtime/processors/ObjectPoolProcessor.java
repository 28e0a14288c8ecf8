package org.dorsatix.runtime.processors;

import com.dorsadex.utils.ThreadUtils;
import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dorsatix.definition.ObjectPoolDef;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.templaters.BaseTemplater;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

/**
 * Runs the "pool" element: the body runs with one object borrowed from the pool named by the key,
 * and the object goes back when the body ends. A pool is filled from the "list" child the first
 * time its key is used, and lives in this process only.
 */
public class ObjectPoolProcessor extends BaseProcessor {

    /** Context names of the host's defaults: milliseconds between checks, seconds to wait. */
    public static final String POOL_POLLING_INTERVAL = "poolPollingInterval";
    public static final String POOL_WAIT_TIMEOUT = "poolWaitTimeout";

    /** The pools by key; guarded by itself. */
    private static final Map<String, Deque<Variable>> POOLS = new HashMap<>();

    private final ObjectPoolDef elementDef;

    public ObjectPoolProcessor(ObjectPoolDef elementDef) {
        this.elementDef = elementDef;
    }

    @Override
    public ObjectPoolDef getElementDef() {
        return elementDef;
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        String key = evaluate(elementDef.getKey(), scraper);
        // The pool is found or filled before waiting starts, so filling time does not count
        // against the wait timeout.
        Deque<Variable> pool = getOrFillPool(key, scraper);
        long pollingInterval = setting(elementDef.getPollingInterval(), POOL_POLLING_INTERVAL, scraper);
        // The timeout is in seconds, the interval in milliseconds: a timeout of 30 with an
        // interval of 500 gives a deadline 30000 ms away and about 60 tries.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(
                setting(elementDef.getWaitTimeout(), POOL_WAIT_TIMEOUT, scraper));
        Variable object;
        // Takes from the head and returns to the tail, so objects are handed out in turn. An empty
        // pool always ends in the timeout.
        while ((object = take(pool)) == null) {
            if (System.currentTimeMillis() >= deadline) {
                throw new PluginException("No free object in pool '" + key + "' within the wait timeout");
            }
            ThreadUtils.sleep(pollingInterval, "Waiting for pool '" + key + "' interrupted");
        }
        // The try starts only after an object is taken, so the finally never returns a null.
        try {
            boolean convertToMap = CommonUtil.getBooleanValue(evaluate(elementDef.getConvertToMap(), scraper), false);
            // With convertToMap, the object's text is parsed with Gson into a map; otherwise the
            // body gets the pooled object itself.
            context.setVar(evaluate(elementDef.getItem(), scraper), convertToMap
                    ? CommonUtil.createVariable(GsonUtils.GSON.fromJson(object.toString(), GsonUtils.TYPE_MAP_STRING_OBJECT))
                    : object);
            return scraper.executeBody(elementDef.getPoolBodyDef().getOperationDefs());
        } finally {
            synchronized (pool) {
                // Returned even when the body fails, so a failing body does not shrink the pool.
                pool.addLast(object);
            }
        }
    }

    private Deque<Variable> getOrFillPool(String key, Scraper scraper) {
        synchronized (POOLS) {
            Deque<Variable> pool = POOLS.get(key);
            if (pool == null) {
                // Runs under the lock of all pools, so other keys wait; it runs once per key for
                // the life of the process.
                pool = new ArrayDeque<>(scraper.executeBody(elementDef.getPoolListDef().getOperationDefs()).toList());
                POOLS.put(key, pool);
            }
            return pool;
        }
    }

    private static Variable take(Deque<Variable> pool) {
        synchronized (pool) {
            return pool.pollFirst();
        }
    }

    /** The attribute's value, else the host's default from the context. */
    private long setting(String attribute, String contextName, Scraper scraper) {
        // With neither an attribute nor a context value, the text is "null" and parsing throws
        // NumberFormatException.
        String value = attribute != null ? evaluate(attribute, scraper) : String.valueOf(scraper.getContext().getVar(contextName));
        return Long.parseLong(value.trim());
    }

    private String evaluate(String attribute, Scraper scraper) {
        return attribute == null ? null : BaseTemplater.execute(attribute, scraper.getScriptEngine(), elementDef);
    }
}
