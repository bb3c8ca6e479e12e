package com.norronix.workspace.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the meeting server: an error code (see Configuration.*_ERROR) and a message.
 */
public class CodeError {

    @SerializedName("ErrorCode")
    private String errorCode;
    @SerializedName("Message")
    private String message;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
