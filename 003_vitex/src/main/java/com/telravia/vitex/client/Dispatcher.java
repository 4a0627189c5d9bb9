/*
 * Holds the client-side state of a dispatcher device: a fixed firmware URI and factory EDID, plus
 * a name and EDID that can change. Each setter raises the modified flag inherited from Device only
 * when the value really changes, so callers can tell whether a save is needed. Because the
 * constructor goes through setName, a newly built instance always ends up marked modified, which
 * is why clone and the loader in Dispatchers reset the flag afterwards.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a Dispatcher Unit.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE")
public final class Dispatcher extends Device implements VitexDevice {
    private final URI firmware;
    private String name;
    private URI edid;
    private URI factoryEdid;

    public Dispatcher(
            final URI firmware,
            final String name,
            final URI edid,
            final URI factoryEdid,
            final URI parentPort,
            final Map<Integer, URI> childrenPorts) {
        super(DeviceType.DISPATCHER, parentPort, childrenPorts);

        Preconditions.checkNotNull(firmware, "firmware may not be null");
        Preconditions.checkNotNull(factoryEdid, "factoryEdid may not be null");

        this.firmware = firmware;
        // Runs the validating setter; name starts out null, so this call always sees a different
        // value and sets the modified flag.
        setName(name);
        // A null edid is allowed and leaves the flag untouched, since Objects.equals(null, null)
        // is true.
        setEdid(edid);
        this.factoryEdid = factoryEdid;
    }

    @Override
    public Dispatcher clone() {
        final Dispatcher result = new Dispatcher(
                getFirmware(),
                getName(),
                edid,
                factoryEdid,
                getParentPort(),
                childrenPorts());
        // The constructor has just marked the copy modified; these two calls restore the source's
        // URI and its real flag.
        result.setUri(getUri());
        result.setModified(isModified());
        return result;
    }

    /**
    *
    * @return The URI of the firmware entity representing the firmware version
    * that is loaded onto the device.
    */
    @Override
    public URI getFirmware() {
        return this.firmware;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final void setName(final String name) {
        Preconditions.checkNotNull(name, "name may not be null");
        Preconditions.checkArgument(!name.trim().isEmpty(), "name may not be an empty string");
        if (!name.equals(this.name)) {
            setModified(true);
            this.name = name;
        }
    }

    public URI getEdid() {
        return edid;
    }

    public void setEdid(final URI edid) {
        if (!Objects.equals(this.edid, edid)) {
            setModified(true);
            this.edid = edid;
        }
    }

    public URI getFactoryEdid() {
        return factoryEdid;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Dispatcher)) {
            return false;
        }
        final Dispatcher other = (Dispatcher) o;
        // edid is the only nullable field, hence Objects.equals; the other three fields are
        // checked non-null during construction.
        return super.equals(o)
                && firmware.equals(other.getFirmware())
                && name.equals(other.getName())
                && Objects.equals(edid, other.getEdid())
                && factoryEdid.equals(other.getFactoryEdid());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(
                firmware,
                name,
                edid,
                factoryEdid);
    }

    @Override
    public String toString() {
        return super.toString(new ToJsonString(getClass().getName()))
                .toString();
    }
}
