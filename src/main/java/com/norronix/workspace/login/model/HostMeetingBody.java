/*
 * Gson-mapped request body carrying an update timestamp, a unique-pin flag and a source id.
 */
package com.norronix.workspace.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostMeetingBody {

    /**
     * Boxed types let each field stay null, and Gson leaves null fields out of its JSON unless
     * serializeNulls is enabled.
     */
    @SerializedName("UpdateTimeStamp")
    @Expose
    private Long updateTimeStamp;
    @SerializedName("UniquePin")
    @Expose
    private Boolean uniquePin;
    @SerializedName("SourceId")
    @Expose
    private String sourceId;

    /**
     * Assigns all three values exactly as given, nulls included, with no checks.
     */
    public HostMeetingBody(Long updateTimeStamp, Boolean uniquePin, String sourceId) {
        super();

        this.updateTimeStamp = updateTimeStamp;
        this.uniquePin = uniquePin;
        this.sourceId = sourceId;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(Long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public Boolean getUniquePin() {
        return uniquePin;
    }

    public void setUniquePin(Boolean uniquePin) {
        this.uniquePin = uniquePin;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
