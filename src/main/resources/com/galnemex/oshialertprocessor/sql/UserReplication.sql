-- Schema of UserReplication.db (pool "UserReplicationDB"): what the portal replicates.
CREATE TABLE IF NOT EXISTS OshiSystemTable (
    oshiSystemId INTEGER PRIMARY KEY, ownerUserId INTEGER, systemActive INTEGER, systemDescription TEXT,
    oshiDaemonHost TEXT, oshiDaemonPort INTEGER, oshiDaemonUniqueId TEXT, oshiDaemonAuthToken TEXT);
CREATE TABLE IF NOT EXISTS MonitoringAlertDeviceEmailTable (
    alertDeviceId INTEGER PRIMARY KEY, ownerUserId INTEGER, deviceDescription TEXT, deviceActive INTEGER,
    emailAddress TEXT, flagEmailContentHtml INTEGER);
CREATE TABLE IF NOT EXISTS MonitoringAlertDeviceSmsTable (
    alertDeviceId INTEGER PRIMARY KEY, ownerUserId INTEGER, deviceDescription TEXT, deviceActive INTEGER,
    smsPhoneNumber TEXT);
CREATE TABLE IF NOT EXISTS MonitoringAlertDeviceMobileCompanionTable (
    alertDeviceId INTEGER PRIMARY KEY, ownerUserId INTEGER, deviceDescription TEXT, deviceActive INTEGER,
    mobileCompanionDeviceId TEXT);
CREATE TABLE IF NOT EXISTS MobileCompanionUserDeviceTable (
    deviceId TEXT PRIMARY KEY, userId INTEGER, subUserId INTEGER, deviceDescription TEXT, devicePhoneNumber TEXT,
    lastSignInTimestamp INTEGER, lastSignInRemoteIpAddress TEXT);
CREATE TABLE IF NOT EXISTS OshiMonitoringAlertDeviceWebhookTable (
    alertDeviceId INTEGER PRIMARY KEY, ownerUserId INTEGER, deviceDescription TEXT, deviceActive INTEGER,
    javaScriptFunctionName TEXT, javaScriptCodeB64 TEXT, javaScriptLibrariesJsonArray TEXT,
    flagAuthWithClientCertificate INTEGER, clientCertificateContentB64 TEXT, clientCertificatePasswordB64 TEXT,
    clientCertificateFileName TEXT);
CREATE TABLE IF NOT EXISTS PortalServerSettingsTable (key TEXT PRIMARY KEY, value TEXT);
-- The code only updates these rows.
INSERT OR IGNORE INTO PortalServerSettingsTable (key, value) VALUES
    ('textPortalServerUniqueId', ''),
    ('flagMobileCompanionApiEnabled', 'false'),
    ('textMobileCompanionApiAuthenticationToken', ''),
    ('textMobileCompanionApiSendPushNotificationUrl', '');
