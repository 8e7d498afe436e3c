-- Schema of SystemMonitoring.db (pool "SystemMonitoringDB"): the processor's own monitoring data.
CREATE TABLE IF NOT EXISTS AlertContextTable (
    ownerUserId INTEGER, ruleAssignerId INTEGER, alertContextKey TEXT, alertId INTEGER, alertIdCreateTimestamp INTEGER,
    alertContextDescription TEXT, alertMessage TEXT, alertStatus TEXT, lastAlertStatusChangedTimestamp INTEGER,
    lastAlertStatusChangedRepeatCount INTEGER, oshiSystemId INTEGER, lastUpdatedTimestamp INTEGER,
    UNIQUE (ownerUserId, ruleAssignerId, alertContextKey));
CREATE TABLE IF NOT EXISTS RuleContextTable (
    ownerUserId INTEGER, monitoringGroupId INTEGER, ruleAssignerId INTEGER, oshiSystemId INTEGER, ruleContextObject TEXT,
    UNIQUE (ownerUserId, monitoringGroupId, ruleAssignerId, oshiSystemId));
CREATE TABLE IF NOT EXISTS EndlessIncCountersTable (counterKey TEXT PRIMARY KEY, counterValue INTEGER);
CREATE TABLE IF NOT EXISTS OshiDaemonConnectHistoryTable (
    oshiDaemonUniqueId TEXT, timestamp INTEGER, connectFlag INTEGER, remoteIpAddress TEXT);
CREATE INDEX IF NOT EXISTS OshiDaemonConnectHistoryIndex ON OshiDaemonConnectHistoryTable (oshiDaemonUniqueId, timestamp);
CREATE TABLE IF NOT EXISTS SystemMonitoringSMSBillingTable (
    userId INTEGER, year INTEGER, month INTEGER, smsCount INTEGER, UNIQUE (userId, year, month));
-- The code only updates these rows.
INSERT OR IGNORE INTO EndlessIncCountersTable (counterKey, counterValue) VALUES
    ('alertIdCounter', 0), ('emailIdCounter', 0), ('mobileCompanionPushNotificationIdCounter', 0),
    ('smsIdCounter', 0), ('webhookNotificationIdCounter', 0);
