-- 059_jmreport: the big screen's data sources (visual/entity/JmreportBigScreenDb); tenant_id is
-- read by 077's membership figures.
CREATE TABLE IF NOT EXISTS jmreport_big_screen_db (
    id            VARCHAR(32)  NOT NULL PRIMARY KEY,
    name          VARCHAR(100) NULL,
    db_type       VARCHAR(20)  NULL,
    db_driver     VARCHAR(100) NULL,
    db_url        VARCHAR(500) NULL,
    db_name       VARCHAR(100) NULL,
    db_username   VARCHAR(100) NULL,
    db_password   VARCHAR(200) NULL,
    connect_times INT          NULL DEFAULT 0,
    tenant_id     INT          NULL,
    create_by     VARCHAR(50)  NULL,
    create_time   DATETIME     NULL,
    update_by     VARCHAR(50)  NULL,
    update_time   DATETIME     NULL
);

-- the big screens' folders (visual/entity/BigScreenCategory)
CREATE TABLE IF NOT EXISTS jmreport_big_screen_category (
    id           VARCHAR(32)  NOT NULL PRIMARY KEY,
    category_key VARCHAR(100) NULL,
    del_flag     VARCHAR(1)   NULL DEFAULT '0',
    create_by    VARCHAR(50)  NULL,
    create_time  DATETIME     NULL,
    update_by    VARCHAR(50)  NULL,
    update_time  DATETIME     NULL
);

-- the big screens and their designs (bigscreen/entity/BigScreen); del_flag 1 is the recycle bin
CREATE TABLE IF NOT EXISTS jmreport_big_screen (
    id                   VARCHAR(32)  NOT NULL PRIMARY KEY,
    screen_name          VARCHAR(200) NULL,
    screen_describe      VARCHAR(500) NULL,
    image_url            VARCHAR(500) NULL,
    status               INT          NULL,
    des_screen_main_json LONGTEXT     NULL,
    des_screen_item_json LONGTEXT     NULL,
    type                 VARCHAR(32)  NULL,
    thumbnail            VARCHAR(500) NULL,
    create_by            VARCHAR(50)  NULL,
    create_time          DATETIME     NULL,
    update_by            VARCHAR(50)  NULL,
    update_time          DATETIME     NULL,
    del_flag             INT          NULL DEFAULT 0,
    protection_code      VARCHAR(100) NULL,
    visits_num           INT          NULL DEFAULT 0
);

-- the big screens' maps (visual/entity/VisualMap): a region's GeoJSON
CREATE TABLE IF NOT EXISTS jmreport_big_screen_map (
    id          VARCHAR(32)  NOT NULL PRIMARY KEY,
    name        VARCHAR(100) NULL,
    code        VARCHAR(50)  NULL,
    data        LONGTEXT     NULL,
    del_flag    VARCHAR(1)   NULL DEFAULT '0',
    create_by   VARCHAR(50)  NULL,
    create_time DATETIME     NULL,
    update_by   VARCHAR(50)  NULL,
    update_time DATETIME     NULL
);
