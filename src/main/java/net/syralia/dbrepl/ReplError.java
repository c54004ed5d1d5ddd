/*
 * Holds one replication error as six values set once in the constructor, with no setters: an HTTP
 * code, a reason, a message, details, the time and the server, each read back through a getter.
 */
package net.syralia.dbrepl;

import java.util.Date;

/**
 * Wrapper class for replication error info
 *
 */
public class ReplError {

    private int httpCode;
    private String reason;
    private String errMessage;
    private String errDetails;
    private Date errTime;
    private String errServer;

    /**
     * Stores each argument as given, with no checks, so any reference field may be null and its
     * getter then returns null.
     */
    public ReplError(int httpCode, String reason, String errMessage, String errDetails, Date errTime, String errServer) {
        this.httpCode = httpCode;
        this.reason = reason;
        this.errMessage = errMessage;
        this.errDetails = errDetails;
        this.errTime = errTime;
        this.errServer = errServer;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return errMessage;
    }

    public String getDetails() {
        return errDetails;
    }

    public Date getTime() {
        return errTime;
    }

    public String getServer() {
        return errServer;
    }

}
