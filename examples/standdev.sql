-- Three standard-dev config rows not yet upgraded (no create time); two share an entity type.
DELETE FROM T_LIC_STANDDEVCONFIG;
INSERT INTO T_LIC_STANDDEVCONFIG (FID, FBIZAPPID, FENTITYTYPEID, fstatus) VALUES (1, 'app1', 'bd_material', 'false');
INSERT INTO T_LIC_STANDDEVCONFIG (FID, FBIZAPPID, FENTITYTYPEID, fstatus) VALUES (2, 'app1', 'bd_material', 'false');
INSERT INTO T_LIC_STANDDEVCONFIG (FID, FBIZAPPID, FENTITYTYPEID, fstatus) VALUES (3, 'app2', 'bd_customer', 'false');
