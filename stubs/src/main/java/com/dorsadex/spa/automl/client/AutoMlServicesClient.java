// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client;

import com.dorsadex.spa.automl.client.dto.AutoMlResponse;
import com.dorsadex.spa.automl.client.dto.models.ExecuteRequest;
import com.dorsadex.spa.automl.client.dto.models.ExecuteResponse;
import com.dorsadex.spa.automl.client.dto.trainings.StartTrainingRequest;
import com.dorsadex.spa.automl.client.dto.trainings.StartTrainingResponse;
import com.dorsadex.spa.automl.client.dto.trainings.Training;
import com.dorsadex.spa.automl.client.exception.AutoMlServicesException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Calls the AutoML services over HTTP: each call sends the tenant, business-process instance and
 * correlation ids as headers, and gives the answer's meta data and body; a non-2xx answer throws
 * AutoMlServicesException with its status and message.
 */
public class AutoMlServicesClient {

    public static final String TENANT_HEADER = "X-Tenant-Id";
    public static final String BP_INSTANCE_HEADER = "X-BP-Instance-UUID";
    public static final String CORRELATION_HEADER = "X-Correlation-Id";

    private static final Gson GSON = new Gson();

    private final AutoMlServicesConnectionConfig config;

    AutoMlServicesClient(AutoMlServicesConnectionConfig config) {
        this.config = config;
    }

    public AutoMlResponse<ExecuteResponse> modelExecute(String tenantId, String bpInstanceUuid, UUID correlationId,
            String modelId, ExecuteRequest request) {
        return call("POST", "/v1/models/" + encode(modelId) + "/execute", tenantId, bpInstanceUuid, correlationId,
                request, ExecuteResponse.class);
    }

    public AutoMlResponse<StartTrainingResponse> trainStart(String tenantId, String bpInstanceUuid, UUID correlationId,
            StartTrainingRequest request) {
        return call("POST", "/v1/trainings", tenantId, bpInstanceUuid, correlationId, request,
                StartTrainingResponse.class);
    }

    public AutoMlResponse<Training> trainStatus(String bpInstanceUuid, UUID correlationId, String modelId) {
        return call("GET", "/v1/models/" + encode(modelId) + "/training", null, bpInstanceUuid, correlationId, null,
                Training.class);
    }

    private <T> AutoMlResponse<T> call(String method, String path, String tenantId, String bpInstanceUuid,
            UUID correlationId, Object request, Class<T> bodyType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(config.getEndpoint() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(config.getConnectTimeout());
            connection.setReadTimeout(config.getReadTimeout());
            connection.setRequestProperty("Accept", "application/json");
            header(connection, TENANT_HEADER, tenantId);
            header(connection, BP_INSTANCE_HEADER, bpInstanceUuid);
            header(connection, CORRELATION_HEADER, correlationId == null ? null : correlationId.toString());
            if (request != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status < 200 || status > 299) {
                throw new AutoMlServicesException(status, errorMessage(status, text));
            }
            JsonObject answer = JsonParser.parseString(text).getAsJsonObject();
            return new AutoMlResponse<>(GSON.fromJson(answer.get("metaData"), AutoMlResponse.MetaData.class),
                    GSON.fromJson(answer.get("body"), bodyType));
        } catch (IOException e) {
            throw new IllegalStateException("AutoML services call " + method + " " + path + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The "message" of a JSON error answer, else the answer's text, else the status. */
    private static String errorMessage(int status, String text) {
        try {
            JsonElement message = JsonParser.parseString(text).getAsJsonObject().get("message");
            if (message != null && !message.isJsonNull()) {
                return message.getAsString();
            }
        } catch (RuntimeException e) {
            // not a JSON object: the text itself
        }
        return text.isEmpty() ? "HTTP " + status : text;
    }

    private static void header(HttpURLConnection connection, String name, String value) {
        if (value != null) {
            connection.setRequestProperty(name, value);
        }
    }

    private static String encode(String pathPart) {
        return URLEncoder.encode(pathPart, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
