/*
 * Runs the data-store plugins against a fresh in-memory H2 database in PostgreSQL mode and checks
 * the stored rows over plain JDBC with query(). connection() wraps a body in a
 * datastore-connection element for that database, and insert() builds an insert-datastore element
 * for the orders table. Tests cover three ways of giving row values, table and column creation,
 * and transactions that commit when a run ends or roll back on failure. They also cover the audit
 * table and the named error messages.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static com.zallero.crowdcontrol.dorsatix.TestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.utils.security.DatabaseProperties;
import com.zallero.crowdcontrol.dorsatix.example.ExampleHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dorsatix.exception.PluginException;
import org.junit.jupiter.api.Test;

class DataStorePluginsTest {

    /**
     * One random name per test instance. DB_CLOSE_DELAY=-1 keeps the database alive between runs
     * and queries, and DATABASE_TO_LOWER folds names to lower case.
     */
    private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";

    private String connection(String body) {
        return "<datastore-connection url=\"" + url + "\" username=\"sa\" password=\"\">" + body + "</datastore-connection>";
    }

    private static String insert(String attributes) {
        return "<insert-datastore datastore-name=\"orders\" " + attributes + "/>";
    }

    /** The rows of the query, each as its values joined by "|". */
    private List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into "null", which the expected rows rely on.
                    values.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    @Test
    void insertsFromValueMapTypedRowAndMapBodyAddingNewColumns() throws SQLException {
        // The table name " Orders " and the column " Customer" have their blanks trimmed and still
        // reach orders.customer. Typed values carry a column type and, for DATE and TIMESTAMP, a
        // format to parse with.
        String typedRow = "<insert-datastore datastore-name=\" Orders \" create=\"true\">{\"values\":["
                + "{\"columnName\":\" Customer\",\"value\":\"Bob\"},{\"columnName\":\"qty\",\"columnType\":\"INTEGER\",\"value\":3},"
                + "{\"columnName\":\"due\",\"columnType\":\"DATE\",\"value\":\"31.05.2024\",\"format\":\"dd.MM.yyyy\"},"
                + "{\"columnName\":\"at\",\"columnType\":\"TIMESTAMP\",\"value\":\"2024-05-30 14:15\",\"format\":\"yyyy-MM-dd HH:mm\"}]}"
                + "</insert-datastore>";
        // The first insert creates the table with customer and item, the typed row adds qty, due
        // and at, and the script body gives its row as an object.
        run(connection("<var-def name=\"id\">" + insert("create=\"true\" json-value-map='{\"Customer\":\"Ann\",\"item\":\"tea\"}'")
                + "</var-def>" + typedRow + "<insert-datastore datastore-name=\"orders\"><script>({customer: 'Cid'})</script></insert-datastore>"));

        // Columns added later are null in earlier rows, and the dd.MM.yyyy and minute-precision
        // texts are stored as a DATE and a TIMESTAMP.
        assertEquals(List.of("1|Ann|tea|null|null|null", "2|Bob|null|3|2024-05-31|2024-05-30 14:15:00.0", "3|Cid|null|null|null|null"),
                query("SELECT id, customer, item, qty, due, at FROM orders ORDER BY id"));
        // An insert's result is the new row's id, here 4 after three rows.
        assertEquals("4", result(connection(insert("json-value-map='{\"item\":\"jam\"}'"))).toString());
    }

    @Test
    void transactionCommitsItsInsertsWhenTheRunEndsAndRollsThemBackAfterAFailure() throws SQLException {
        run(connection(insert("create=\"true\" json-value-map='{\"item\":\"setup\"}'")));
        // Both inserts sharing transaction-id "t" and the one inside datastore-transaction are
        // committed when the run ends.
        run(connection(insert("transaction-id=\"t\" json-value-map='{\"item\":\"a\"}'")
                + insert("transaction-id=\"t\" json-value-map='{\"item\":\"b\"}'")
                + "<datastore-transaction>" + insert("json-value-map='{\"item\":\"c\"}'") + "</datastore-transaction>"));
        assertEquals(List.of("setup", "a", "b", "c"), query("SELECT item FROM orders ORDER BY id"));

        // The script throws after two inserts in transaction "t", so neither x nor y is kept.
        assertThrows(RuntimeException.class, () -> run(connection(insert("transaction-id=\"t\" json-value-map='{\"item\":\"x\"}'")
                + insert("transaction-id=\"t\" json-value-map='{\"item\":\"y\"}'") + "<script>throw 'failed'</script>")));
        // The second insert fails on its empty map, which rolls back z, inserted before it in the
        // same transaction block.
        assertThrows(PluginException.class, () -> run(connection("<datastore-transaction>"
                + insert("json-value-map='{\"item\":\"z\"}'") + insert("json-value-map=''") + "</datastore-transaction>")));
        assertEquals(List.of("setup", "a", "b", "c"), query("SELECT item FROM orders ORDER BY id"));
    }

    @Test
    void auditWritesOneRowForEachInsert() throws SQLException {
        // Creates the data_store_audit table before the run; the context switches auditing on and
        // names the user.
        ExampleHost.applyDataStoreAuditDdl(new DatabaseProperties("sa", "", url));
        run(connection(insert("create=\"true\" json-value-map='{\"item\":\"a\"}'") + insert("json-value-map='{\"item\":\"b\"}'")),
                Map.of("dataStoreAuditEnabled", true, "userName", "bot-user"));

        // One audit row per insert, each counting one modified row.
        assertEquals(List.of("orders|INSERT_ROW|1|bot-user", "orders|INSERT_ROW|1|bot-user"),
                query("SELECT data_store_name, action, modified_rows, user_name FROM data_store_audit"));
    }

    @Test
    void namedErrors() {
        // A blank name, an empty value map and an insert outside any connection each fail with
        // their own message.
        assertEquals("Data Store name is blank!", assertThrows(PluginException.class,
                () -> run(connection("<insert-datastore datastore-name=\" \" json-value-map='{\"a\":\"b\"}'/>"))).getMessage());
        assertEquals("Values is empty!", assertThrows(PluginException.class,
                () -> run(connection(insert("json-value-map=''")))).getMessage());
        assertEquals("DataStore connection is not defined", assertThrows(PluginException.class,
                () -> run(insert("json-value-map='{\"a\":\"b\"}'"))).getMessage());
    }
}
