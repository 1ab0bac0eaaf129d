package com.sylero.pathfinder.location;

/**
 * An invitation code as stored under codes/<CODE>.
 */
public class Code {
    public String circleID;
    public String generatedBy;
    /**
     * Milliseconds since the epoch.
     */
    public long createdAt;

    public Code() {
    }
}
