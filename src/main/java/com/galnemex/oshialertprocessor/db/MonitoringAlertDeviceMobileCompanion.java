/*
 * Converts mobile-companion alert device records between JSON objects and table rows, and stores,
 * reads, counts, lists and deletes them in MonitoringAlertDeviceMobileCompanionTable of the
 * "UserReplicationDB" pool. Each database method borrows a connection from the pool held by the
 * QAHTTPdContext. It then works either through a table object bound to that connection or through
 * its own prepared statement, and returns the connection in a finally block, so no connection or
 * other state is kept between calls. A typical path builds a row with newInstance, stores it with
 * addMobileCompanionAlertDevice, and later renders stored rows with toJsonObject.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Static-only helper: the private constructor prevents instances, and every database method
 * receives the context it needs as a parameter.
 */
public class MonitoringAlertDeviceMobileCompanion {

    // ************************************************************************************************
    // * MonitoringAlertDeviceMobileCompanionTable-Comparator für sortierte Listen-Ausgabe
    // ************************************************************************************************
    public static class MonitoringAlertDeviceMobileCompanionDeviceDescriptionComparator implements Comparator<MonitoringAlertDeviceMobileCompanionTable.Data> {

        /**
         * Orders rows by deviceDescription ignoring case, so "alarm" sorts before "Basement",
         * although plain compareTo would put the uppercase "B" first; "Phone" and "phone" compare
         * as 0 and keep their relative order, because List.sort is stable.
         */
        @Override
        public int compare(MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanion1, MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanion2) {
            // Sortierung aufsteigend nach Gerätebeschreibung (ohne Beachtung der Groß-/Kleinschreibung)
            return(mobileCompanion1.deviceDescription.compareToIgnoreCase(mobileCompanion2.deviceDescription));
        }
    }



    // ************
    // * Konstruktor
    // ************
    private MonitoringAlertDeviceMobileCompanion() {
    }



    /**
     * Neues Benachrichtigungsgerät des Typs MobileCompanion aus einem Json-Objekt erzeugen
     *
     */
    public static MonitoringAlertDeviceMobileCompanionTable.Data newInstance(JsonObject jsonObject) {
        // The table object here only serves as a factory for an empty Data row, so it is built
        // with a null connection and never touches the database.
        MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(null);

        MonitoringAlertDeviceMobileCompanionTable.Data newData = monitoringAlertDeviceMobileCompanionTable.getNewDataInstance();  // Erzeugt ein MonitoringAlertDeviceMobileCompanionTable.Data Objekt
        // Absent keys fall back to defaults: -1 for both ids, an empty string for the texts and
        // false for the flag; for example {"deviceDescription":"Phone"} yields alertDeviceId -1,
        // ownerUserId -1 and deviceActive 0.
        newData.alertDeviceId = jsonObject.getLong("alertDeviceId", -1);
        newData.ownerUserId = jsonObject.getLong("ownerUserId", -1);
        newData.deviceDescription = jsonObject.getString("deviceDescription", "");
        // The row keeps the active flag as a number, so the JSON boolean is turned into 1 or 0
        // before it is stored.
        newData.deviceActive = convertBooleanToLongValue(jsonObject.getBoolean("deviceActive", false));
        newData.mobileCompanionDeviceId = jsonObject.getString("mobileCompanionDeviceId", "");

        return newData;
    }


