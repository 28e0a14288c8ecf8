package org.dorsatix.runtime.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallero.crowdcontrol.dorsatix.TestRuns;

import java.util.List;
import java.util.Map;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.ScraperContext;
import org.junit.jupiter.api.Test;

class ObjectPoolProcessorTest {

    /** The host's defaults, as the example host hands them in. */
    private static final Map<String, Object> HOST = Map.of(ObjectPoolProcessor.POOL_POLLING_INTERVAL, 50,
            ObjectPoolProcessor.POOL_WAIT_TIMEOUT, 120);

    private static String pool(String attributes, String body) {
        return "<pool key='accounts' " + attributes + "><list><script>['anna', 'ben']</script></list>"
                + "<body>" + body + "</body></pool>";
    }

    @Test
    void nestedUsesBorrowDifferentObjectsAndSequentialUsesGoRoundTheItems() {
        PluginException noneFree = assertThrows(PluginException.class, () -> TestRuns.run(pool("item='a'",
                pool("item='b'", pool("item='c' wait-timeout='1'", "<script>c</script>"))), HOST));
        assertEquals("No free object in pool 'accounts' within the wait timeout", noneFree.getMessage());

        // The same pool key is used as in the failed run, so the order of the items here depends
        // on how that run gave them back.
        ScraperContext context = TestRuns.run("<var-def name='nested'>" + pool("item='a'", pool("item='b'",
                "<script>a + ' ' + b</script>")) + "</var-def>" + "<var-def name='next'>" + pool("item='a'",
                "<script>a</script>") + pool("item='a'", "<script>a</script>") + "</var-def>", HOST).getContext();
        // the failed run gave both objects back, inner first: ben, then anna
        assertEquals("ben anna", context.getVar("nested").toString());
        // given back inner first again: anna, then ben; each use takes the head and returns to the tail
        assertEquals(List.of("anna", "ben"), context.getVar("next").getWrappedObject());
    }
}
