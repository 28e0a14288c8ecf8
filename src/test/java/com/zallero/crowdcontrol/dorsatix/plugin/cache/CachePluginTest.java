/*
 * Checks that a cache element runs its body only on a miss. The script counts its runs in a script
 * variable, so the second 'rate' block gives the cached 1, and 'other' runs the body again, giving
 * 2.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallero.crowdcontrol.dorsatix.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class CachePluginTest {

    @Test
    void theBodyRunsOnlyOnAMissOfItsKey() {
        String countRuns = "<script>runs = typeof runs == 'undefined' ? 1 : runs + 1</script>";
        assertEquals(List.of(1.0, 1.0, 2.0), TestRuns.result("<cache key='rate'>" + countRuns + "</cache>"
                + "<cache key='rate'>" + countRuns + "</cache><cache key='other'>" + countRuns + "</cache>")
                .getWrappedObject());
    }
}
