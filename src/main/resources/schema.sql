-- quickdev's database, its user and the framework's tables. Run as MariaDB's root:
--   mariadb -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS quickdev DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'quickdev'@'localhost' IDENTIFIED BY 'quickdev';
CREATE USER IF NOT EXISTS 'quickdev'@'127.0.0.1' IDENTIFIED BY 'quickdev';
GRANT ALL ON quickdev.* TO 'quickdev'@'localhost';
GRANT ALL ON quickdev.* TO 'quickdev'@'127.0.0.1';
USE quickdev;

-- the stability UI data pool: one row a cache, key/value (tree_node_loader_bean_id NULL) or tree
CREATE TABLE IF NOT EXISTS FW_STABILITY_DATA_POOL (
    cache_name VARCHAR(100) PRIMARY KEY,
    table_name VARCHAR(500),
    key_field_name VARCHAR(200),
    value_field_name VARCHAR(200),
    extra_fields VARCHAR(500),
    where_clause VARCHAR(1000),
    related_table_name VARCHAR(500),
    tree_node_loader_bean_id VARCHAR(100),
    root_tree_node_id VARCHAR(100),
    root_tree_node_name VARCHAR(200),
    never_change CHAR(1) NOT NULL DEFAULT 'N',
    whether_stable CHAR(1) NOT NULL DEFAULT 'N',
    effective_flag CHAR(1) NOT NULL DEFAULT 'Y',
    change_stamp DATETIME
);

CREATE TABLE IF NOT EXISTS fw_sequence_info (
    sequence_name VARCHAR(100) PRIMARY KEY,
    curr_sequence INT NOT NULL,
    sequence_width INT NOT NULL
);

CREATE TABLE IF NOT EXISTS fw_sql_option (
    name VARCHAR(100) PRIMARY KEY,
    c_name VARCHAR(200),
    `sql` TEXT NOT NULL,
    paging_flag CHAR(1),
    per_page_row_num INT,
    searchable CHAR(1),
    template_js_var VARCHAR(200),
    search_option TEXT,
    grid_columns TEXT,
    optional_condition_expression VARCHAR(2000),
    optional_condition_type VARCHAR(1000),
    in_clause_sql_para VARCHAR(500),
    order_by VARCHAR(200),
    valid_flag CHAR(1) NOT NULL DEFAULT 'Y'
);

-- the console menu: modules have parent_menu_id '-1'; a module's items start with its two-character id
CREATE TABLE IF NOT EXISTS fw_menu_item (
    menu_id VARCHAR(50) PRIMARY KEY,
    parent_menu_id VARCHAR(50) NOT NULL,
    menu_title VARCHAR(200),
    start_url VARCHAR(500),
    icon VARCHAR(200),
    display_order INT,
    state CHAR(1) NOT NULL DEFAULT 'Y'
);
