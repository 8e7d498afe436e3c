/*
 * Converts SMS alert device records between JSON objects and table rows, and stores, updates,
 * reads, counts, lists and deletes them in MonitoringAlertDeviceSmsTable of the
 * "UserReplicationDB" pool. Each database method borrows a connection through the QAHTTPdContext,
 * uses either a table object bound to it or a prepared statement, and gives the connection back in
 * finally, so calls share no state and can run in any order. Rows are usually built with
 * newInstance before being added or updated, and turned back into JSON with toJsonObject.
 */
package com.galnemex.oshialertprocessor.db;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public class MonitoringAlertDeviceSms {

    // ************************************************************************************************
    // * MonitoringAlertDeviceSmsTable-Comparator für sortierte Listen-Ausgabe
    // ************************************************************************************************
    public static class MonitoringAlertDeviceSmsPhoneNumberComparator implements Comparator<MonitoringAlertDeviceSmsTable.Data> {

        /**
         * Compares phone numbers as text, ignoring case: "10" sorts before "9" because the
         * character '1' precedes '9', so numbers are not ordered by numeric value.
         */
        @Override
        public int compare(MonitoringAlertDeviceSmsTable.Data sms1, MonitoringAlertDeviceSmsTable.Data sms2) {
            // Sortierung aufsteigend nach Telefonnummer (ohne Beachtung der Groß-/Kleinschreibung)
            return(sms1.smsPhoneNumber.compareToIgnoreCase(sms2.smsPhoneNumber));
        }
    }



    // ************
    // * Konstruktor
    // ************
    private MonitoringAlertDeviceSms() {
    }



    /**
     * Neues Benachrichtigungsgerät des Typs Sms aus einem Json-Objekt erzeugen
     *
     */
    public static MonitoringAlertDeviceSmsTable.Data newInstance(JsonObject jsonObject) {
        // Built with a null connection because it is only used to obtain an empty Data row.
        MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(null);

        MonitoringAlertDeviceSmsTable.Data newData = monitoringAlertDeviceSmsTable.getNewDataInstance();  // Erzeugt ein MonitoringAlertDeviceSmsTable.Data Objekt
        // Missing keys give -1 for both ids, empty strings for description and phone number, and
        // false, stored as 0, for deviceActive; {"smsPhoneNumber":"123"} thus becomes a row with
        // ids -1 and deviceActive 0.
        newData.alertDeviceId = jsonObject.getLong("alertDeviceId", -1);
        newData.ownerUserId = jsonObject.getLong("ownerUserId", -1);
        newData.deviceDescription = jsonObject.getString("deviceDescription", "");
        newData.deviceActive = convertBooleanToLongValue(jsonObject.getBoolean("deviceActive", false));
        newData.smsPhoneNumber = jsonObject.getString("smsPhoneNumber", "");

        return newData;
    }


    /**
     * Neuen SmsAlertDevice zum User anlegen
     *
     */
    public static void addSmsAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceSmsTable.Data newData) throws SQLException {
        // Einen SmsAlertDevice-Satz in der "MonitoringAlertDeviceSmsTable" anlegen
        Connection sqlConnection = null;
        try {
            // The finally block returns the connection under the same pool name even when
            // insertData fails.
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(sqlConnection);
            monitoringAlertDeviceSmsTable.insertData(newData);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * SmsAlertDevice aktualisieren
     *
     */
    public static void updateSmsAlertDevice(QAHTTPdContext httpdContext, MonitoringAlertDeviceSmsTable.Data rowData) throws SQLException {
        // Einen SmsAlertDevice-Satz in der "MonitoringAlertDeviceSmsTable" aktualisieren
        Connection sqlConnection = null;
        try {
            // Same borrow-and-return pattern as the insert; updateData receives the whole row.
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(sqlConnection);
            monitoringAlertDeviceSmsTable.updateData(rowData);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * Gespeicherten SmsAlertDevice auslesen
     *
     */
    public static MonitoringAlertDeviceSmsTable.Data getSmsAlertDevice(QAHTTPdContext httpdContext, long userId, long alertDeviceId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(sqlConnection);

            // The lookup uses alertDeviceId alone; the owner is compared below.
            MonitoringAlertDeviceSmsTable.Data rowData = monitoringAlertDeviceSmsTable.selectByAlertDeviceId(alertDeviceId);

            // No matching row gives null, not an exception.
            if (rowData == null)
                return null;

            // An existing row owned by another user is refused with an SQLException, so a caller
            // asking with the wrong userId never receives the data.
            if (rowData.ownerUserId != userId) {
                throw new SQLException("Access to sms alert device denied - not owner");
            }

            return rowData;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Liste aller DistinctOwnerUserId der MonitoringAlertDeviceSmsTable ermitteln
     *
     */
    public static List<Long> getDistinctOwnerUserIdList(QAHTTPdContext httpdContext) throws SQLException {
        Connection sqlConnection = null;
        try {
            List<Long> resultList = new ArrayList<Long>();

            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                // Each owner appears once, in ascending order; owners 4, 4 and 2 give [2, 4].
                pstmt = sqlConnection.prepareStatement("SELECT DISTINCT ownerUserId FROM MonitoringAlertDeviceSmsTable ORDER BY ownerUserId");
                ResultSet rstSet = pstmt.executeQuery();
                while (rstSet.next())
                    resultList.add(rstSet.getLong(1));  // Einträge zur Liste hinzufügen
            } finally {
                // Closing the statement also closes its ResultSet under JDBC; the null check
                // covers a failed prepareStatement.
                if (pstmt != null)
                    pstmt.close();
            }

            return resultList;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }



    /**
     * Anzahl aller gespeicherten SmsAlertDevices eines ownerUserId auslesen
     *
     */
    public static long getCountOfSmsAlertDevicesOfOwnerUserId(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                pstmt = sqlConnection.prepareStatement("SELECT COUNT(*) FROM MonitoringAlertDeviceSmsTable WHERE ownerUserId=?");
                pstmt.setLong(1, ownerUserId);
                ResultSet rstSet = pstmt.executeQuery();
                // COUNT(*) returns one row even for an owner without devices, where the value is
                // 0, so next() is not checked.
                rstSet.next();

                // The value is read before the finally blocks close the statement and return the
                // connection.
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
     * Alle gespeicherten SmsAlertDevices des Owners auslesen
     *
     */
    public static List<MonitoringAlertDeviceSmsTable.Data> getAllSmsAlertDevicesOfUser(QAHTTPdContext httpdContext, long myUserId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(sqlConnection);

            ArrayList<MonitoringAlertDeviceSmsTable.Data> resultList = monitoringAlertDeviceSmsTable.selectByOwnerUserId(myUserId);

            // Ergebnisliste sortieren (nach Telefonnummer)
            resultList.sort(new MonitoringAlertDeviceSmsPhoneNumberComparator());

            return resultList;
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * SmsAlertDevice löschen
     *
     */
    public static void deleteSmsAlertDevice(QAHTTPdContext httpdContext, long alertDeviceId) throws SQLException {
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");
            MonitoringAlertDeviceSmsTable monitoringAlertDeviceSmsTable = new MonitoringAlertDeviceSmsTable(sqlConnection);
            // Deletes by alertDeviceId only; no owner comparison is made here.
            monitoringAlertDeviceSmsTable.deleteData(alertDeviceId);
        } finally {
            httpdContext.returnSQLConnectionToPool("UserReplicationDB", sqlConnection);
        }
    }


    /**
     * Alle SmsAlertDevices des Owners löschen
     *
     */
    public static void deleteAllSmsAlertDevicesOfUser(QAHTTPdContext httpdContext, long ownerUserId) throws SQLException {
        // Alle SmsAlertDevices-Sätze des User in der MonitoringAlertDeviceSmsTable löschen
        Connection sqlConnection = null;
        try {
            sqlConnection = httpdContext.getSQLConnectionFromPool("UserReplicationDB");

            PreparedStatement pstmt = null;
            try {
                // Removes all rows of the owner at once; zero matching rows is not treated as an
                // error, since the update count is ignored.
                pstmt = sqlConnection.prepareStatement("DELETE FROM MonitoringAlertDeviceSmsTable WHERE ownerUserId = ?");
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
        // true maps to 1 and false to 0, matching the check in toJsonObject.
        if (boolValue == true)
            return(1);
        else
            return(0);
    }


    /**
     * Konvertiert SmsTableRow in ein Json-Objekt
     *
     */
    public static JsonObject toJsonObject(MonitoringAlertDeviceSmsTable.Data rowData) {
        // Emits the same five keys that newInstance reads, so the JSON can be turned back into an
        // equivalent row.
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("alertDeviceId", rowData.alertDeviceId);
        jsonObject.add("ownerUserId", rowData.ownerUserId);
        jsonObject.add("deviceDescription", rowData.deviceDescription);
        // Exactly 1 becomes true; any other stored value, such as 0 or 2, becomes false.
        jsonObject.add("deviceActive", (rowData.deviceActive == 1 ? true : false));
        jsonObject.add("smsPhoneNumber", rowData.smsPhoneNumber);

        return jsonObject;
    }

}
