package io.garvilin.android.utility;

/**
 * A callback that receives a Long value.
 */
public interface CallLong {
    /**
     * Execute a call with a long value.
     * @param l Long value passed in.
     */
    void call(Long l);
}