    /**
     * Neuen MobileCompanionAlertDevice zum User anlegen
     *
     */
    public static void addMobileCompanionAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceMobileCompanionTable.Data newData) throws SQLException {
        // Einen MobileCompanionAlertDevice-Satz in der "MonitoringAlertDeviceMobileCompanionTable" anlegen
        Connection sqlConnection = null;
        try {
            // The same pool name is used to borrow and to return; the finally block hands the
            // connection back even when insertData throws.
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(sqlConnection);
            monitoringAlertDeviceMobileCompanionTable.insertData(newData);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * Gespeicherten MobileCompanionAlertDevice auslesen
     *
     */
    public static MonitoringAlertDeviceMobileCompanionTable.Data getMobileCompanionAlertDevice(QAHTTPdContext httpdContext, long userId, long alertDeviceId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(sqlConnection);

            // Looks the row up by alertDeviceId alone; ownership is checked afterwards in Java,
            // not in the query.
            MonitoringAlertDeviceMobileCompanionTable.Data rowData = monitoringAlertDeviceMobileCompanionTable.selectByAlertDeviceId(alertDeviceId);

            // A missing row is reported as null rather than as an exception, so callers must check
            // for null.
            if (rowData == null)
                return null;

            // A row that exists but belongs to someone else raises an SQLException instead of
            // being returned; e.g. userId 5 asking for a device owned by user 9 is refused.
            if (rowData.ownerUserId != userId) {
                throw new SQLException("Access to mobile companion alert device denied - not owner");
            }

            return rowData;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * MobileCompanionAlertDevice aktualisieren
     *
     */
    public static void updateMobileCompanionAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceMobileCompanionTable.Data rowData) throws SQLException {
        // Einen MobileCompanionAlertDevice-Satz in der "MonitoringAlertDeviceMobileCompanionTable" aktualisieren
        Connection sqlConnection = null;
        try {
            // Borrows and returns the connection exactly as the insert does; only the write call
            // differs.
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(sqlConnection);
            monitoringAlertDeviceMobileCompanionTable.updateData(rowData);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Liste aller DistinctOwnerUserId der MonitoringAlertDeviceMobileCompanionTable ermitteln
     *
     */
    public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            List<Long> resultList = new ArrayList<Long>();

            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                // DISTINCT with ORDER BY lists each owner once in ascending order: rows owned by
                // 7, 3 and 7 produce [3, 7], and an empty table yields an empty list.
                pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM MonitoringAlertDeviceMobileCompanionTable ORDER BY ownerUserId");
                ResultSet rstSet = pstmt.executeQuery();
                while (rstSet.next())
                    resultList.add(rstSet.getLong(1));  // Einträge zur Liste hinzufügen
            } finally {
                // Under JDBC, closing the statement also closes its ResultSet; the null check
                // covers a prepareStatement call that threw before assignment.
                if (pstmt != null)
                    pstmt.close();
            }

            return resultList;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Anzahl aller gespeicherten MobileCompanionAlertDevices eines ownerUserId auslesen
     *
     */
    public static long getCountOfMobileCompanionAlertDevicesOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM MonitoringAlertDeviceMobileCompanionTable WHERE ownerUserId=?");
                pstmt.setLong(1, ownerUserId);
                ResultSet rstSet = pstmt.executeQuery();

                // COUNT(*) always yields exactly one row, holding 0 when the owner has no devices,
                // so the result of next() needs no check.
                rstSet.next();
                // This return runs before both finally blocks, which first close the statement and
                // then hand back the connection.
                return(rstSet.getLong(1));

            } finally {
                if (pstmt != null)
                    pstmt.close();
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Alle gespeicherten MobileCompanionAlertDevices des Owners auslesen
     *
     */
    public static List<MonitoringAlertDeviceMobileCompanionTable.Data> getAllMobileCompanionAlertDevicesOfUser(QAHTTPdContext httpdContext, long myUserId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(sqlConnection);

            // The rows come back in whatever order the table query gives; the in-memory sort below
            // alone fixes the order the caller sees.
            ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> resultList = monitoringAlertDeviceMobileCompanionTable.selectByOwnerUserId(myUserId);

            // Ergebnisliste sortieren (nach beschreibungstext)
            resultList.sort(new MonitoringAlertDeviceMobileCompanionDeviceDescriptionComparator());

            return resultList;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * MobileCompanionAlertDevice löschen
     *
     */
    public static void deleteMobileCompanionAlertDevice(QAHTTPdContext httpdContext, long alertDeviceId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceMobileCompanionTable monitoringAlertDeviceMobileCompanionTable = new MonitoringAlertDeviceMobileCompanionTable(sqlConnection);
            // Matches on alertDeviceId only; unlike getMobileCompanionAlertDevice, no ownerUserId
            // comparison takes place here.
            monitoringAlertDeviceMobileCompanionTable.deleteData(alertDeviceId);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * Alle MobileCompanionAlertDevices des Owners löschen
     *
     */
    public static void deleteAllMobileCompanionAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        // Alle MobileCompanionAlertDevices-Sätze des User in der MonitoringAlertDeviceMobileCompanionTable löschen
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                // Removes every row of the owner in one statement; the affected-row count from
                // executeUpdate is not used, so an owner with no devices passes without error.
                pstmt = sqlConnection.prepareStatement("DELETE FROM MonitoringAlertDeviceMobileCompanionTable WHERE ownerUserId = ?");
                pstmt.setLong(1, ownerUserId);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null)
                    pstmt.close();
            }
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Konvertiert einen Java-Boolean in einen Long zur Speicherung in die DB.
     *
     */
    private static long convertBooleanToLongValue(boolean boolValue) {
        // Maps true to 1 and false to 0, the encoding that toJsonObject reverses.
        if (boolValue == true)
            return(1);
        else
            return(0);
    }


    /**
     * Konvertiert MobileCompanionTableRow in ein Json-Objekt
     *
     */
    public static JsonObject toJsonObject(MonitoringAlertDeviceMobileCompanionTable.Data rowData) {
        // Writes the same five keys that newInstance reads, so the output can be fed back into
        // newInstance to rebuild an equivalent row.
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("alertDeviceId", rowData.alertDeviceId);
        jsonObject.add("ownerUserId", rowData.ownerUserId);
        jsonObject.add("deviceDescription", rowData.deviceDescription);
        // Only a stored value of exactly 1 becomes true; 0 and any other number such as 2 are
        // reported as false, so such a row returns through newInstance with 0.
        jsonObject.add("deviceActive", (rowData.deviceActive == 1 ? true : false));
        jsonObject.add("mobileCompanionDeviceId", rowData.mobileCompanionDeviceId);

        return jsonObject;
    }

}
