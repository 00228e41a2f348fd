-- The registrar's group-to-class map (after registrar-schema.sql): COS126's group 501 is disabled.
insert into tdtrue.pu_class_group_map values
  ('20262', 'COS126_S2026', '_500_1', '41001', 'COS126', 'Y'),
  ('20262', 'COS126_S2026', '_501_1', '41002', 'COS126', 'N'),
  ('20262', 'HIS201_S2026', '_600_1', '42001', 'HIS201', 'Y');
