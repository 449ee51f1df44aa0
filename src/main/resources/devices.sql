-- The Devices table that com.calleren.dao.DeviceDAO reads and writes.
CREATE TABLE IF NOT EXISTS Devices (
    ID                VARCHAR(64)  NOT NULL PRIMARY KEY,
    device_fp         VARCHAR(255),
    registration_id   VARCHAR(255),
    SID               VARCHAR(512),
    otp_counter       BIGINT       NOT NULL DEFAULT 0,
    api_version       INT          NOT NULL DEFAULT 0,
    public_key        TEXT,
    private_key       TEXT,
    app_id            VARCHAR(255),
    sys_creation_time DATETIME(3)  NULL,
    sys_update_time   DATETIME(3)  NULL,
    dl_service_code   VARCHAR(255),
    INDEX idx_devices_registration_id (registration_id),
    INDEX idx_devices_app_fp (app_id, device_fp)
);
