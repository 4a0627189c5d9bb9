/*
 * Pairs a VideoPropertyType with the value read for it. The key must be non-null, but the value is
 * stored unchecked, so it may fall outside 0 to 100.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.ToJsonString;

public final class VideoPropertyResult {
    
    private final VideoPropertyType key;
    private final int value;
    
    public VideoPropertyResult(VideoPropertyType key,
                               int value) {
        Preconditions.checkNotNull(key, "key may not be null");
        this.key = key;
        this.value = value;
    }

    public VideoPropertyType getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return new ToJsonString(getClass().getName())
                    .putAllFields(VideoPropertyResult.class, this)
                    .toString();
    }

}
