/*
 * Carries the settings of one task as a plain bean, with a getter and a setter for each property.
 * Every field is a String or a wrapper type, so any of them can stay null. Setters store what they
 * get with no checks or conversions, so values are validated, if at all, only by whoever reads the
 * bean. It is Serializable, and toString gives a one-line summary that reports the two large data
 * fields by size instead of content.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.task;

import java.io.Serializable;

/**
 * The task that task-start asks the control tower to create; main and gold data are base64 text.
 * Null fields were not given.
 */
public class CreateTaskDTO implements Serializable {

    /**
     * Kept as the text given; no UUID format is checked here.
     */
    private String campaignUuid;
    /**
     * Base64 text, so its length runs about a third above the raw size: 300 bytes of data become
     * 400 characters.
     */
    private String mainData;
    private String workforceUuid;
    /**
     * Boolean rather than boolean, so unset stays distinct from false; the same holds for every
     * other Boolean field here.
     */
    private Boolean qualificationRun;
    private Boolean qualificationTraining;
    /**
     * Any string is accepted, including an empty one or one of several characters.
     */
    private String fileSeparator;
    /**
     * Integer, so zero and negative values are stored as given; nothing in this class enforces a
     * range, and the same holds for goldBucketBlockSize.
     */
    private Integer blockSize;
    private Boolean skipBadLines;
    /**
     * Held as text and never parsed in this class, so a malformed value passes through unchanged.
     */
    private String dueDateString;
    private String taskDisplayPriority;
    private Boolean useGoldBucket;
    private Boolean goldRun;
    /**
     * Base64 text like mainData; toString reports its length, not its content.
     */
    private String goldData;
    /**
     * A Double with no bounds checked here, so 0.1 and 10 are both kept as given; this class does
     * not fix which scale is meant.
     */
    private Double goldPercentage;
    private Boolean goldBucketRepeated;
    private Integer goldBucketBlockSize;
    private Boolean goldRepeated;
    private String encoding;
    /**
     * One plain string; any structure inside it is not parsed here.
     */
    private String tags;
    private String expirationData;
    /**
     * Stored as one opaque string, like tags and expirationData.
     */
    private String customAttributes;
    private String streamType;
    private String streamValue;
    private String streamThreshold;
    private Boolean automationTraining;
    private String author;
    /**
     * Printed in full by toString, as are author and the other short fields.
     */
    private String tenantId;

    public String getCampaignUuid() {
        return campaignUuid;
    }

    public void setCampaignUuid(String campaignUuid) {
        this.campaignUuid = campaignUuid;
    }

    public String getMainData() {
        return mainData;
    }

    public void setMainData(String mainData) {
        // Stores the reference as is; the text is not decoded, so invalid base64 only shows up
        // when something decodes it later.
        this.mainData = mainData;
    }

    public String getWorkforceUuid() {
        return workforceUuid;
    }

    public void setWorkforceUuid(String workforceUuid) {
        this.workforceUuid = workforceUuid;
    }

    public Boolean getQualificationRun() {
        return qualificationRun;
    }

    public void setQualificationRun(Boolean qualificationRun) {
        this.qualificationRun = qualificationRun;
    }

    public Boolean getQualificationTraining() {
        return qualificationTraining;
    }

    public void setQualificationTraining(Boolean qualificationTraining) {
        this.qualificationTraining = qualificationTraining;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public void setFileSeparator(String fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public Boolean getSkipBadLines() {
        return skipBadLines;
    }

    public void setSkipBadLines(Boolean skipBadLines) {
        this.skipBadLines = skipBadLines;
    }

    public String getDueDateString() {
        return dueDateString;
    }

    public void setDueDateString(String dueDateString) {
        this.dueDateString = dueDateString;
    }

    public String getTaskDisplayPriority() {
        return taskDisplayPriority;
    }

    public void setTaskDisplayPriority(String taskDisplayPriority) {
        this.taskDisplayPriority = taskDisplayPriority;
    }

    public Boolean getUseGoldBucket() {
        return useGoldBucket;
    }

    public void setUseGoldBucket(Boolean useGoldBucket) {
        this.useGoldBucket = useGoldBucket;
    }

    public Boolean getGoldRun() {
        return goldRun;
    }

    public void setGoldRun(Boolean goldRun) {
        this.goldRun = goldRun;
    }

    public String getGoldData() {
        return goldData;
    }

    public void setGoldData(String goldData) {
        this.goldData = goldData;
    }

    public Double getGoldPercentage() {
        return goldPercentage;
    }

    public void setGoldPercentage(Double goldPercentage) {
        this.goldPercentage = goldPercentage;
    }

    public Boolean getGoldBucketRepeated() {
        return goldBucketRepeated;
    }

    public void setGoldBucketRepeated(Boolean goldBucketRepeated) {
        this.goldBucketRepeated = goldBucketRepeated;
    }

    public Integer getGoldBucketBlockSize() {
        return goldBucketBlockSize;
    }

    public void setGoldBucketBlockSize(Integer goldBucketBlockSize) {
        this.goldBucketBlockSize = goldBucketBlockSize;
    }

    public Boolean getGoldRepeated() {
        return goldRepeated;
    }

    public void setGoldRepeated(Boolean goldRepeated) {
        this.goldRepeated = goldRepeated;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getExpirationData() {
        return expirationData;
    }

    public void setExpirationData(String expirationData) {
        this.expirationData = expirationData;
    }

    public String getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(String customAttributes) {
        this.customAttributes = customAttributes;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStreamValue() {
        return streamValue;
    }

    public void setStreamValue(String streamValue) {
        this.streamValue = streamValue;
    }

    public String getStreamThreshold() {
        return streamThreshold;
    }

    public void setStreamThreshold(String streamThreshold) {
        this.streamThreshold = streamThreshold;
    }

    public Boolean getAutomationTraining() {
        return automationTraining;
    }

    public void setAutomationTraining(Boolean automationTraining) {
        this.automationTraining = automationTraining;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** The data fields by their length only, so that logs stay short. */
    @Override
    public String toString() {
        // Built by plain string concatenation, so null fields print as "null"; for the two data
        // fields the ternary yields either a null Integer or the character count, e.g. a
        // 400-character mainData shows as mainDataLength=400.
        return "CreateTaskDTO{campaignUuid=" + campaignUuid
                + ", mainDataLength=" + (mainData == null ? null : mainData.length())
                + ", workforceUuid=" + workforceUuid
                + ", qualificationRun=" + qualificationRun
                + ", qualificationTraining=" + qualificationTraining
                + ", fileSeparator=" + fileSeparator
                + ", blockSize=" + blockSize
                + ", skipBadLines=" + skipBadLines
                + ", dueDateString=" + dueDateString
                + ", taskDisplayPriority=" + taskDisplayPriority
                + ", useGoldBucket=" + useGoldBucket
                + ", goldRun=" + goldRun
                + ", goldDataLength=" + (goldData == null ? null : goldData.length())
                + ", goldPercentage=" + goldPercentage
                + ", goldBucketRepeated=" + goldBucketRepeated
                + ", goldBucketBlockSize=" + goldBucketBlockSize
                + ", goldRepeated=" + goldRepeated
                + ", encoding=" + encoding
                + ", tags=" + tags
                + ", expirationData=" + expirationData
                + ", customAttributes=" + customAttributes
                + ", streamType=" + streamType
                + ", streamValue=" + streamValue
                + ", streamThreshold=" + streamThreshold
                + ", automationTraining=" + automationTraining
                + ", author=" + author
                + ", tenantId=" + tenantId + "}";
    }
}
