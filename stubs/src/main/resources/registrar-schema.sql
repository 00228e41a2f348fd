-- The registrar's group-to-class map that puCourseGM reads (Oracle stand-in: H2 in Oracle mode).
-- BB_GROUP_ID holds a group's Id in its external form, _<group_pk>_1.
create schema if not exists tdtrue;
create table tdtrue.pu_class_group_map (reg_term varchar(10) not null, external_course_key varchar(100) not null,
  bb_group_id varchar(50) not null, ps_class_number varchar(20), ps_course_number varchar(20), enabled_flag char(1));
