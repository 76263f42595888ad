-- Schema of the licence module and of the host tables it reads (H2, default mode).
-- The runner applies it statement by statement, split at the semicolon that ends a line.

-- Licence header, detail and group apps (normal and trial)
CREATE TABLE IF NOT EXISTS t_lic_license (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftid VARCHAR(100),
    fname VARCHAR(255),
    ftype CHAR(1),
    fprodinstcode VARCHAR(255),
    fproductid VARCHAR(255),
    fproductno VARCHAR(255),
    fsoftwarecode VARCHAR(255),
    findustry VARCHAR(255),
    fproductversion VARCHAR(50),
    factivedate TIMESTAMP,
    fexpdate TIMESTAMP,
    fsoftwarename VARCHAR(255),
    fprodid VARCHAR(100),
    fscenetype VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_lic_license_trial (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftid VARCHAR(100),
    fname VARCHAR(255),
    ftype CHAR(1),
    fprodinstcode VARCHAR(255),
    fproductid VARCHAR(255),
    fproductno VARCHAR(255),
    fsoftwarecode VARCHAR(255),
    findustry VARCHAR(255),
    fproductversion VARCHAR(50),
    factivedate TIMESTAMP,
    fexpdate TIMESTAMP,
    fsoftwarename VARCHAR(255),
    fprodid VARCHAR(100),
    fscenetype VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_lic_licensedetail (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    ftotalcount INT,
    fassignedcount INT,
    fremaincount INT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_lic_licdetail_trial (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    ftotalcount INT,
    fassignedcount INT,
    fremaincount INT,
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_lic_licensegroupapps (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fbizappid VARCHAR(100),
    fmoduleid BIGINT,
    fmodulebegindate TIMESTAMP,
    fmoduleenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_lic_licgroupapps_trial (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fbizappid VARCHAR(100),
    fmoduleid BIGINT,
    fmodulebegindate TIMESTAMP,
    fmoduleenddate TIMESTAMP
);

-- User to licence group assignment (normal, trial, backup)
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    fgroupid BIGINT,
    forgid BIGINT,
    fsyncstatus CHAR(1),
    fstatus CHAR(1),
    fsynclogid BIGINT,
    fassigntime TIMESTAMP,
    flicensesource INT
);

CREATE TABLE IF NOT EXISTS t_lic_userlicgroup_trial (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    fgroupid BIGINT,
    forgid BIGINT,
    fsyncstatus CHAR(1),
    fstatus CHAR(1),
    fsynclogid BIGINT,
    fassigntime TIMESTAMP,
    flicensesource INT
);

CREATE TABLE IF NOT EXISTS t_lic_userlicensegroupbak (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    fgroupid BIGINT,
    fsyncstatus CHAR(1),
    fstatus CHAR(1),
    forgid BIGINT
);

-- Groups, modules and the control list
CREATE TABLE IF NOT EXISTS t_lic_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    ftype CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_module (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fgroupid BIGINT
);

CREATE TABLE IF NOT EXISTS t_lic_module_l (
    fpkid VARCHAR(100) NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_lic_licensegroupctrl (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    fbizappid VARCHAR(100),
    fbizobjectid VARCHAR(100),
    fmoduleid BIGINT
);

-- Snapshot, bitmaps, user index
CREATE TABLE IF NOT EXISTS T_LIC_Snapshot (
    FID BIGINT NOT NULL PRIMARY KEY,
    FDATA CLOB,
    FCREATETIME TIMESTAMP,
    FISTRIAL CHAR(1),
    FSNAPSHOTTYPE CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_userbitmapindex (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbitmapindex INT,
    fphone VARCHAR(100),
    femail VARCHAR(255),
    fusername VARCHAR(255),
    fciphertext VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS T_LIC_GroupBitMap (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    fbitmap VARBINARY(1000000000),
    fsign VARCHAR(4000),
    fcreatetime TIMESTAMP
);

-- Legal person assignment, standard development config
CREATE TABLE IF NOT EXISTS t_lic_legalassign (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fgroupid BIGINT,
    fassignednum INT,
    fusednum INT
);

CREATE TABLE IF NOT EXISTS T_LIC_STANDDEVCONFIG (
    FID BIGINT NOT NULL PRIMARY KEY,
    FBIZAPPID VARCHAR(100),
    FENTITYTYPEID VARCHAR(100),
    fstatus VARCHAR(10),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fcomment VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS T_LIC_STANDDEVCONFIG_BACK (
    FID BIGINT NOT NULL PRIMARY KEY,
    FBIZAPPID VARCHAR(100),
    FENTITYTYPEID VARCHAR(100)
);

-- Gray features
CREATE TABLE IF NOT EXISTS t_lic_grayfeaturescheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fdetailurl VARCHAR(4000),
    fintroduction VARCHAR(20000),
    fminversion VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatschecld (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fcloudid VARCHAR(100),
    fcloudnum VARCHAR(100),
    fproduct INT,
    fisblack CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheapp (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(100),
    fappnum VARCHAR(100),
    fproduct INT,
    fisblack CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheobj (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(100),
    fappnum VARCHAR(100),
    fentityid VARCHAR(100),
    fentitynum VARCHAR(100),
    fproduct INT,
    fisblack CHAR(1),
    fonsale CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_grayfeature (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemeid BIGINT,
    fstatus VARCHAR(10),
    fbegindate TIMESTAMP,
    fenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS T_LIC_GRAYLICGROUPCTRL (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizobjectid VARCHAR(100),
    fschemeid BIGINT
);

-- Module logs and ISV products
CREATE TABLE IF NOT EXISTS t_lic_synclog (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperation VARCHAR(255),
    fdescription CLOB,
    fsuccess CHAR(1),
    foperator BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_lic_synclogdetail (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flogtype VARCHAR(10),
    foperation VARCHAR(255),
    fdescription CLOB,
    freason CLOB,
    fsuccess CHAR(1),
    fuser VARCHAR(255),
    fphone VARCHAR(100),
    femail VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_lic_assignlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    foptime TIMESTAMP,
    foperatorid BIGINT,
    fuserid BIGINT,
    fopdescription CLOB,
    flicensesource INT,
    foptype INT,
    fgroupid BIGINT,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_lic_isvprod (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fprodnumber VARCHAR(255),
    fprodname VARCHAR(255),
    fisvnumber VARCHAR(255),
    fisvname VARCHAR(255),
    fversion VARCHAR(50),
    fproducttag VARCHAR(255),
    fmaxadaptedver VARCHAR(50)
);

-- Host tables
CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fphone VARCHAR(100),
    femail VARCHAR(255),
    fenable CHAR(1),
    fusertype VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_sec_user_u (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusername VARCHAR(255),
    fisforbidden CHAR(1),
    fisregisted CHAR(1),
    fisactived CHAR(1),
    fuid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fisv VARCHAR(100),
    fmasterid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_meta_formdesign (
    fnumber VARCHAR(100) NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_log_operation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fopname VARCHAR(255),
    fopdescription CLOB,
    fbizappid VARCHAR(100),
    fbizobjid VARCHAR(100),
    fuserid BIGINT,
    forgid BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_sch_plan (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskclass VARCHAR(255),
    fruntime TIMESTAMP,
    fparams CLOB
);
