-- Users, courses and memberships for the host stand-in (after bb-schema.sql).
insert into users values
  (1, 'jdoe', 'B-JDOE', 'John', 'Q', 'Doe', null),
  (2, 'asmith', 'B-ASMITH', 'Alice', null, 'Smith', '960000001'),
  (3, 'bjones', 'B-BJONES', 'Bob', null, 'Jones', '960000002'),
  (4, 'cwhite', 'B-CWHITE', 'Carol', null, 'White', '960000003'),
  (5, 'dgreen', 'B-DGREEN', 'Dan', null, 'Green', ' '),
  (6, 'bjones2', 'B-BJONES2', 'Bob', null, 'Jones', '960000004');
insert into courses values
  (10, 'COS126_S2026', 'General Computer Science', 'Programming in Java'),
  (11, 'HIS201_S2026', 'European History', 'From 1500');
insert into course_memberships values
  (100, 10, 1, 'INSTRUCTOR'),
  (101, 10, 3, 'STUDENT'),
  (102, 10, 2, 'STUDENT'),
  (103, 10, 4, 'TEACHING_ASSISTANT'),
  (104, 10, 5, 'STUDENT'),
  (105, 11, 1, 'INSTRUCTOR'),
  (106, 11, 5, 'STUDENT'),
  (107, 11, 2, 'STUDENT'),
  (108, 10, 6, 'STUDENT');
insert into group_memberships values (102, 500), (101, 501), (106, 600);
