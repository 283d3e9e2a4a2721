package org.cynovel.support.model;

/**
 * A renderer's position in the track and the track's duration, from GetPositionInfo.
 */
public class PositionInfo {

    private final int trackDuration;
    private final int trackElapsed;

    public PositionInfo(String trackDuration, String relTime) {
        this.trackDuration = toMillis(trackDuration);
        this.trackElapsed = toMillis(relTime);
    }

    /**
     * "H+:MM:SS[.F+]" in milliseconds; -1 for anything else (such as NOT_IMPLEMENTED).
     */
    static int toMillis(String time) {
        if (time == null || !time.trim().matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) return -1;
        String[] p = time.trim().split(":");
        return (int) Math.round((Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
    }

    public int getTrackDuration() {
        return trackDuration;
    }

    public int getTrackElapsed() {
        return trackElapsed;
    }
}
