-- The host's (Blackboard Learn) records that the stand-in loaders read (setting bb.db.url).
create table users (user_pk int primary key, user_name varchar(100) not null unique, batch_uid varchar(100),
  given_name varchar(100), middle_name varchar(100), family_name varchar(100), student_id varchar(50));
create table courses (course_pk int primary key, batch_uid varchar(100) not null unique, title varchar(300),
  description varchar(2000));
-- role: STUDENT, INSTRUCTOR or TEACHING_ASSISTANT
create table course_memberships (membership_pk int primary key, course_pk int not null references courses,
  user_pk int not null references users, role varchar(50) not null, unique (course_pk, user_pk));
create table group_memberships (membership_pk int not null references course_memberships, group_pk int not null,
  primary key (membership_pk, group_pk));
