/*
 * Holds an immutable port: a non-blank name, an index, and the URIs of its parent and child
 * devices, either of which may be null. equals requires the superclass Resource equality plus all
 * four fields, hashCode is built from the four fields, and toString renders them through
 * ToJsonString.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Objects;

public final class Port extends Resource {
    private final String name;
    private final int index;
    private final URI parentDevice;
    private final URI childDevice;

    public Port(String name, int index, URI parentDevice, URI childDevice) {
        Preconditions.checkNotNull(name, "name may not be null");
        // The check trims first, so blank names such as "  " are rejected along with empty ones.
        Preconditions.checkArgument(!name.trim().isEmpty(), "name may not be an empty string");

        this.name = name;
        this.index = index;
        this.parentDevice = parentDevice;
        this.childDevice = childDevice;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public URI getParentDevice() {
        return parentDevice;
    }

    public URI getChildDevice() {
        return childDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port)) {
            return  false;
        }

        Port other = (Port)o;

        return super.equals(o) &&
                name.equals(other.getName()) &&
                index == other.getIndex() &&
                Objects.equals(parentDevice, other.getParentDevice()) &&
                Objects.equals(childDevice, other.getChildDevice());
    }

    @Override
    public int hashCode() {
         return Objects.hash(name, index, parentDevice, childDevice);
    }

    @Override
    public String toString() {
        return toString(new ToJsonString(getClass().getName())).
                putAllFields(Port.class, this).
                toString();
    }
}
