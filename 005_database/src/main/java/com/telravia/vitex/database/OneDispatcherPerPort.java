package com.telravia.vitex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.h2.tools.TriggerAdapter;

public class OneDispatcherPerPort extends TriggerAdapter {

    private long dispatcherType;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        super.init(conn, schemaName, triggerName, tableName, before, type);
        
        // The type id is read once here and reused for every row this trigger fires on.
        dispatcherType = getDispatcherType(conn);
    }

    @Override
    public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {

        //
        // Non-dispatcher? no need to check!
        //
        if (newRow.getLong("type_id") != dispatcherType) {
            return;
        }

        //
        // Update? Same ID on the same port is fine! No need to check dispatcher as there is only one!
        //
        if (oldRow != null && newRow != null && oldRow.getLong("id") == newRow.getLong("id")
                && Objects.equals(oldRow.getString("server_port"), newRow.getString("server_port"))) {
            // An update that keeps its id and its port skips the port check.
            return;
        }

        //
        // Check for port collision!
        //
        String serverPort = newRow.getString("server_port");

        // Any other dispatcher on this port makes the write fail.
        Long dispatcherWithSamePortId = getDispatcher(conn, dispatcherType, serverPort);
        if (dispatcherWithSamePortId != null) {

            //
            // Collision detected!
            //
            throw new SQLException("Server port " + serverPort + " is already in use by Dispatcher #" + dispatcherWithSamePortId);
        }
        
        //
        // No collision. You may proceed
        //
    }

    private long getDispatcherType(Connection conn) throws SQLException {

        //
        // Find an existing dispatcher type
        //
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT id FROM device_types WHERE name = 'DISPATCHER'")) {
                // Without a DISPATCHER type row, initialisation fails and the trigger cannot be
                // used.
                if (!rs.next()) {
                    //
                    // Dispatcher type not found!
                    //
                    throw new SQLException("Cannot find device type for DISPATCHER");
                }
                return rs.getLong("id");
            }
        }
    }

    /**
     * Returns the id of the first dispatcher already on this port, or null if none. A null port
     * binds as SQL NULL, which "=" never matches, so null ports never collide.
     */
    private Long getDispatcher(Connection conn, long dispatcherType, String serverPort) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT id FROM devices WHERE type_id = ? AND server_port = ?")) {
            stmt.setLong(1, dispatcherType);
            stmt.setString(2, serverPort);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("id");
                }
            }
        }

        return null;
    }
}
