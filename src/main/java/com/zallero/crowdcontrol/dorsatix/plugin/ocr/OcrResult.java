package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrTask;

import java.util.Collections;
import java.util.Map;

/**
 * Result of {@code <ocr>}: the completed task's id, status and message, and one downloaded
 * result per export format, keyed by format in the requested order.
 */
public class OcrResult {

    private String taskId;
    private String status;
    private String message;
    /**
     * Empty rather than null until setResults is called, so toString works before any download.
     */
    private Map<String, byte[]> results = Collections.emptyMap();

    /** Copies the task's id, status and message. */
    public void copy(OcrTask task) {
        // The results are left as they are; they are set separately through setResults.
        this.taskId = task.getId();
        this.status = task.getStatus();
        this.message = task.getMessage();
    }

    public String getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, byte[]> getResults() {
        return results;
    }

    public void setResults(Map<String, byte[]> results) {
        this.results = results;
    }

    /** The task, its status and the size of each result, e.g. for printing the run's variables. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("OcrResult{taskId=" + taskId + ", status=" + status + ", results=");
        // Each format adds "name:size bytes ", so the trailing space is trimmed before the brace.
        // For example: OcrResult{taskId=t1, status=Completed, results=xml:1200 bytes txt:300
        // bytes}. The message is not printed.
        results.forEach((format, bytes) -> text.append(format).append(':').append(bytes.length).append(" bytes "));
        return text.toString().trim() + "}";
    }
}
