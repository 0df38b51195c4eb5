-- Tables of the lehuo module (part 011_jeecg): one a class of org.jeecg.modules.lehuo.entity,
-- columns named after its fields. Plain types: SQLite takes every statement but the last.

CREATE TABLE IF NOT EXISTS cba_analysis_words (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    author_id VARCHAR(64),
    caption_count INT,
    contain_comment_flag INT,
    count INT,
    flag INT,
    words TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_analysis_words_level (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    pid VARCHAR(255),
    has_child VARCHAR(255),
    sort INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_config (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    field VARCHAR(255),
    value TEXT,
    description TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_court (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    defendant_name VARCHAR(255),
    plaintiff_name VARCHAR(255),
    defendant_id VARCHAR(64),
    plaintiff_id VARCHAR(64),
    name VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    ai_category VARCHAR(255),
    ai_summary TEXT,
    ai_tags TEXT,
    alias_name VARCHAR(255),
    archived TINYINT,
    author VARCHAR(255),
    build_time DATETIME,
    build_time_flag INT,
    caption_file_path VARCHAR(1000),
    caption_flag INT,
    captions TEXT,
    category_ids TEXT,
    channel VARCHAR(255),
    color_complexity DOUBLE,
    color_penalty DOUBLE,
    comprehensive_score DOUBLE,
    content TEXT,
    content_flag INT,
    content_length INT,
    cover VARCHAR(1000),
    create_time DATETIME,
    deleted INT,
    dhash BIGINT,
    dhash_similarity DOUBLE,
    duration BIGINT,
    duration_text TEXT,
    edge_variance DOUBLE,
    ext VARCHAR(255),
    file_md5 VARCHAR(255),
    gps_latitude DOUBLE,
    gps_longitude DOUBLE,
    hamming_distance INT,
    handle_flag INT DEFAULT 0,
    height INT,
    last_view_time DATETIME,
    love_flag INT,
    low_sat_ratio DOUBLE,
    metadata TEXT,
    modify_time DATETIME,
    name VARCHAR(255),
    normalized_name VARCHAR(255),
    optimize_flag INT,
    parent_id VARCHAR(64) DEFAULT '',
    path VARCHAR(1000),
    person_ids TEXT,
    phash BIGINT,
    phash_similarity DOUBLE,
    raw_md5 VARCHAR(255),
    simhash BIGINT,
    simhash_similarity DOUBLE,
    similarity_score DOUBLE,
    similarity_type VARCHAR(255),
    size BIGINT,
    size_text TEXT,
    smart_summary TEXT,
    son_cover VARCHAR(1000),
    son_path VARCHAR(1000),
    tags TEXT,
    threshold_used INT,
    todo_status VARCHAR(255),
    todo_time DATETIME,
    type VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    version_count INT,
    version_note TEXT,
    version_number VARCHAR(255),
    version_number_str VARCHAR(255),
    width INT,
    related TEXT,
    star INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file_author (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    file_id VARCHAR(64),
    subject_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file_caption (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    editor_text TEXT,
    end_time VARCHAR(255),
    flag INT,
    happen_time DATETIME,
    idx INT,
    screenshot VARCHAR(255),
    screenshot_son_path VARCHAR(1000),
    screenshot_video_time VARCHAR(255),
    start_time VARCHAR(255),
    tags VARCHAR(255),
    title VARCHAR(255),
    title_group VARCHAR(255),
    video_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file_category (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    description TEXT,
    has_child VARCHAR(255),
    idx INT,
    pid VARCHAR(255),
    title VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file_images (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    update_by VARCHAR(255),
    color_complexity DOUBLE,
    cols INT,
    content TEXT,
    content_flag INT,
    create_time DATETIME,
    deleted INT,
    dhash BIGINT,
    edge_variance DOUBLE,
    file_id VARCHAR(64),
    file_md5 VARCHAR(255),
    height INT,
    image_index INT,
    image_type VARCHAR(255),
    interval_seconds INT,
    low_sat_ratio DOUBLE,
    page_no INT,
    path VARCHAR(1000),
    phash BIGINT,
    `rows` INT,
    simhash BIGINT,
    son_path VARCHAR(1000),
    sprite_index INT,
    update_time DATETIME,
    video_time INT,
    width INT,
    url VARCHAR(1000),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_file_log (
    id VARCHAR(64) NOT NULL,
    update_by VARCHAR(255),
    update_time DATETIME,
    create_by VARCHAR(255),
    create_time DATETIME,
    error_message VARCHAR(255),
    file_ext VARCHAR(255),
    file_name VARCHAR(255),
    file_path VARCHAR(1000),
    file_size BIGINT,
    file_type VARCHAR(255),
    old_file_path VARCHAR(1000),
    operation_result VARCHAR(255),
    operation_type VARCHAR(255),
    remark TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_recent_browsing (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    browsing_time DATETIME,
    object_id VARCHAR(64),
    type VARCHAR(255),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_reporter (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    action VARCHAR(255),
    caption_ids TEXT,
    caption_text TEXT,
    create_time DATETIME,
    listener VARCHAR(255),
    messenger VARCHAR(255),
    reporter VARCHAR(255),
    video_id VARCHAR(64),
    caption_start_time TEXT,
    content TEXT,
    description TEXT,
    related TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_subject (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    category VARCHAR(255),
    count INT,
    defendant_flag INT,
    has_child VARCHAR(255),
    pid VARCHAR(255),
    plaintiff_flag INT,
    related TEXT,
    sort INT,
    title VARCHAR(255),
    deleted INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_subject_caption (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    create_time DATETIME,
    subject_id VARCHAR(64),
    caption_ids TEXT,
    caption_text TEXT,
    file_id VARCHAR(64),
    idx INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cba_video_chapter (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    create_time DATETIME,
    deleted VARCHAR(255),
    description TEXT,
    end_image VARCHAR(255),
    end_time VARCHAR(255),
    start_image VARCHAR(255),
    start_time VARCHAR(255),
    subject_ids TEXT,
    tags TEXT,
    team VARCHAR(255),
    title VARCHAR(255),
    video_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS fee_record (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS fee_user (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_ad (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    enable_flag INT,
    sort INT,
    type INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_channel_guide (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    channel VARCHAR(255),
    enable_flag INT,
    sort INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_course (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    city_id VARCHAR(64),
    country_id VARCHAR(64),
    distance DOUBLE,
    latitude VARCHAR(255),
    logo VARCHAR(255),
    longitude VARCHAR(255),
    name VARCHAR(255),
    province_id VARCHAR(64),
    sort_no INT,
    status INT,
    del_flag INT,
    top_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_course_fairway (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    course_id VARCHAR(64),
    del_flag INT,
    seq INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_course_hole (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    black_tee VARCHAR(255),
    blue_tee VARCHAR(255),
    del_flag INT,
    fairway_id VARCHAR(64),
    gold_tee VARCHAR(255),
    par INT,
    red_tee VARCHAR(255),
    seq INT,
    sort_no INT,
    status INT,
    white_tee VARCHAR(255),
    course_id VARCHAR(64),
    fairway_seq INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_file (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    ext VARCHAR(255),
    file_type VARCHAR(255),
    flag INT,
    love_count INT,
    share_count INT,
    status INT,
    upload_time DATETIME,
    url VARCHAR(1000),
    month INT,
    year INT,
    del_flag INT,
    rec_flag INT,
    top_flag INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_file_category (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_finance_item (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    fee DECIMAL(12,2),
    flag INT,
    subject_id VARCHAR(64),
    team_id VARCHAR(64),
    happen_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_finance_subject (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    flag INT,
    team_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game (
    id VARCHAR(64) NOT NULL,
    allow_upload_flag INT,
    begin_time DATETIME,
    course_id VARCHAR(64),
    create_by VARCHAR(255),
    create_time DATETIME,
    del_flag INT,
    del_time DATETIME,
    end_time DATETIME,
    fairway1_id VARCHAR(64),
    fairway2_id VARCHAR(64),
    group_id VARCHAR(64),
    live_type VARCHAR(255),
    live_type_name VARCHAR(255),
    login_user_in_game INT,
    match_id VARCHAR(64),
    name VARCHAR(255),
    pk_count INT,
    plan_begin_time DATETIME,
    request_end_time DATETIME,
    score_hole_count INT,
    sort_hole_flag INT,
    sort_no INT,
    status INT,
    team_id VARCHAR(64),
    team_ids TEXT,
    top_flag INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    use_time DATETIME,
    user_id VARCHAR(64),
    viewer_count INT,
    writer_id VARCHAR(64),
    fairway1_seq INT,
    fairway2_seq INT,
    allow_cancel_game INT,
    allow_clone_game INT,
    allow_over_game INT,
    comment_count INT,
    group_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_hole (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    create_time DATETIME,
    del_flag INT,
    fairway_id VARCHAR(64),
    fairway_seq INT,
    game_id VARCHAR(64),
    hole_id VARCHAR(64),
    hole_seq INT,
    par INT,
    score_flag INT,
    score_seq INT,
    seq INT,
    black_tee VARCHAR(255),
    blue_tee VARCHAR(255),
    gold_tee VARCHAR(255),
    multiple INT,
    red_tee VARCHAR(255),
    white_tee VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_pk (
    id VARCHAR(64) NOT NULL,
    capped INT,
    create_by VARCHAR(255),
    create_time DATETIME,
    del_flag INT,
    full_name VARCHAR(255),
    game_id VARCHAR(64),
    las_flag INT,
    las_id VARCHAR(64),
    name VARCHAR(255),
    player_count INT,
    rule2_id VARCHAR(64),
    rule_id VARCHAR(64),
    stroke_flag INT,
    temp_id VARCHAR(64),
    type INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    user1_color VARCHAR(255),
    user1_id VARCHAR(64),
    user1_score INT,
    user2_color VARCHAR(255),
    user2_id VARCHAR(64),
    user2_score INT,
    user3_color VARCHAR(255),
    user3_id VARCHAR(64),
    user3_score INT,
    user4_color VARCHAR(255),
    user4_id VARCHAR(64),
    user4_score INT,
    short_name VARCHAR(255),
    same8421_flag INT,
    user1_name VARCHAR(255),
    user2_name VARCHAR(255),
    user3_name VARCHAR(255),
    user4_name VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_pk_8421 (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    game_id VARCHAR(64),
    pk_id VARCHAR(64),
    rule5_albatross INT,
    rule5_bird INT,
    rule5_double_par INT,
    rule5_double_par_flag INT,
    rule5_double_par_minus1 INT,
    rule5_double_par_plus1 INT,
    rule5_double_par_plus2 INT,
    rule5_double_par_plus3 INT,
    rule5_double_par_plus4 INT,
    rule5_double_par_plus5 INT,
    rule5_eagle INT,
    rule5_hio INT,
    rule5_par INT,
    rule5_plus1 INT,
    rule5_plus10 INT,
    rule5_plus2 INT,
    rule5_plus3 INT,
    rule5_plus4 INT,
    rule5_plus5 INT,
    rule5_plus6 INT,
    rule5_plus7 INT,
    rule5_plus8 INT,
    rule5_plus9 INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    user_no INT,
    rule_id VARCHAR(64),
    temp_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_pk_give_score (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    game_id VARCHAR(64),
    give_user1 VARCHAR(255),
    give_user1_name VARCHAR(255),
    give_user2 VARCHAR(255),
    give_user2_name VARCHAR(255),
    give_user3 VARCHAR(255),
    give_user3_name VARCHAR(255),
    give_value INT,
    pk_id VARCHAR(64),
    take_user1 VARCHAR(255),
    take_user1_name VARCHAR(255),
    take_user2 VARCHAR(255),
    take_user2_name VARCHAR(255),
    take_user3 VARCHAR(255),
    take_user3_name VARCHAR(255),
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_pk_give_stroke (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    game_id VARCHAR(64),
    pk_id VARCHAR(64),
    stroke_five DECIMAL(12,2),
    stroke_four DECIMAL(12,2),
    stroke_three DECIMAL(12,2),
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_pk_kick (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    multiple INT,
    pk_id VARCHAR(64),
    seq INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_score (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    del_flag INT,
    game_id VARCHAR(64),
    handicap INT,
    hole_id VARCHAR(64),
    hole_seq INT,
    par INT,
    prev_hole_rank INT,
    score INT,
    score_seq INT,
    stroke_score INT,
    user_id VARCHAR(64),
    user_seq INT,
    course_id VARCHAR(64),
    fairway_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_user (
    id VARCHAR(64) NOT NULL,
    anonymity_flag INT,
    color VARCHAR(255),
    create_by VARCHAR(255),
    create_time DATETIME,
    del_flag INT,
    game_id VARCHAR(64),
    join_time DATETIME,
    remark_name TEXT,
    rule INT,
    sort_no INT,
    tee VARCHAR(255),
    total8421_score INT,
    total_albatross INT,
    total_bird INT,
    total_eagle INT,
    total_hio INT,
    total_par INT,
    total_plus1 INT,
    total_plus2 INT,
    total_score INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    squad_seq INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_game_viewer (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    game_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_hobbys (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    code INT,
    group_name VARCHAR(255),
    sort INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    allow_set_group INT,
    allow_set_match_info INT,
    allow_set_member INT,
    allow_set_pk INT,
    allow_set_squad INT,
    allow_set_status INT,
    allow_start_match INT,
    begin_time DATETIME,
    course_id VARCHAR(64),
    end_time DATETIME,
    live_type VARCHAR(255),
    live_type_name VARCHAR(255),
    month INT,
    must4_player INT,
    name VARCHAR(255),
    need_set_squad INT,
    rule INT,
    rule_name VARCHAR(255),
    score_flag INT,
    set_group_status VARCHAR(255),
    set_member_status VARCHAR(255),
    set_pk_status VARCHAR(255),
    set_squad_status VARCHAR(255),
    start_match_status VARCHAR(255),
    status INT,
    status_name VARCHAR(255),
    team_id VARCHAR(64),
    type INT,
    user_count INT,
    user_id VARCHAR(64),
    viewer_count INT,
    whois INT,
    year INT,
    allow_invite INT,
    allow_join_match INT,
    already_set_group_flag INT,
    already_set_pk_flag INT,
    already_set_squad_flag INT,
    del_flag INT,
    login_user_in_match INT,
    top_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_desc (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_group (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    course_id VARCHAR(64),
    game_id VARCHAR(64),
    match_id VARCHAR(64),
    name VARCHAR(255),
    seq INT,
    status INT,
    allow_cancel_group INT,
    allow_enable_group INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_group_user (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    group_id VARCHAR(64),
    match_id VARCHAR(64),
    match_user_id VARCHAR(64),
    seq INT,
    squad_seq INT,
    total8421_score INT,
    total_stroke INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    rule INT,
    tee VARCHAR(255),
    total_score INT,
    color VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_peoria_hole (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    hole_seq INT,
    match_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_pk (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    las_id VARCHAR(64),
    match_id VARCHAR(64),
    rule_id VARCHAR(64),
    temp_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_price (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    type_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_price_type (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    match_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_prize (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_round (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_rule (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_squad (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    color VARCHAR(255),
    match_id VARCHAR(64),
    name VARCHAR(255),
    seq INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_squad_user (
    id VARCHAR(64) NOT NULL,
    color VARCHAR(255),
    create_by VARCHAR(255),
    create_time DATETIME,
    match_id VARCHAR(64),
    match_user_id VARCHAR(64),
    seq INT,
    squad_id VARCHAR(64),
    squad_seq INT,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_step (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_team_queue (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    match_id VARCHAR(64),
    team_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_type (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    type INT,
    group_code INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_user (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    color VARCHAR(255),
    join_time DATETIME,
    join_type INT,
    match_id VARCHAR(64),
    sex INT,
    squad_seq INT,
    status INT,
    tee VARCHAR(255),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_user_price (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_user_queue (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    join_time DATETIME,
    join_type INT,
    match_id VARCHAR(64),
    name VARCHAR(255),
    request_time DATETIME,
    sex INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_match_viewer (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    match_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_moment (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    city VARCHAR(255),
    collect INT,
    description TEXT,
    district VARCHAR(255),
    favorite INT,
    follow_author_flag INT,
    province VARCHAR(255),
    send_time DATETIME,
    team_id VARCHAR(64),
    tourist_id VARCHAR(64),
    type INT,
    user_id VARCHAR(64),
    del_flag INT,
    good_flag INT,
    group_name VARCHAR(255),
    top_flag INT,
    type_name VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_movie_info (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    flag INT,
    status INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_movie_player (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    movie_id VARCHAR(64),
    player_id VARCHAR(64),
    sort INT,
    type INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_party (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    banner_image VARCHAR(255),
    channel VARCHAR(255),
    sex_flag INT,
    sort INT,
    status INT,
    top_flag INT,
    user_id VARCHAR(64),
    view_count INT,
    start_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_pk_las (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    double_kill_flag INT,
    point INT,
    score_best_flag INT,
    score_multi_flag INT,
    score_plus_flag INT,
    score_worst_flag INT,
    seq INT,
    del_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_pk_rule (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    del_flag INT,
    name VARCHAR(255),
    rule0_flag INT,
    rule0_lowest INT,
    rule1_bird INT,
    rule1_eagle INT,
    rule1_flag INT,
    rule1_hio INT,
    rule1_kick INT,
    rule1_par INT,
    rule1_win INT,
    rule2_albatross INT,
    rule2_bird INT,
    rule2_bird_both INT,
    rule2_eagle INT,
    rule2_flag INT,
    rule2_hio INT,
    rule2_limit INT,
    rule4_flag INT,
    rule5_albatross INT,
    rule5_bird INT,
    rule5_double_par INT,
    rule5_double_par_flag INT,
    rule5_double_par_minus1 INT,
    rule5_double_par_plus1 INT,
    rule5_double_par_plus2 INT,
    rule5_double_par_plus3 INT,
    rule5_double_par_plus4 INT,
    rule5_double_par_plus5 INT,
    rule5_eagle INT,
    rule5_flag INT,
    rule5_hio INT,
    rule5_par INT,
    rule5_plus1 INT,
    rule5_plus10 INT,
    rule5_plus2 INT,
    rule5_plus3 INT,
    rule5_plus4 INT,
    rule5_plus5 INT,
    rule5_plus6 INT,
    rule5_plus7 INT,
    rule5_plus8 INT,
    rule5_plus9 INT,
    score_type INT,
    seq INT,
    temp_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_pk_temp (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    category VARCHAR(255),
    category_name VARCHAR(255),
    category_seq INT,
    del_flag INT,
    description TEXT,
    donate_flag INT,
    group_a VARCHAR(255),
    group_b VARCHAR(255),
    group_method INT,
    las_flag INT,
    name VARCHAR(255),
    player_count INT,
    score_flag INT,
    score_type INT,
    seq INT,
    short_name VARCHAR(255),
    stroke_flag INT,
    type INT,
    vs_type VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_pk_temp_las (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    las_id VARCHAR(64),
    temp_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_pk_temp_rule (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    temp_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_player (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    been_count INT DEFAULT 0,
    been_flag INT,
    change_area_flag INT,
    change_area_start_flag INT,
    channel INT,
    city VARCHAR(255),
    city_name VARCHAR(255),
    city_start VARCHAR(255),
    city_start_name VARCHAR(255),
    collect_count INT DEFAULT 0,
    collect_flag INT,
    district VARCHAR(255),
    district_name VARCHAR(255),
    district_start VARCHAR(255),
    district_start_name VARCHAR(255),
    from_me DOUBLE,
    latitude DECIMAL(16,6),
    like_count INT DEFAULT 0,
    like_flag INT,
    line_flag INT,
    longitude DECIMAL(16,6),
    province VARCHAR(255),
    province_name VARCHAR(255),
    province_start VARCHAR(255),
    province_start_name VARCHAR(255),
    publish_flag INT,
    score DECIMAL(12,2),
    tags TEXT,
    title VARCHAR(255),
    twins VARCHAR(255),
    want_count INT DEFAULT 0,
    want_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_been (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    scenic_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_content (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    anchor_flag INT,
    anchor_title VARCHAR(255),
    media VARCHAR(255),
    prev_sort INT,
    scenic_id VARCHAR(64),
    sort INT,
    title VARCHAR(255),
    type INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_guide (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    anchor_flag INT,
    anchor_title VARCHAR(255),
    media VARCHAR(255),
    prev_sort INT,
    scenic_id VARCHAR(64),
    sort INT,
    title VARCHAR(255),
    type INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_location (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    city VARCHAR(255),
    city_name VARCHAR(255),
    district VARCHAR(255),
    district_name VARCHAR(255),
    from_me INT,
    latitude VARCHAR(255),
    longitude VARCHAR(255),
    province VARCHAR(255),
    province_name VARCHAR(255),
    scenic_id VARCHAR(64),
    sort INT,
    channel INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_score (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    scenic_id VARCHAR(64),
    scenic_type VARCHAR(255),
    score INT,
    sort INT,
    temp_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_scenic_want (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    scenic_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    build_time DATETIME,
    city_id VARCHAR(64),
    count_fans INT,
    count_favorite INT,
    count_member INT,
    count_moment INT,
    count_party INT,
    del_flag INT,
    district_id VARCHAR(64),
    dues INT,
    join_condition_age INT,
    join_condition_age_max VARCHAR(255),
    join_condition_age_min VARCHAR(255),
    join_condition_area_code VARCHAR(255),
    join_condition_bike VARCHAR(255),
    join_condition_bike_age INT,
    join_condition_other VARCHAR(255),
    join_condition_sex VARCHAR(255),
    join_flag INT,
    latitude VARCHAR(255),
    linkman VARCHAR(255),
    longitude VARCHAR(255),
    money DECIMAL(12,2),
    name VARCHAR(255),
    province_id VARCHAR(64),
    sort_no INT,
    top_flag INT,
    status INT,
    images TEXT,
    summary TEXT,
    allow_delete_flag INT,
    allow_upload_flag INT,
    join_condition_flag INT,
    login_user_in_team_flag INT,
    manager_flag INT,
    city_name VARCHAR(255),
    district_name VARCHAR(255),
    join_condition_area_name VARCHAR(255),
    link_mobile VARCHAR(255),
    province_name VARCHAR(255),
    distance DOUBLE,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_fans (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    team_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_group (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    user_count INT,
    status INT,
    del_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_group_user (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    group_id VARCHAR(64),
    team_id VARCHAR(64),
    team_user_id VARCHAR(64),
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_monthly_match_score (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    match_id VARCHAR(64),
    score INT,
    stroke INT,
    user_id VARCHAR(64),
    course_id VARCHAR(64),
    game_date DATETIME,
    month INT,
    team_id VARCHAR(64),
    year INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_post (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    team_id VARCHAR(64),
    type INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_user (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    avg_score INT,
    avg_stroke INT,
    birthday VARCHAR(255),
    birthday_farmer VARCHAR(255),
    birthday_flag INT,
    birthday_month_farmer INT,
    birthday_month_solar INT,
    birthday_solar DATETIME,
    del_flag INT,
    group_id VARCHAR(64),
    join_time DATETIME,
    match_count INT,
    post_id VARCHAR(64),
    remark_first_letter TEXT,
    remark_name TEXT,
    sex INT,
    size_coat VARCHAR(255),
    size_shoes INT,
    size_trousers VARCHAR(255),
    status INT,
    team_id VARCHAR(64),
    total_score INT,
    total_stroke INT,
    type INT,
    user_id VARCHAR(64),
    remark_pinyin TEXT,
    remark_pinyin_first TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_team_user_request (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    status INT,
    team_del_flag INT,
    team_id VARCHAR(64),
    user_del_flag INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_tourist (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    name VARCHAR(255),
    type INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_user_config (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    default_game_user_name VARCHAR(255),
    default_rule INT,
    default_tee VARCHAR(255),
    friend_by_account_flag INT,
    friend_by_mobile_flag INT,
    friend_by_qrcode_flag INT,
    friend_by_team_flag INT,
    friend_find_flag INT,
    friend_need_verify_flag INT,
    message_mobile_flag INT,
    message_weixin_flag INT,
    privacy_game_point INT,
    privacy_handicap VARCHAR(255),
    privacy_my_game VARCHAR(255),
    privacy_person_info VARCHAR(255),
    technical_score_flag INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

-- the settings a user without own settings plays with (LehuoUserConfigServiceImpl.queryByUserId)
INSERT INTO lehuo_user_config (id, default_tee, default_rule)
SELECT 'default_male', 'BLUE', 1 WHERE NOT EXISTS (SELECT 1 FROM lehuo_user_config WHERE id = 'default_male');
INSERT INTO lehuo_user_config (id, default_tee, default_rule)
SELECT 'default_female', 'RED', 1 WHERE NOT EXISTS (SELECT 1 FROM lehuo_user_config WHERE id = 'default_female');

CREATE TABLE IF NOT EXISTS lehuo_user_hobby (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    code INT,
    level INT,
    moment_count INT,
    sort INT,
    user_id VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS lehuo_user_level (
    id VARCHAR(64) NOT NULL,
    create_by VARCHAR(255),
    create_time DATETIME,
    update_by VARCHAR(255),
    update_time DATETIME,
    level INT,
    type INT,
    PRIMARY KEY (id)
);

-- MariaDB only: the caption word count (AnalysisWordCountJob) matches titles with MATCH ... AGAINST,
-- the caption list (CbaFileCaptionController) its keywords over title, tags and title_group.
CREATE FULLTEXT INDEX IF NOT EXISTS ft_cba_file_caption_title ON cba_file_caption (title);
CREATE FULLTEXT INDEX IF NOT EXISTS ft_cba_file_caption_title_tags_group ON cba_file_caption (title, tags, title_group);
