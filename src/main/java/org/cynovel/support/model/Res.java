package org.cynovel.support.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URI;

/**
 * A resource of a ContentDirectory item with its attributes.
 */
public class Res {

    @Nullable
    public final URI importUri;
    /**
     * Holds 4 mandatory elements (protocol, network, contentFormat and additional info.
     *
     * <p>
     * Note that the additionalInfo, if not present in a ProtocolInfo which was instantiated by
     * parsing it as a String, should be set to the wildcard symbol "*".
     * </p>
     */
    @NonNull
    public final ProtocolInfo.DLNAProtocolInfo protocolInfo;
    /**
     * Size in Bytes
     */
    public final long size;
    /**
     * Format is H+:MM:SS[.F+], the digits after the dot a fraction of a second
     */
    @Nullable
    public final String duration;
    /**
     * Bit rate in bytes/sec
     */
    public final int bitrate;
    /**
     * Sample frequency in Hz
     */
    public final int sampleFrequency;
    /**
     * Bits per sample
     */
    public final int bitsPerSample;
    /**
     * Nr of audio channels
     */
    public final int nrAudioChannels;
    /**
     * Color depth in bits
     */
    public final int colorDepth;
    /**
     * Copy protection scheme
     */
    @Nullable
    public final String protection;
    /**
     * X*Y
     */
    public final int width, height;
    /**
     * -2 means "not parsed yet" and stays apart from -1, which is a cached "unknown or unparsable"
     * result.
     */
    private int cachedDurationMs = -2;
    /**
     * This is not among the attributes and not exposed to clients of the
     * ContentDirectory service.
     * value: The URL used to fetch/retrieve a resource
     */
    public String value;

    public Res(@Nullable URI importUri, @NonNull ProtocolInfo.DLNAProtocolInfo protocolInfo, long size,
               @Nullable String duration, int bitrate, int sampleFrequency, int bitsPerSample,
               int nrAudioChannels, int colorDepth, @Nullable String protection, int width, int height) {
        this.importUri = importUri;
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.duration = duration;
        this.bitrate = bitrate;
        this.sampleFrequency = sampleFrequency;
        this.bitsPerSample = bitsPerSample;
        this.nrAudioChannels = nrAudioChannels;
        this.colorDepth = colorDepth;
        this.protection = protection;
        this.width = width;
        this.height = height;
    }

    /**
     * Return the duration of the resource.
     *
     * @return The duration of the resource in milliseconds, -1 if unknown or an error occured.
     */
    public int getDuration() {
        // Duration is final, so once computed the cached value never goes stale.
        if (cachedDurationMs == -2) {
            int ret = -1;
            // A null duration skips parsing and caches -1.
            if (duration != null) {
                ret = 0;
                try {
                    // Each colon-separated field is folded in base 60 and then scaled to
                    // milliseconds. For example, "1:02:03.500" gives ((1*60+2)*60+3)*1000 + 500 =
                    // 3723500. The digits after the dot are a fraction of a second, so ".5" adds
                    // 500.
                    String[] timeAndFraction = duration.split("\\.", 2);
                    if (timeAndFraction.length > 0) {
                        for (String field : timeAndFraction[0].split(":"))
                            ret = ret * 60 + Integer.valueOf(field);
                        ret *= 1000;
                        if (timeAndFraction.length == 2)
                            ret += Math.round(Double.parseDouble("0." + timeAndFraction[1]) * 1000);
                    }
                } catch (NumberFormatException e) {
                    // Any non-numeric field gives -1, and so does an empty string, because
                    // Integer.valueOf("") throws. That -1 is cached like a real value.
                    ret = -1;
                }
            }
            cachedDurationMs = ret;
        }
        return cachedDurationMs;
    }
}
