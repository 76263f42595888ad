-- One licence with two assignable groups (501: 2 seats, 502: 5 seats) and a feature group (503),
-- four users, their assignments and the signing scheme. Group 501 holds three synced users, one
-- more than it has seats; user 104 waits in 502 with status '3' and holds the feature group.
INSERT INTO t_lic_license (fid, ftid, fname, ftype, fprodinstcode, fproductid, fproductversion, factivedate, fexpdate, fsoftwarename, fscenetype) VALUES (1, 'T1', 'licence', '1', 'PRODINST-1', 'P1', '7.0', '2020-01-01 00:00:00', '2099-12-31 23:59:59', 'soft', 'PRD');
INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) VALUES (1, 11, 501, 2, 0, 2, '2020-01-01 00:00:00', '2099-12-31 23:59:59');
INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) VALUES (1, 12, 502, 5, 0, 5, '2020-01-01 00:00:00', '2099-12-31 23:59:59');
INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) VALUES (1, 13, 503, 1, 0, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59');
INSERT INTO t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid) VALUES (111, 11, 'app1', 601);
INSERT INTO t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid) VALUES (121, 12, 'app2', 602);
INSERT INTO t_lic_module (fid, fnumber, fgroupid) VALUES (601, 'MODA', 0);
INSERT INTO t_lic_module (fid, fnumber, fgroupid) VALUES (602, 'MODB', 0);
INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (501, 'G_A', 'Group A', '1');
INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (502, 'G_B', 'Group B', '1');
INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (503, 'G_F', 'Feature', '2');
INSERT INTO t_sec_user (fid, fnumber, fname, fphone, femail, fenable) VALUES (101, 'u101', 'User 101', '13800000101', 'u101@example.com', '1');
INSERT INTO t_sec_user (fid, fnumber, fname, fphone, femail, fenable) VALUES (102, 'u102', 'User 102', '13800000102', 'u102@example.com', '1');
INSERT INTO t_sec_user (fid, fnumber, fname, fphone, femail, fenable) VALUES (103, 'u103', 'User 103', '13800000103', 'u103@example.com', '1');
INSERT INTO t_sec_user (fid, fnumber, fname, fphone, femail, fenable) VALUES (104, 'u104', 'User 104', '13800000104', 'u104@example.com', '1');
INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (101, 'user101', '0');
INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (102, 'user102', '0');
INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (103, 'user103', '0');
INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (104, 'user104', '0');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (1, 101, 501, 100000, '1', '1');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (2, 102, 501, 100000, '1', '1');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (3, 103, 501, 100000, '1', '1');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (4, 101, 502, 100000, '1', '1');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (5, 104, 502, 100000, '3', '1');
INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus) VALUES (6, 104, 503, 100000, '1', '1');
INSERT INTO t_perm_encryptionscheme (fid, fnumber) VALUES (1, 'LICENCE-SIGNATURE');
