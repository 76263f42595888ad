-- One licence with two groups, each with one module; begin dates at 00:00:00 and end dates at
-- 23:59:59, as a restore writes them.
INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (101, 'G_A', 'Group A', '1'), (102, 'G_B', 'Group B', '1');
INSERT INTO t_lic_module (fid, fnumber, fgroupid) VALUES (501, 'MA', 0), (502, 'MB', 0);
INSERT INTO t_lic_license (fid, ftid, fname, ftype, fprodinstcode, fproductid, fproductno, fsoftwarecode, findustry,
    fproductversion, factivedate, fexpdate, fsoftwarename, fprodid, fscenetype)
    VALUES (9001, 'T1', 'Lic', '1', 'PI-1', 'PROD', 'PNO', 'SC', 'IND', '7.0', '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'SW', 'P1', 'PRD');
INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) VALUES
    (9001, 9101, 101, 5, 1, 4, '2024-01-01 00:00:00', '2030-12-31 23:59:59'),
    (9001, 9102, 102, 2, 0, 2, '2024-02-01 00:00:00', '2029-06-30 23:59:59');
INSERT INTO t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid, fmodulebegindate, fmoduleenddate) VALUES
    (9201, 9101, 'APP1', 501, '2024-03-01 00:00:00', '2028-12-31 23:59:59'),
    (9202, 9102, 'APP2', 502, '2024-02-01 00:00:00', '2029-06-30 23:59:59');
