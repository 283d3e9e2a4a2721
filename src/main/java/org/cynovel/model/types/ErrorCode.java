/*
 * Lists the UPnP control error codes this library reports, each with its number and a short text.
 */
package org.cynovel.model.types;

/**
 * The UDA 1.0 control error codes that this library reports.
 */
public enum ErrorCode {

    INVALID_ACTION(401, "No action by that name at this service"),
    INVALID_ARGS(402, "Not enough in args, args in the wrong order, or one or more in args are of the wrong data type"),
    ACTION_FAILED(501, "The action failed"),
    ARGUMENT_VALUE_INVALID(600, "The argument value is invalid");

    /**
     * The numeric code: 401, 402, 501 or 600.
     */
    public final int code;
    public final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
