/*
 * Models a display as a leaf device: it has a parent port, an empty map of child ports and a
 * required EDID that has no setter.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;

/**
 * Represents a Display.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE")
public final class Display extends Device {
    private URI edid;

    public Display(
            final URI edid,
            final URI parentPort) {
        super(DeviceType.DISPLAY, parentPort, ImmutableSortedMap.of());

        Preconditions.checkNotNull(edid, "edid may not be null");

        this.edid = edid;
    }

    @Override
    public Display clone() {
        // Rebuilding through the constructor repeats the null check on edid; the URI and modified
        // flag are then copied from the source.
        final Display result = new Display(edid, getParentPort());
        result.setUri(getUri());
        result.setModified(isModified());
        return result;
    }

    public URI getEdid() {
        return edid;
    }

    @Override
    public String toString() {
        // The Display fields are added to the string through putAllFields after the Device-level
        // part.
        return super.toString(new ToJsonString(getClass().getName()))
                .putAllFields(Display.class, this)
                .toString();
    }
}
