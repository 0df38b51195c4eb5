-- Tables of part 024_modules (MariaDB), created at start when missing.

-- project start order attachments (BusStartOrderFile)
CREATE TABLE IF NOT EXISTS bus_start_order_file (
    id             VARCHAR(32)  NOT NULL PRIMARY KEY,
    start_order_id VARCHAR(32)  DEFAULT NULL,
    file_path      VARCHAR(500) DEFAULT NULL,
    file_name      VARCHAR(255) DEFAULT NULL,
    sort_num       INT          DEFAULT NULL,
    KEY idx_bus_start_order_file_order (start_order_id)
);
