/*
 * Posts a create-task request as JSON to a fixed internal endpoint and returns the raw response
 * body. Instances are made only through newClient, which fixes the connection properties for the
 * client's lifetime. The rest template is obtained on each call from a shared cached factory using
 * those properties. A response with a non-2xx status is turned into a CreateTaskClientException
 * that carries the body and the status text.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.task;

import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.dorsatix.web.model.RestRequestExchangeModel;
import com.dorsadex.service.CachedRestTemplatesFactory;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class CreateTaskClient {

    private static final String TASK_START_URL = "/internal-api/v2/dorsadex/internal/task/file";
    private static final CachedRestTemplatesFactory REST_TEMPLATES_FACTORY = CachedRestTemplatesFactory.getInstance();

    private WebServiceConnectionProperties connectionProperties;

    public static CreateTaskClient newClient(WebServiceConnectionProperties connectionProperties) {
        return new CreateTaskClient(connectionProperties);
    }

    private CreateTaskClient(WebServiceConnectionProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public String callStartTask(CreateTaskDTO request) throws CreateTaskClientException {
        // The anonymous ParameterizedTypeReference subclass captures String as the response type,
        // so the body comes back as unparsed text.
        ResponseEntity<String> response = REST_TEMPLATES_FACTORY.getRestTemplate(connectionProperties).exchange(
                RestRequestExchangeModel.<CreateTaskDTO, String>newBuilder()
                        .serviceUrl(TASK_START_URL)
                        .method(HttpMethod.POST)
                        .entity(request)
                        .contentType(MediaType.APPLICATION_JSON)
                        .acceptType(MediaType.APPLICATION_JSON)
                        .responseType(new ParameterizedTypeReference<String>() {
                            // intentionally blank
                        })
                        .build());
        // This check only runs when the template returns a response rather than throwing. A 4xx
        // raised as HttpClientErrorException goes straight to the caller, which is why
        // TaskStartPlugin catches it separately.
        if (response.getStatusCode().is2xxSuccessful()) {
            return response.getBody();
        } else {
            // The body is passed as the first argument and the status text as the second, which
            // TaskStartPlugin reads back as the message and the response code.
            throw new CreateTaskClientException(response.getBody(), response.getStatusCode().toString());
        }
    }
}
