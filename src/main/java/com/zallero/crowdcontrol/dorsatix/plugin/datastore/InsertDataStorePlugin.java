/*
 * Inserts one row into a named data store and returns the generated record id wrapped in a
 * NodeVariable. The row comes from the json-value-map attribute or from the plugin body, and is
 * normalised so that column names are trimmed and lower-cased and any missing column type becomes
 * TEXT. When the create attribute is true, the data store's columns are created or updated from
 * the row before the insert. The insert uses the connection of an existing or new transaction when
 * transactions are enabled and one is available, and otherwise lets the remote service manage its
 * own connection.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreValue;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.CreateDataStorePluginException;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.IRemoteDataStoreService;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public class InsertDataStorePlugin extends AbstractDataStorePlugin {

    public static final String PROCESSOR_NAME = "insert-datastore";

    public static final String NAME = "datastore-name";

    private static final String JSON_VALUE_MAP = "json-value-map";

    private static final String CREATE = "create";

    /**
     * Gson needs a Type object rather than a Class for deserialisation, so a TypeToken subclass
     * captures the DataStoreRow type once for every call.
     */
    private static final Type TYPE_DATASTORE_ROW = new TypeToken<DataStoreRow>() {}.getType();

    @Override
    public String getName() {
        return PROCESSOR_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        String[] validAttributes = super.getValidAttributes();
        // The parent's valid attributes are kept, and the three insert-specific ones are appended
        // to them.
        return ArrayUtils.addAll(validAttributes, new String[]{NAME, JSON_VALUE_MAP, CREATE});
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only NAME is required here, and the parent's required attributes are not merged in.
        return new String[]{NAME};
    }

    @Override
    public Variable executePlugin(final Scraper scraper, final ScraperContext context) {
        String dataStoreName = getDataStoreName(scraper);
        DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
        IRemoteDataStoreService remoteDataStoreService = getRemoteDataStoreService(databaseProperties, scraper);

        // The row is built before the create step because createOrUpdateDataStore derives the
        // column definitions from it.
        DataStoreRow dataStoreRow = getRowValues(scraper, context);
        boolean needToCreateOrUpdateDataStore = isNeedToCreateOrUpdateDataStore(scraper);
        if (needToCreateOrUpdateDataStore) {
            createOrUpdateDataStore(dataStoreName, dataStoreRow, remoteDataStoreService);
        }

        Long recordId;
        try {
            if (isTransactionEnabled(scraper)) {
                DataStoreTransaction transaction = createOrGetExistingTransaction(scraper);
                // When transactions are enabled but no transaction is returned, the insert falls
                // back to the same self-managed call as the non-transactional path.
                if (transaction != null) {
                    recordId = remoteDataStoreService
                            .insertRow(dataStoreName, dataStoreRow, transaction.getConnection(), createAuditContext(context));
                } else {
                    recordId = remoteDataStoreService.insertRow(dataStoreName, dataStoreRow, createAuditContext(context));
                }
            } else {
                recordId = remoteDataStoreService.insertRow(dataStoreName, dataStoreRow, createAuditContext(context));
            }
        } catch (SQLException | ParseException e) {
            throw new DataStoreProcessingException("Can't insert row into " + dataStoreName, e);
        }
        // A null id means the insert produced no generated key, and that is treated as a failure
        // rather than returned as an empty result.
        if (recordId == null) {
            throw new DataStoreProcessingException("Failed to insert data into Data Store");
        }
        return new NodeVariable(recordId);
    }

    private void createOrUpdateDataStore(String dataStoreName, DataStoreRow dataStoreRow,
            IRemoteDataStoreService remoteDataStoreService) {
        // A null row has no column descriptions to create the data store from, so the method fails
        // before calling the service.
        if (dataStoreRow == null) {
            throw new IllegalStateException("Failed to create Data Store " + dataStoreName);
        }
        boolean success = remoteDataStoreService.createOrUpdate(dataStoreName, dataStoreRow.getColumnsDescription());
        if (!success) {
            throw new CreateDataStorePluginException("Failed to create Data Store " + dataStoreName);
        }
    }

    /**
     * The json-value-map attribute takes precedence, and the body is only executed when that
     * attribute is absent. From the body's first element, a DataStoreRow is normalised and a Map
     * becomes TEXT columns. An empty list or any other element type falls back to parsing the
     * body's string form as JSON.
     */
    private DataStoreRow getRowValues(Scraper scraper, ScraperContext context) {
        DataStoreRow result = null;
        String jsonValue = null;
        if (getAttributes().containsKey(JSON_VALUE_MAP)) {
            jsonValue = evaluateAttribute(JSON_VALUE_MAP, scraper);
        } else {
            Variable body = executeBody(scraper, context);
            List<?> list = body.toList();
            if (!list.isEmpty()) {
                Object object = ((Variable) list.get(0)).getWrappedObject();
                if (object instanceof DataStoreRow) {
                    result = processDataStoreRowData((DataStoreRow) object);
                } else if (object instanceof Map) {
                    Map<String, String> valueMap = (Map<String, String>) object;
                    result = generateDataStoreRow(valueMap);
                }
            }
            // This is also reached when the first element is a Map or a DataStoreRow whose
            // conversion returned null, so the body text is parsed as a last resort.
            if (result == null) {
                jsonValue = body.toString();
            }
        }

        if (result == null) {
            result = getDataStoreRow(jsonValue);
        }
        return result;
    }

    /**
     * Deserializes the JSON as a {@link DataStoreRow} when it mentions both
     * "columnName" and "columnType", otherwise as a plain name-to-value map
     * whose columns all get the TEXT type.
     *
     * @param jsonValue - row in JSON format
     * @return {@link DataStoreRow}
     */
    private DataStoreRow getDataStoreRow(String jsonValue) {
        // Blank input is rejected here, so neither Gson branch ever sees an empty string.
        if (StringUtils.isBlank(jsonValue)) {
            throw new PluginException("Values is empty!");
        }
        DataStoreRow result;
        if (jsonValue.contains("columnType") && jsonValue.contains("columnName")) {
            result = processDataStoreRowData(GsonUtils.GSON.<DataStoreRow>fromJson(jsonValue, TYPE_DATASTORE_ROW));
        } else {
            Map<String, String> valueMap = GsonUtils.GSON.fromJson(jsonValue,
                    GsonUtils.TYPE_MAP_STRING_STRING);
            result = generateDataStoreRow(valueMap);
        }
        return result;
    }

    /**
     * The row is changed in place and also returned, and a null row passes straight through. For
     * example, a value with column name " Price " and no type becomes "price" with type TEXT.
     */
    private DataStoreRow processDataStoreRowData(DataStoreRow dataStoreRow) {
        if (dataStoreRow != null) {
            List<DataStoreValue> values = dataStoreRow.getValues();
            for (DataStoreValue value : values) {
                value.setColumnName(value.getColumnName().trim().toLowerCase());
                if (value.getColumnType() == null) {
                    value.setColumnType(DataStoreColumnType.TEXT);
                }
            }
        }
        return dataStoreRow;
    }

    private DataStoreRow generateDataStoreRow(Map<String, String> valueMap) {
        DataStoreRow result = null;
        if (valueMap != null) {
            result = new DataStoreRow();
            for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                // Each key is trimmed and lower-cased, and every value is stored as TEXT. For
                // example, {" City ": "Oslo"} becomes one value with column "city" and value
                // "Oslo".
                result.addValue(entry.getKey().trim().toLowerCase(), DataStoreColumnType.TEXT, entry.getValue());
            }
        }
        return result;
    }

    private boolean isNeedToCreateOrUpdateDataStore(Scraper scraper) {
        // The attribute defaults to false, so the data store is only created or updated when
        // create is set explicitly.
        return evaluateAttributeAsBoolean(CREATE, false, scraper);
    }

    private String getDataStoreName(Scraper scraper) {
        String name = evaluateAttribute(NAME, scraper);
        if (StringUtils.isBlank(name)) {
            throw new PluginException("Data Store name is blank!");
        }
        // The name is trimmed, so " orders " and "orders" address the same data store.
        return name.trim();
    }
}
