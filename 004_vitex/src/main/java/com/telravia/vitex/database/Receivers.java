/*
 * Reads and writes the receiver-specific columns of a receiver through the injected Session, using
 * the generated QDevices and QReceivers query types. getById joins the shared devices row and the
 * receivers row on one id and rebuilds a Receiver. insert, update and remove touch only the
 * receivers table, so the devices row sharing that id is handled elsewhere. Int settings are
 * stored as unsigned bytes: they are narrowed with checkedCast on write and widened with toInt on
 * read.
 */
package com.telravia.vitex.database;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.google.inject.Inject;
import com.telravia.vitex.data.QDevices;
import com.telravia.vitex.data.QReceivers;
import com.mysema.query.QueryException;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jperipheral.SerialPort;

public class Receivers
{
    private final Session session;

    @Inject
    private Receivers(Session session)
    {
        this.session = session;
    }

    public Receiver getById(long id)
    {
        final QDevices devices = QDevices.devices;
        final QReceivers receivers = QReceivers.receivers;
        // Both tables are filtered on the same id, so a row comes back only when a devices row and
        // a receivers row share it. Otherwise uniqueResult yields null.
        Object[] row = session.query(devices, receivers)
                              .where(devices.id.eq(id), receivers.id.eq(id))
                              .uniqueResult(devices.serverPort, devices.path,
                                            devices.parentPortId,
                                            devices.firmwareVersion,
                                            devices.deviceName,
                                            receivers.audioEnabled, receivers.videoEnabled,
                                            receivers.redSkew, receivers.greenSkew, receivers.blueSkew,
                                            receivers.brightness, receivers.sharpness,
                                            receivers.firmwareAppendId, receivers.firmwareEndId,
                                            devices.lastRead);
        if (row == null) {
            return null;
        }
        else {
            // Values are consumed in exactly the order listed in uniqueResult above. Reordering
            // either list silently mismatches the casts below, or throws ClassCastException.
            Iterator<Object> column = Arrays.asList(row).iterator();
            SerialPort serverPort = new SerialPort((String)column.next());
            ByteBuffer path = ByteBuffer.wrap((byte[])column.next());
            long parentPortId = (long)column.next();
            String firmwareVersion = (String)column.next();
            String deviceName = (String)column.next();
            boolean audioEnabled = (boolean)column.next();
            boolean videoEnabled = (boolean)column.next();
            // Stored as signed bytes. UnsignedBytes.toInt maps them back to 0 to 255, so a stored
            // -1 reads as 255.
            int redSkew = UnsignedBytes.toInt((byte)column.next());
            int greenSkew = UnsignedBytes.toInt((byte)column.next());
            int blueSkew = UnsignedBytes.toInt((byte)column.next());
            int brightness = UnsignedBytes.toInt((byte)column.next());
            int sharpness = UnsignedBytes.toInt((byte)column.next());
            byte firmwareAppendId = (byte)column.next();
            byte firmwareEndId = (byte)column.next();
            // The timestamp is interpreted in UTC, and a null value is caught only when assertions
            // are enabled.
            Timestamp timestamp = (Timestamp)column.next();
            assert timestamp != null;
            DateTime lastRead = new DateTime(timestamp, DateTimeZone.UTC);

            Receiver result = new Receiver(serverPort, path, parentPortId, firmwareVersion,
                                deviceName,
                                redSkew, greenSkew, blueSkew,
                                brightness, sharpness,
                                audioEnabled, videoEnabled,
                                firmwareAppendId, firmwareEndId,
                                lastRead);
            // The Receiver constructor takes no id, so it is attached afterwards, letting update
            // later locate this row.
            result.setId(id);
            return result;
        }
    }

    /**
     * Package-private. It writes the receivers row under the caller-supplied id, which must match
     * the devices row for getById to find it. A database failure surfaces as QueryException.
     */
    void insert(Receiver receiver, long id) throws QueryException
    {
        assert receiver != null;
        final QReceivers receivers = QReceivers.receivers;
        long rows = session.insert(receivers)
                .set(receivers.id, id)
                .set(receivers.firmwareAppendId, receiver.getFirmwareAppendId())
                .set(receivers.firmwareEndId, receiver.getFirmwareEndId())
                .set(receivers.redSkew, UnsignedBytes.checkedCast(receiver.getRedSkew()))
                .set(receivers.greenSkew, UnsignedBytes.checkedCast(receiver.getGreenSkew()))
                .set(receivers.blueSkew, UnsignedBytes.checkedCast(receiver.getBlueSkew()))
                .set(receivers.brightness, UnsignedBytes.checkedCast(receiver.getBrightness()))
                .set(receivers.sharpness, UnsignedBytes.checkedCast(receiver.getSharpness()))
                .set(receivers.audioEnabled, receiver.isAudioEnabled())
                .set(receivers.videoEnabled, receiver.isVideoEnabled())
                .execute();

        assert rows == 1 : rows;
    }

    void update(Receiver receiver) throws EntityNotFoundException
    {
        Preconditions.checkNotNull(receiver, "receiver may not be null");
        // An unsaved Receiver has no id and cannot be matched against a row, so it is rejected up
        // front.
        Preconditions.checkArgument(receiver.getId() != null,
                                    "receiver.getId() may not be null");

        final QReceivers receivers = QReceivers.receivers;
        long rows = session.update(receivers)
                .set(receivers.firmwareAppendId, receiver.getFirmwareAppendId())
                .set(receivers.firmwareEndId, receiver.getFirmwareEndId())
                .set(receivers.redSkew, UnsignedBytes.checkedCast(receiver.getRedSkew()))
                .set(receivers.greenSkew, UnsignedBytes.checkedCast(receiver.getGreenSkew()))
                .set(receivers.blueSkew, UnsignedBytes.checkedCast(receiver.getBlueSkew()))
                .set(receivers.brightness, UnsignedBytes.checkedCast(receiver.getBrightness()))
                .set(receivers.sharpness, UnsignedBytes.checkedCast(receiver.getSharpness()))
                .set(receivers.audioEnabled, receiver.isAudioEnabled())
                .set(receivers.videoEnabled, receiver.isVideoEnabled())
                .where(receivers.id.eq(receiver.getId()))
                .execute();

        // Zero matched rows means no receivers row has this id. More than one is checked only when
        // assertions are enabled.
        if (rows == 0) {
            throw new EntityNotFoundException(
                    "Receiver #" + receiver.getId() + " cannot be found");
        }
        else if (rows != 1) {
            assert false : rows;
        }
    }

    void remove(long id)
    {
        final QReceivers receivers = QReceivers.receivers;
        long rows = session.delete(receivers)
                .where(receivers.id.eq(id))
                .execute();

        // Deleting an id that has no row is silently ignored. More than one deleted row raises
        // QueryException, after the delete has already executed.
        if (rows == 0) {
            return;
        }
        else if (rows != 1) {
            throw new QueryException("Unexpected number of rows: " + rows);
        }
    }
}
