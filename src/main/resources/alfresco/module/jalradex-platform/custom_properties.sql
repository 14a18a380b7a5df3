-- The module's custom properties, read by com.jalradex.util.DatabaseUtil.
-- Keys: DAYS_FUTURE_ARCHIVAL, DAYS_ARCHIVAL, DOC_URL_PATH, EMAIL_TO, ENV_VARIABLE, ARCHIVE_SKIP_FOLDERS.
CREATE TABLE IF NOT EXISTS custom_properties (
    property_key   VARCHAR(100) PRIMARY KEY,
    property_value VARCHAR(2000)
);
