-- Stub tables for the platform modules replaced under stubs/ (org, biz, sys, msg), with a small sample.
-- Every statement reruns safely on a file database.

create table if not exists org_user (
    id        varchar(64)  not null primary key,
    username  varchar(64)  not null,
    full_name varchar(128),
    admin     boolean      default false not null
);

-- type: org, role or post
create table if not exists org_group (
    id   varchar(64)  not null primary key,
    code varchar(64)  not null,
    name varchar(128),
    type varchar(32)  not null
);

create table if not exists org_relation (
    id       varchar(64) not null primary key,
    group_id varchar(64) not null,
    user_id  varchar(64) not null
);

create table if not exists biz_object (
    code varchar(64)  not null primary key,
    name varchar(128)
);

create table if not exists biz_form (
    code    varchar(64)  not null primary key,
    name    varchar(128),
    bo_code varchar(64),
    html    clob
);

-- data: the business object's field values as JSON
create table if not exists biz_data (
    id      varchar(64) not null primary key,
    bo_code varchar(64) not null,
    data    clob
);

create table if not exists sys_connect_record (
    id        varchar(64) not null primary key,
    type      varchar(64),
    source_id varchar(64),
    target_id varchar(64),
    notice    varchar(500)
);

create table if not exists msg_record (
    id            varchar(64) not null primary key,
    subject       varchar(255),
    template_code varchar(64),
    receivers     clob,
    biz_id        varchar(64),
    inner_type    varchar(64),
    msg_types     varchar(255),
    create_time   timestamp
);

merge into org_user (id, username, full_name, admin) key (id) values
    ('1', 'admin', '管理员', true),
    ('2', 'zhangsan', '张三', false),
    ('3', 'lisi', '李四', false),
    ('4', 'wangwu', '王五', false);

merge into org_group (id, code, name, type) key (id) values
    ('g1', 'dev', '研发部', 'org'),
    ('g2', 'manager', '部门经理', 'role');

merge into org_relation (id, group_id, user_id) key (id) values
    ('r1', 'g1', '2'),
    ('r2', 'g1', '3'),
    ('r3', 'g2', '4');

merge into biz_object (code, name) key (code) values ('leave', '请假');

merge into biz_form (code, name, bo_code, html) key (code) values ('leaveForm', '请假单', 'leave', '<div>请假单</div>');
