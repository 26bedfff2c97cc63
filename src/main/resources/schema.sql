-- Tables of the BPM module (H2). Columns are the underscore form of the entity fields.

create table if not exists bpm_definition (
    id              varchar(64) primary key,
    name            varchar(255),
    key             varchar(128),
    desc            varchar(1000),
    type_code       varchar(64),
    status          varchar(32),
    act_def_id      varchar(128),
    act_model_id    varchar(64),
    act_deploy_id   varchar(64),
    version         int,
    is_main         int,
    hidden          int,
    icon_style      varchar(255),
    sn              int,
    support_mobile  int,
    process_editor  varchar(32),
    rev             int,
    create_time     timestamp,
    create_by       varchar(64),
    creator         varchar(128),
    update_time     timestamp,
    update_by       varchar(64),
    updater         varchar(128)
);

create table if not exists bpm_instance (
    id                   varchar(64) primary key,
    title                varchar(1000),
    def_id               varchar(64),
    def_key              varchar(128),
    def_name             varchar(255),
    act_def_id           varchar(128),
    act_inst_id          varchar(64),
    type_code            varchar(64),
    status               varchar(32),
    biz_id               varchar(64),
    parent_id            varchar(64),
    super_task_def_key   varchar(128),
    support_mobile       int,
    suspension_state     int default 0,
    due_time             timestamp,
    end_time             timestamp,
    duration_ms          bigint,
    create_by            varchar(64),
    creator              varchar(128),
    create_org_id        varchar(64),
    create_time          timestamp,
    update_by            varchar(64),
    updater              varchar(128),
    update_time          timestamp
);

create table if not exists bpm_task (
    id                 varchar(64) primary key,
    name               varchar(255),
    title              varchar(1000),
    inst_id            varchar(64),
    act_task_id        varchar(64),
    act_execution_id   varchar(64),
    node_key           varchar(128),
    def_id             varchar(64),
    assignee_names     varchar(2000),
    status             varchar(32),
    priority           int,
    due_time           timestamp,
    task_type          varchar(32),
    parent_id          varchar(64),
    back_node          varchar(128),
    type_code          varchar(64),
    support_mobile     int,
    suspension_state   int default 0,
    create_time        timestamp,
    create_by          varchar(64),
    create_org_id      varchar(64),
    update_time        timestamp,
    update_by          varchar(64),
    updater            varchar(128)
);

create table if not exists bpm_task_opinion (
    id                 varchar(64) primary key,
    inst_id            varchar(64),
    task_id            varchar(64),
    task_def_key       varchar(128),
    task_name          varchar(255),
    title              varchar(1000),
    assign_info        varchar(4000),
    approver           varchar(64),
    approver_name      varchar(128),
    approve_time       timestamp,
    duration_ms        bigint,
    status             varchar(32),
    opinion            varchar(4000),
    files              varchar(4000),
    trace              varchar(255),
    act_execution_id   varchar(64),
    task_type          varchar(32),
    create_by          varchar(64),
    create_time        timestamp
);

create table if not exists bpm_task_stack (
    id             varchar(64) primary key,
    task_id        varchar(64),
    inst_id        varchar(64),
    parent_id      varchar(64),
    task_def_key   varchar(128),
    task_name      varchar(255),
    node_type      varchar(32),
    action_name    varchar(64),
    trace          varchar(255),
    start_time     timestamp,
    end_time       timestamp
);

create table if not exists bpm_task_identitylink (
    id                varchar(64) primary key,
    task_id           varchar(64),
    inst_id           varchar(64),
    type              varchar(32),
    identity_name     varchar(255),
    identity          varchar(64),
    permission_code   varchar(128),
    status            varchar(32)
);

create table if not exists bpm_biz_relation (
    id                varchar(64) primary key,
    biz_id            varchar(64),
    biz_object_code   varchar(128),
    inst_id           varchar(64),
    def_id            varchar(64)
);

create table if not exists bpm_bytearray (
    id         varchar(64) primary key,
    bytes      clob,
    category   varchar(64)
);
