-- Schema of the sample site (database imagemedical).

-- user accounts (ACCESSTBL); PASSWD is the hex SHA-256 of the password
CREATE TABLE IF NOT EXISTS Access (
  ID varchar(64) NOT NULL PRIMARY KEY,
  USERNAME varchar(128) NOT NULL DEFAULT '',
  PASSWD varchar(64) NOT NULL DEFAULT '',
  AGROUP varchar(64) NOT NULL DEFAULT '',
  RIGHTS varchar(128) BINARY NOT NULL DEFAULT '',
  EMAIL varchar(128) NOT NULL DEFAULT ''
);

-- user groups (GROUPSTBL)
CREATE TABLE IF NOT EXISTS Groups (
  ID varchar(64) NOT NULL PRIMARY KEY,
  RIGHTS varchar(128) BINARY NOT NULL DEFAULT ''
);

-- logins: one row per signed-on browser session
CREATE TABLE IF NOT EXISTS Session (
  SID varchar(64) NOT NULL PRIMARY KEY,
  USERID varchar(64) NOT NULL,
  SIGNON datetime NOT NULL,
  LASTACCESS datetime NOT NULL
);

-- the administrator of the sample site: user admin, password admin, with the rights that the
-- refused licences leave (IMTypeur.applyForcedRights: no report, transcribe or scheduler rights)
INSERT IGNORE INTO Groups (ID, RIGHTS) VALUES ('Admin', 'AL');
INSERT IGNORE INTO Access (ID, USERNAME, PASSWD, AGROUP, RIGHTS) VALUES
  ('admin', 'Administrator', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'Admin',
   'ASBQDEFOGPHWUCI');
-- a database made before holds the earlier seed, which granted those rights
UPDATE Access SET RIGHTS = 'ASBQDEFOGPHWUCI' WHERE ID = 'admin' AND RIGHTS = 'ASBQDEFORGTPHWIUCLopdsbcxleviry';

-- The field dictionary. Every field id (COLID) has one Dcfields row: its DB column(s) (DBNAME;
-- "a,b" for a composite value shown as "a_b"), its VR (Dctypes), a maximal length (0 = the VR's),
-- its UI name (column header), DICOM tag "gggg,eeee" and FLAGS (1 = internal, not offered in the
-- layout editor; 2 = multi-valued, values separated by '\'). A calculated field has an SQL
-- expression over DB names (SQLEXPR), a layout expression (EXPRESSION) and the COLIDs it reads
-- (DEPENDS, comma-separated). The type class of a field is mellevex.types.*.IMType<COLID> when
-- there is one (IMTypeSTAT), else IMType<VR> (IMTypeDA, IMTypePN, IMTypeur...).
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID varchar(4) NOT NULL PRIMARY KEY,
  DBNAME varchar(128) NOT NULL DEFAULT '',
  VR varchar(8) NOT NULL DEFAULT 'LO',
  MAXLEN int NOT NULL DEFAULT 0,
  UINAME varchar(64) NOT NULL DEFAULT '',
  DICOMTAG varchar(16) NOT NULL DEFAULT '',
  FLAGS int NOT NULL DEFAULT 0,
  SQLEXPR text,
  EXPRESSION text,
  DEPENDS varchar(255)
);

-- the tables holding a field; IDFIELD=1 marks the table's ID field
CREATE TABLE IF NOT EXISTS Dctables (
  COLID varchar(4) NOT NULL,
  TABLENAME varchar(64) NOT NULL,
  IDFIELD int NOT NULL DEFAULT 0,
  PRIMARY KEY (COLID, TABLENAME)
);

-- the DB type and length of a VR; a composite VR (DA_TM) has none
CREATE TABLE IF NOT EXISTS Dctypes (
  VR varchar(8) NOT NULL PRIMARY KEY,
  LEN int NOT NULL DEFAULT 0,
  DBTYPE varchar(32) NOT NULL DEFAULT 'VARCHAR'
);

-- studies (STUDYTBL); SRCSTUDY is the study whose objects a shortcut study shows
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID varchar(64) NOT NULL PRIMARY KEY,
  SRCSTUDY varchar(64) NOT NULL DEFAULT '',
  PSTYIUID varchar(64) NOT NULL DEFAULT '',
  PNAME varchar(255) NOT NULL DEFAULT '',
  PID varchar(64) NOT NULL DEFAULT '',
  PSEX varchar(16) NOT NULL DEFAULT '',
  PBDATE varchar(8) NOT NULL DEFAULT '',
  ACCNO varchar(16) NOT NULL DEFAULT '',
  REFPHNAME varchar(255) NOT NULL DEFAULT '',
  NAMEOFPHREAD varchar(255) NOT NULL DEFAULT '',
  THERAD varchar(255) NOT NULL DEFAULT '',
  STYDESCR varchar(64) NOT NULL DEFAULT '',
  INSTNAME varchar(64) NOT NULL DEFAULT '',
  MODALITY varchar(64) NOT NULL DEFAULT '',
  THEDATE varchar(8) NOT NULL DEFAULT '',
  THETIME varchar(6) NOT NULL DEFAULT '',
  MAINST int NOT NULL DEFAULT 0,
  PRIORITY int NOT NULL DEFAULT 0,
  CHANGED varchar(5),
  NORMALST varchar(16) NOT NULL DEFAULT '',
  REPORTST int NOT NULL DEFAULT 0,
  SBIRADS varchar(16) NOT NULL DEFAULT '',
  NUMOFOBJ int NOT NULL DEFAULT 0,
  NUMOFIMG int NOT NULL DEFAULT 0,
  NUMOFSER int NOT NULL DEFAULT 0,
  SUMSIZE bigint NOT NULL DEFAULT 0,
  MINSOPIUID varchar(64) NOT NULL DEFAULT '',
  RCVDATE varchar(8) NOT NULL DEFAULT '',
  RCVTIME varchar(6) NOT NULL DEFAULT '',
  RETRIEVED varchar(3) NOT NULL DEFAULT 'no',
  FOLDER varchar(1024) NOT NULL DEFAULT '',
  KEY (SRCSTUDY)
);

-- the DICOM objects of the studies (OBJECTTBL)
CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID varchar(64) NOT NULL,
  SOPIUID varchar(64) NOT NULL,
  SERIUID varchar(64) NOT NULL DEFAULT '',
  SOPCLUID varchar(64) NOT NULL DEFAULT '',
  FNAME varchar(255) NOT NULL DEFAULT '',
  OMODALITY varchar(16) NOT NULL DEFAULT '',
  SERNUMBER int NOT NULL DEFAULT 0,
  IMNUMBER int NOT NULL DEFAULT 0,
  IROWS int NOT NULL DEFAULT 0,
  ICOLUMNS int NOT NULL DEFAULT 0,
  NOOFFRAMES int NOT NULL DEFAULT 1,
  SIZE bigint NOT NULL DEFAULT 0,
  IMGDATE varchar(8) NOT NULL DEFAULT '',
  IMGTIME varchar(6) NOT NULL DEFAULT '',
  PRIMARY KEY (STYIUID, SOPIUID)
);

-- one row per report item (REPORTTBL): the report, its results and interpretations
CREATE TABLE IF NOT EXISTS Dcreport (
  SOPIUID varchar(64) NOT NULL PRIMARY KEY,
  STYIUID varchar(64) NOT NULL DEFAULT '',
  RESIUID varchar(64) NOT NULL DEFAULT '',
  PBRIUID varchar(64) NOT NULL DEFAULT '',
  ITYPE varchar(16) NOT NULL DEFAULT '',
  INTID int NOT NULL DEFAULT 0,
  IAUTHOR varchar(255) NOT NULL DEFAULT '',
  ISTATUS varchar(16) NOT NULL DEFAULT '',
  INORMALST varchar(16) NOT NULL DEFAULT '',
  RBIRADS varchar(16) NOT NULL DEFAULT '',
  KEY (STYIUID)
);

-- the studies loaded on each workstation (CACHETBL)
CREATE TABLE IF NOT EXISTS CacheState (
  WSID varchar(64) NOT NULL,
  STYIUID varchar(64) NOT NULL,
  LOADED int NOT NULL DEFAULT 0,
  PRIMARY KEY (WSID, STYIUID)
);

-- lower-case VRs are this program's own: st status, ni normality, ur user rights, ui user id
INSERT IGNORE INTO Dctypes (VR, LEN, DBTYPE) VALUES
  ('AE', 16, 'VARCHAR'), ('CS', 16, 'VARCHAR'), ('DA', 8, 'VARCHAR'), ('DT', 26, 'VARCHAR'),
  ('IS', 12, 'INT'), ('LO', 64, 'VARCHAR'), ('PN', 255, 'VARCHAR'), ('SH', 16, 'VARCHAR'),
  ('TM', 6, 'VARCHAR'), ('UI', 64, 'VARCHAR'), ('UL', 20, 'BIGINT'), ('US', 5, 'INT'),
  ('st', 11, 'INT'), ('ni', 16, 'VARCHAR'), ('ur', 128, 'VARCHAR'), ('ui', 64, 'VARCHAR');

INSERT IGNORE INTO Dcfields (COLID, DBNAME, VR, MAXLEN, UINAME, DICOMTAG, FLAGS) VALUES
  -- studies
  ('SYUI', 'STYIUID', 'UI', 0, 'Study UID', '0020,000D', 0),
  ('SSUI', 'SRCSTUDY', 'UI', 0, 'Source Study UID', '', 1),
  ('PANM', 'PNAME', 'PN', 0, 'Patient Name', '0010,0010', 0),
  ('PAID', 'PID', 'LO', 0, 'Patient ID', '0010,0020', 0),
  ('PSEX', 'PSEX', 'CS', 0, 'Sex', '0010,0040', 0),
  ('PBDT', 'PBDATE', 'DA', 0, 'Birth Date', '0010,0030', 0),
  ('ACCN', 'ACCNO', 'SH', 0, 'Accession No.', '0008,0050', 0),
  ('PHRF', 'REFPHNAME', 'PN', 0, 'Referring Physician', '0008,0090', 0),
  ('RDPH', 'NAMEOFPHREAD', 'PN', 0, 'Reading Physician', '0008,1060', 0),
  ('PHRD', 'THERAD', 'PN', 0, 'Radiologist', '', 0),
  ('DSCR', 'STYDESCR', 'LO', 0, 'Study Description', '0008,1030', 0),
  ('INST', 'INSTNAME', 'LO', 0, 'Institution', '0008,0080', 0),
  ('MODY', 'MODALITY', 'CS', 64, 'Modality', '0008,0061', 2),
  ('DATE', 'THEDATE,THETIME', 'DA_TM', 0, 'Date', '', 0),
  ('THDA', 'THEDATE', 'DA', 0, 'Study Date', '0008,0020', 0),
  ('THTM', 'THETIME', 'TM', 0, 'Study Time', '0008,0030', 0),
  ('STAT', 'MAINST', 'st', 0, 'Status', '', 0),
  ('PRST', 'PRIORITY', 'IS', 0, 'Priority', '', 0),
  ('CHGD', 'CHANGED', 'CS', 5, 'Changed', '', 0),
  ('NIMG', 'NUMOFIMG', 'IS', 0, '#Images', '', 0),
  ('NIST', 'NORMALST', 'ni', 0, 'Normality', '', 0),
  ('BRDS', 'SBIRADS', 'CS', 0, 'BI-RADS', '', 0),
  ('LOAD', 'LOADED', 'IS', 0, 'Loaded', '', 0),
  ('RPDT', 'IMGDATE,IMGTIME', 'DA_TM', 0, 'Report Date', '', 0),
  ('RSRC', 'RSRC', 'CS', 0, 'Source', '', 0),
  -- objects
  ('SOUI', 'SOPIUID', 'UI', 0, 'SOP Instance UID', '0008,0018', 0),
  ('SEUI', 'SERIUID', 'UI', 0, 'Series UID', '0020,000E', 0),
  ('SCUI', 'SOPCLUID', 'UI', 0, 'SOP Class UID', '0008,0016', 0),
  ('OMOD', 'OMODALITY', 'CS', 0, 'Object Modality', '0008,0060', 0),
  ('SENR', 'SERNUMBER', 'IS', 0, 'Series No.', '0020,0011', 0),
  ('IMNR', 'IMNUMBER', 'IS', 0, 'Image No.', '0020,0013', 0),
  ('IROW', 'IROWS', 'US', 0, 'Rows', '0028,0010', 0),
  ('ICOL', 'ICOLUMNS', 'US', 0, 'Columns', '0028,0011', 0),
  ('NFRM', 'NOOFFRAMES', 'IS', 0, '#Frames', '0028,0008', 0),
  ('FSIZ', 'SIZE', 'UL', 0, 'File Size', '', 0),
  ('IMDA', 'IMGDATE', 'DA', 0, 'Content Date', '0008,0023', 0),
  ('IMTM', 'IMGTIME', 'TM', 0, 'Content Time', '0008,0033', 0),
  -- report items
  ('RSUI', 'SOPIUID', 'UI', 0, 'Report Item UID', '', 0),
  ('RRUI', 'RESIUID', 'UI', 0, 'Results UID', '', 1),
  ('RPUI', 'PBRIUID', 'UI', 0, 'Report Object UID', '', 1),
  ('RITY', 'ITYPE', 'CS', 0, 'Item Type', '', 0),
  ('RIID', 'INTID', 'IS', 0, 'Interpretation No.', '', 0),
  ('RAUT', 'IAUTHOR', 'PN', 0, 'Author', '', 0),
  ('RIST', 'ISTATUS', 'CS', 0, 'Interpretation Status', '', 0),
  ('RNST', 'INORMALST', 'ni', 0, 'Interpretation Normality', '', 0),
  ('RBRD', 'RBIRADS', 'CS', 0, 'Interpretation BI-RADS', '', 0),
  -- users and their lists
  ('URGT', 'RIGHTS', 'ur', 0, 'Rights', '', 0),
  ('LUSR', '', 'ui', 0, 'User ID', '', 0),
  ('LLST', '', 'LO', 0, 'List Name', '', 0),
  ('LITM', '', 'IS', 0, '#Items', '', 0),
  -- scheduler: orders, procedures, the procedures of a device (columns S<COLID without 0>)
  ('0ZID', 'SZID', 'LO', 0, 'Order ID', '', 0),
  ('0ZPI', 'SZPI', 'LO', 0, 'Patient ID', '', 0),
  ('0ZRI', 'SZRI', 'LO', 0, 'Referrer ID', '', 0),
  ('0ZAN', 'SZAN', 'SH', 0, 'Accession No.', '', 0),
  ('0ZST', 'SZST', 'IS', 0, 'Order Status', '', 0),
  ('0ZCS', 'SZCS', 'IS', 0, '0ZCS', '', 0),
  ('0ZPY', 'SZPY', 'IS', 0, 'Priority', '', 0),
  ('0ZSS', 'SZSS', 'DT', 0, 'Scheduled Start', '', 0),
  ('0ZSE', 'SZSE', 'DT', 0, 'Scheduled End', '', 0),
  ('0ZAM', 'SZAM', 'IS', 0, '0ZAM', '', 0),
  ('0ZBA', 'SZBA', 'IS', 0, '0ZBA', '', 0),
  ('0ZBL', 'SZBL', 'CS', 0, '0ZBL', '', 0),
  ('0ZPR', 'SZPR', 'CS', 0, '0ZPR', '', 0),
  ('0ZA1', 'SZA1', 'CS', 0, '0ZA1', '', 0),
  ('0ZLM', 'SZLM', 'CS', 0, '0ZLM', '', 0),
  ('0ZKP', 'SZKP', 'CS', 0, '0ZKP', '', 0),
  ('0ZPA', 'SZPA', 'CS', 0, '0ZPA', '', 0),
  ('0ZME', 'SZME', 'CS', 0, '0ZME', '', 0),
  ('0ZWM', 'SZWM', 'CS', 0, '0ZWM', '', 0),
  ('0ZHC', 'SZHC', 'CS', 0, '0ZHC', '', 0),
  ('0ZHB', 'SZHB', 'CS', 0, '0ZHB', '', 0),
  ('0ZPS', 'SZPS', 'CS', 0, '0ZPS', '', 0),
  ('0ZAH', 'SZAH', 'CS', 0, '0ZAH', '', 0),
  ('0ZDI', 'SZDI', 'CS', 0, '0ZDI', '', 0),
  ('0ZMM', 'SZMM', 'CS', 0, '0ZMM', '', 0),
  ('0ZPV', 'SZPV', 'CS', 0, '0ZPV', '', 0),
  ('0ZGL', 'SZGL', 'CS', 0, '0ZGL', '', 0),
  ('0ZBW', 'SZBW', 'CS', 0, '0ZBW', '', 0),
  ('0ZLA', 'SZLA', 'CS', 0, '0ZLA', '', 0),
  ('0ZRF', 'SZRF', 'CS', 0, '0ZRF', '', 0),
  ('0ZMN', 'SZMN', 'CS', 0, '0ZMN', '', 0),
  ('0ZCL', 'SZCL', 'CS', 0, '0ZCL', '', 0),
  ('0ZIP', 'SZIP', 'CS', 0, '0ZIP', '', 0),
  ('0ZTB', 'SZTB', 'CS', 0, '0ZTB', '', 0),
  ('0ZGB', 'SZGB', 'CS', 0, '0ZGB', '', 0),
  ('0ZII', 'SZII', 'CS', 0, '0ZII', '', 0),
  ('0HBL', 'SHBL', 'CS', 0, '0HBL', '', 0),
  ('0HLA', 'SHLA', 'CS', 0, 'Laterality', '', 0),
  ('0HCO', 'SHCO', 'IS', 0, 'Contrast', '', 0),
  ('0HTY', 'SHTY', 'CS', 0, 'Procedure Type', '', 0),
  ('0EID', 'SEID', 'LO', 0, 'Device Procedure ID', '', 0),
  ('0EDI', 'SEDI', 'LO', 0, 'Device ID', '', 0),
  ('0EBL', 'SEBL', 'CS', 0, '0EBL', '', 0);

INSERT IGNORE INTO Dctables (COLID, TABLENAME, IDFIELD) VALUES
  ('SYUI', 'Dcstudy', 1), ('SYUI', 'Dcobject', 0), ('SYUI', 'Dcreport', 0),
  ('SSUI', 'Dcstudy', 0), ('PANM', 'Dcstudy', 0), ('PAID', 'Dcstudy', 0), ('PSEX', 'Dcstudy', 0),
  ('PBDT', 'Dcstudy', 0), ('ACCN', 'Dcstudy', 0), ('PHRF', 'Dcstudy', 0), ('RDPH', 'Dcstudy', 0),
  ('PHRD', 'Dcstudy', 0), ('DSCR', 'Dcstudy', 0), ('INST', 'Dcstudy', 0), ('MODY', 'Dcstudy', 0),
  ('DATE', 'Dcstudy', 0), ('THDA', 'Dcstudy', 0), ('THTM', 'Dcstudy', 0), ('STAT', 'Dcstudy', 0),
  ('PRST', 'Dcstudy', 0), ('CHGD', 'Dcstudy', 0), ('NIMG', 'Dcstudy', 0), ('NIST', 'Dcstudy', 0),
  ('BRDS', 'Dcstudy', 0), ('LOAD', 'CacheState', 0),
  ('SOUI', 'Dcobject', 1), ('SEUI', 'Dcobject', 0), ('SCUI', 'Dcobject', 0), ('OMOD', 'Dcobject', 0),
  ('SENR', 'Dcobject', 0), ('IMNR', 'Dcobject', 0), ('IROW', 'Dcobject', 0), ('ICOL', 'Dcobject', 0),
  ('NFRM', 'Dcobject', 0), ('FSIZ', 'Dcobject', 0), ('IMDA', 'Dcobject', 0), ('IMTM', 'Dcobject', 0),
  ('RSUI', 'Dcreport', 1), ('RRUI', 'Dcreport', 0), ('RPUI', 'Dcreport', 0), ('RITY', 'Dcreport', 0),
  ('RIID', 'Dcreport', 0), ('RAUT', 'Dcreport', 0), ('RIST', 'Dcreport', 0), ('RNST', 'Dcreport', 0),
  ('RBRD', 'Dcreport', 0),
  ('URGT', 'Access', 0), ('LUSR', 'UsersLists', 0), ('LLST', 'UsersLists', 0), ('LITM', 'UsersLists', 0),
  ('0ZID', 'SchedulerOrder', 1), ('0ZPI', 'SchedulerOrder', 0), ('0ZRI', 'SchedulerOrder', 0),
  ('0ZAN', 'SchedulerOrder', 0), ('0ZST', 'SchedulerOrder', 0), ('0ZCS', 'SchedulerOrder', 0),
  ('0ZPY', 'SchedulerOrder', 0), ('0ZSS', 'SchedulerOrder', 0), ('0ZSE', 'SchedulerOrder', 0),
  ('0ZAM', 'SchedulerOrder', 0), ('0ZBA', 'SchedulerOrder', 0), ('0ZBL', 'SchedulerOrder', 0),
  ('0ZPR', 'SchedulerOrder', 0), ('0ZA1', 'SchedulerOrder', 0), ('0ZLM', 'SchedulerOrder', 0),
  ('0ZKP', 'SchedulerOrder', 0), ('0ZPA', 'SchedulerOrder', 0), ('0ZME', 'SchedulerOrder', 0),
  ('0ZWM', 'SchedulerOrder', 0), ('0ZHC', 'SchedulerOrder', 0), ('0ZHB', 'SchedulerOrder', 0),
  ('0ZPS', 'SchedulerOrder', 0), ('0ZAH', 'SchedulerOrder', 0), ('0ZDI', 'SchedulerOrder', 0),
  ('0ZMM', 'SchedulerOrder', 0), ('0ZPV', 'SchedulerOrder', 0), ('0ZGL', 'SchedulerOrder', 0),
  ('0ZBW', 'SchedulerOrder', 0), ('0ZLA', 'SchedulerOrder', 0), ('0ZRF', 'SchedulerOrder', 0),
  ('0ZMN', 'SchedulerOrder', 0), ('0ZCL', 'SchedulerOrder', 0), ('0ZIP', 'SchedulerOrder', 0),
  ('0ZTB', 'SchedulerOrder', 0), ('0ZGB', 'SchedulerOrder', 0), ('0ZII', 'SchedulerOrder', 0),
  ('0HBL', 'SchedulerProcedure', 0), ('0HLA', 'SchedulerProcedure', 0),
  ('0HCO', 'SchedulerProcedure', 0), ('0HTY', 'SchedulerProcedure', 0),
  ('0EID', 'SchedulerDeviceProcedure', 1), ('0EDI', 'SchedulerDeviceProcedure', 0),
  ('0EBL', 'SchedulerDeviceProcedure', 0);

-- DICOM and HL7 devices (TARGETTBL): TYPE D DICOM, P parent, C child, V viewer, W workstation,
-- H HL7; HOST is the address of HOSTNAME; PROTOCOL T (TCP) or S (SSL)
CREATE TABLE IF NOT EXISTS Target (
  ID varchar(16) NOT NULL PRIMARY KEY,
  TYPE char(1) NOT NULL,
  HOST varchar(64) NOT NULL DEFAULT '',
  HOSTNAME varchar(255) NOT NULL DEFAULT '',
  PORT varchar(5) NOT NULL DEFAULT '',
  PROTOCOL char(1) NOT NULL DEFAULT 'T',
  AE varchar(16) NOT NULL DEFAULT '',
  APPLICID varchar(16) NOT NULL DEFAULT '',
  FACILITYID varchar(16) NOT NULL DEFAULT ''
);

-- the DICOM services and HL7 messages of a device (DEVSERVTBL), AkAs/AkSy its HL7 ack mode
CREATE TABLE IF NOT EXISTS DevService (
  DEVICE varchar(16) NOT NULL,
  SERVICE char(4) NOT NULL,
  PRIMARY KEY (DEVICE, SERVICE)
);

-- the message flow (MSGFLOWTBL): the events OBJTYPE that SOURCE (a device or LOCAL) sends TARGET
CREATE TABLE IF NOT EXISTS MsgFlow (
  SOURCE varchar(16) NOT NULL,
  TARGET varchar(16) NOT NULL,
  OBJTYPE char(1) NOT NULL,
  PRIMARY KEY (SOURCE, TARGET, OBJTYPE)
);

-- the archive catalogue (ARCHIVETBL): the studies found in the archive servers for the prior
-- retrieval, RSRC naming the archive server that holds each
CREATE TABLE IF NOT EXISTS Archive (
  STYIUID varchar(64) NOT NULL PRIMARY KEY,
  RSRC varchar(16) NOT NULL DEFAULT '',
  PNAME varchar(255) NOT NULL DEFAULT '',
  PID varchar(64) NOT NULL DEFAULT '',
  ACCNO varchar(16) NOT NULL DEFAULT '',
  STYDESCR varchar(64) NOT NULL DEFAULT '',
  MODALITY varchar(64) NOT NULL DEFAULT '',
  THEDATE varchar(8) NOT NULL DEFAULT '',
  THETIME varchar(6) NOT NULL DEFAULT '',
  NUMOFIMG int NOT NULL DEFAULT 0
);


-- The scheduler tables that the input macros of the layout forms (mellevex.layout.macro.input)
-- work on, with the sample records of the layout inputs-sample (site/conf/layouts): orders
-- (SchedulerOrder, all the columns of its fields), and the patients, referrers and procedures of
-- the devices that orders name.
CREATE TABLE IF NOT EXISTS SchedulerOrder (
  SZID varchar(64) NOT NULL PRIMARY KEY,
  SZPI varchar(64) NOT NULL DEFAULT '', SZRI varchar(64) NOT NULL DEFAULT '', SZAN varchar(16) NOT NULL DEFAULT '',
  SZST int, SZCS int, SZPY int, SZAM int, SZBA int,
  SZSS varchar(26) NOT NULL DEFAULT '', SZSE varchar(26) NOT NULL DEFAULT '',
  SZBL varchar(16) NOT NULL DEFAULT '', SZPR varchar(16) NOT NULL DEFAULT '', SZA1 varchar(16) NOT NULL DEFAULT '',
  SZLM varchar(16) NOT NULL DEFAULT '', SZKP varchar(16) NOT NULL DEFAULT '', SZPA varchar(16) NOT NULL DEFAULT '',
  SZME varchar(16) NOT NULL DEFAULT '', SZWM varchar(16) NOT NULL DEFAULT '', SZHC varchar(16) NOT NULL DEFAULT '',
  SZHB varchar(16) NOT NULL DEFAULT '', SZPS varchar(16) NOT NULL DEFAULT '', SZAH varchar(16) NOT NULL DEFAULT '',
  SZDI varchar(16) NOT NULL DEFAULT '', SZMM varchar(16) NOT NULL DEFAULT '', SZPV varchar(16) NOT NULL DEFAULT '',
  SZGL varchar(16) NOT NULL DEFAULT '', SZBW varchar(16) NOT NULL DEFAULT '', SZLA varchar(16) NOT NULL DEFAULT '',
  SZRF varchar(16) NOT NULL DEFAULT '', SZMN varchar(16) NOT NULL DEFAULT '', SZCL varchar(16) NOT NULL DEFAULT '',
  SZIP varchar(16) NOT NULL DEFAULT '', SZTB varchar(16) NOT NULL DEFAULT '', SZGB varchar(16) NOT NULL DEFAULT '',
  SZII varchar(16) NOT NULL DEFAULT '',
  SZDV varchar(64) NOT NULL DEFAULT '', SZEI varchar(64) NOT NULL DEFAULT '', SZE2 varchar(64) NOT NULL DEFAULT '',
  SZRO varchar(64) NOT NULL DEFAULT '', SZRD varchar(255) NOT NULL DEFAULT '',
  SZNT text, SZCM text
);

CREATE TABLE IF NOT EXISTS SchedulerPatient (
  SZPI varchar(64) NOT NULL PRIMARY KEY,
  SPNM varchar(255) NOT NULL DEFAULT '',
  SBDT varchar(8) NOT NULL DEFAULT '',
  SPKP varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS SchedulerReferrer (
  SZRI varchar(64) NOT NULL PRIMARY KEY,
  SFNM varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS SchedulerDeviceProcedure (
  SEID varchar(64) NOT NULL PRIMARY KEY,
  SEDI varchar(64) NOT NULL DEFAULT '',
  SEBL varchar(16) NOT NULL DEFAULT '',
  SENM varchar(64) NOT NULL DEFAULT ''
);

INSERT IGNORE INTO Dcfields (COLID, DBNAME, VR, MAXLEN, UINAME, DICOMTAG, FLAGS) VALUES
  ('0ZDV', 'SZDV', 'LO', 0, 'Device', '', 0),
  ('0ZEI', 'SZEI', 'LO', 0, 'Procedure', '', 0),
  ('0ZE2', 'SZE2', 'LO', 0, 'Follow-up Procedure', '', 0),
  ('0ZRO', 'SZRO', 'LO', 0, 'Related Order', '', 0),
  ('0ZRD', 'SZRD', 'PN', 0, 'Radiologist', '', 0),
  ('0ZNT', 'SZNT', 'LO', 0, 'Notes', '', 0),
  ('0ZCM', 'SZCM', 'LO', 0, 'Comments', '', 0),
  ('0PID', 'SZPI', 'LO', 0, 'Patient ID', '', 0),
  ('0PNM', 'SPNM', 'PN', 0, 'Patient Name', '', 0),
  ('0BDT', 'SBDT', 'DA', 0, 'Birth Date', '', 0),
  ('0PKP', 'SPKP', 'CS', 0, 'Pacemaker', '', 0),
  ('0FID', 'SZRI', 'LO', 0, 'Referrer ID', '', 0),
  ('0FNM', 'SFNM', 'PN', 0, 'Referrer Name', '', 0),
  ('0ENM', 'SENM', 'LO', 0, 'Procedure Name', '', 0);

INSERT IGNORE INTO Dctables (COLID, TABLENAME, IDFIELD) VALUES
  ('0ZDV', 'SchedulerOrder', 0), ('0ZEI', 'SchedulerOrder', 0), ('0ZE2', 'SchedulerOrder', 0),
  ('0ZRO', 'SchedulerOrder', 0), ('0ZRD', 'SchedulerOrder', 0), ('0ZNT', 'SchedulerOrder', 0),
  ('0ZCM', 'SchedulerOrder', 0),
  ('0PID', 'SchedulerPatient', 1), ('0PNM', 'SchedulerPatient', 0), ('0BDT', 'SchedulerPatient', 0),
  ('0PKP', 'SchedulerPatient', 0),
  ('0FID', 'SchedulerReferrer', 1), ('0FNM', 'SchedulerReferrer', 0),
  ('0ENM', 'SchedulerDeviceProcedure', 0);

INSERT IGNORE INTO SchedulerPatient (SZPI, SPNM, SBDT, SPKP) VALUES
  ('PAT1', 'Doe^Jane', '19700102', 'no'), ('PAT2', 'Roe^Richard', '19551230', 'yes');
INSERT IGNORE INTO SchedulerReferrer (SZRI, SFNM) VALUES ('REF1', 'House^Greg'), ('REF2', 'Quinn^Michaela');
INSERT IGNORE INTO SchedulerDeviceProcedure (SEID, SEDI, SEBL, SENM) VALUES
  ('DP1', 'CT1', 'no', 'CT head'), ('DP2', 'CT1', 'no', 'CT chest'), ('DP3', 'MR1', 'no', 'MR knee');
INSERT IGNORE INTO SchedulerOrder (SZID, SZPI, SZRI, SZAN, SZST, SZPY, SZSS, SZBL, SZDV, SZEI, SZCM) VALUES
  ('ORD1', 'PAT1', 'REF1', '1001', -80, 0, '20240301_093000', 'no', 'CT1', 'DP1', 'Head ache since May'),
  ('ORD2', 'PAT1', 'REF2', '1002', -50, 1, '20240305_140000', 'no', 'MR1', 'DP3', ''),
  ('ORD3', 'PAT2', 'REF1', '', NULL, NULL, '', '', 'CT1', '', '');

-- the comments of a study (field SYCM, shown by the layouts' StudyCommentMacro)
ALTER TABLE Dcstudy ADD COLUMN IF NOT EXISTS STYCOMMENTS varchar(1024) NOT NULL DEFAULT '';
INSERT IGNORE INTO Dcfields (COLID, DBNAME, VR, MAXLEN, UINAME, DICOMTAG, FLAGS) VALUES
  ('SYCM', 'STYCOMMENTS', 'LO', 1024, 'Study Comments', '', 0);
INSERT IGNORE INTO Dctables (COLID, TABLENAME, IDFIELD) VALUES ('SYCM', 'Dcstudy', 0);

-- the sample HL7 device: the stand-in mellevex.hl7.HL7DeviceStandIn of stubs/, which listens on
-- 127.0.0.1, port HL7_STUB_PORT of setenv.prp
INSERT IGNORE INTO Target (ID, TYPE, HOST, HOSTNAME, PORT) VALUES ('HL7STUB', 'H', '127.0.0.1', 'localhost', '2576');

-- The other scheduler tables, which the order validator reads (mellevex.layout.validator.DBValidator,
-- SCHEDULER*TBL of setenv.prp and LayoutPart's TYPE* tables): insurers, the insurers of a patient
-- and of an order, the referrers of an order, procedures, devices, the procedures of a device (an
-- order's 0ZEI names one), the relations of a procedure and the files attached to an order.
-- Tables join on their columns of the same name: a patient's insurers on SZPI, an order's insurers,
-- referrers and files on SZID, its device procedure on SZEI, a procedure's rows on SHID.
ALTER TABLE SchedulerPatient
  ADD COLUMN IF NOT EXISTS SSEX varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SAL9 varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SAL0 varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SPAC varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SMET varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SHOC varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SHOB varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SWWM varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SPSU varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SCLA varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SDIA varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SMMY varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SPIV varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SPGL varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SPAH varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SPIP varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SPTB varchar(16) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS SPGB varchar(16) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SPIE varchar(16) NOT NULL DEFAULT '';

-- SZEI repeats the ID for the orders (0ZEI)
ALTER TABLE SchedulerDeviceProcedure
  ADD COLUMN IF NOT EXISTS SHID varchar(64) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS SZEI varchar(64) AS (SEID) VIRTUAL;

CREATE TABLE IF NOT EXISTS SchedulerInsurer (
  SIID varchar(64) NOT NULL PRIMARY KEY, SINA varchar(255) NOT NULL DEFAULT '', SIPR varchar(16) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS SchedulerPatientInsurer (
  SBRI varchar(64) NOT NULL PRIMARY KEY,
  SZPI varchar(64) NOT NULL DEFAULT '', SIID varchar(64) NOT NULL DEFAULT '',
  SBPO varchar(64) NOT NULL DEFAULT '', SBED varchar(8) NOT NULL DEFAULT '', SBTD varchar(8) NOT NULL DEFAULT '',
  SBGR varchar(64) NOT NULL DEFAULT '', SBAN varchar(255) NOT NULL DEFAULT '', SBAS varchar(64) NOT NULL DEFAULT '',
  SBAB varchar(64) NOT NULL DEFAULT '', SBAR varchar(64) NOT NULL DEFAULT '', SBAE varchar(255) NOT NULL DEFAULT '',
  SBA2 varchar(255) NOT NULL DEFAULT '', SBCI varchar(64) NOT NULL DEFAULT '', SBST varchar(64) NOT NULL DEFAULT '',
  SBZI varchar(16) NOT NULL DEFAULT '', SBPH varchar(64) NOT NULL DEFAULT '',
  KEY (SZPI)
);

-- SQPI: the insurer (0BID of the patient's insurer), SQPE: what the patient pays
CREATE TABLE IF NOT EXISTS SchedulerOrderInsurer (
  SQID varchar(64) NOT NULL PRIMARY KEY,
  SZID varchar(64) NOT NULL DEFAULT '', SQPI varchar(64) NOT NULL DEFAULT '', SQPE int, SQCN varchar(64) NOT NULL DEFAULT '',
  SQPO varchar(64) NOT NULL DEFAULT '', SQED varchar(8) NOT NULL DEFAULT '', SQTD varchar(8) NOT NULL DEFAULT '',
  SQGR varchar(64) NOT NULL DEFAULT '', SQAN varchar(255) NOT NULL DEFAULT '', SQAS varchar(64) NOT NULL DEFAULT '',
  SQAB varchar(64) NOT NULL DEFAULT '', SQAR varchar(64) NOT NULL DEFAULT '', SQAE varchar(255) NOT NULL DEFAULT '',
  SQA2 varchar(255) NOT NULL DEFAULT '', SQCI varchar(64) NOT NULL DEFAULT '', SQST varchar(64) NOT NULL DEFAULT '',
  SQZI varchar(16) NOT NULL DEFAULT '', SQPH varchar(64) NOT NULL DEFAULT '',
  KEY (SZID)
);

CREATE TABLE IF NOT EXISTS SchedulerOrderReferrer (
  SYID varchar(64) NOT NULL PRIMARY KEY, SZID varchar(64) NOT NULL DEFAULT '', SYRI varchar(64) NOT NULL DEFAULT '',
  KEY (SZID)
);

CREATE TABLE IF NOT EXISTS SchedulerDevice (
  SEDI varchar(64) NOT NULL PRIMARY KEY, SVNM varchar(64) NOT NULL DEFAULT ''
);

-- SHCO: the contrast price of the procedure, SHTY: its modality (MR, CT ...)
CREATE TABLE IF NOT EXISTS SchedulerProcedure (
  SHID varchar(64) NOT NULL PRIMARY KEY, SHNM varchar(64) NOT NULL DEFAULT '', SHBL varchar(16) NOT NULL DEFAULT '',
  SHLA varchar(16) NOT NULL DEFAULT '', SHCO int, SHTY varchar(16) NOT NULL DEFAULT ''
);

-- a relation of a procedure (SRTY, e.g. NotPaidInCaseOf) to another one (SRU1) done within SRPC days before
CREATE TABLE IF NOT EXISTS SchedulerProcedureInterRelation (
  SRID varchar(64) NOT NULL PRIMARY KEY, SHID varchar(64) NOT NULL DEFAULT '',
  SRTY varchar(64) NOT NULL DEFAULT '', SRPC int, SRU1 varchar(64) NOT NULL DEFAULT '',
  KEY (SHID)
);

CREATE TABLE IF NOT EXISTS SchedulerCombinedProcedure (
  SCID varchar(64) NOT NULL PRIMARY KEY, SHID varchar(64) NOT NULL DEFAULT '', SCPI varchar(64) NOT NULL DEFAULT '',
  KEY (SHID)
);

CREATE TABLE IF NOT EXISTS SchedulerProcedureICD9 (
  SKID varchar(64) NOT NULL PRIMARY KEY, SHID varchar(64) NOT NULL DEFAULT '', SKCD varchar(16) NOT NULL DEFAULT '',
  KEY (SHID)
);

-- SXTY: the kind of file, e.g. Waiver Form
CREATE TABLE IF NOT EXISTS SchedulerAttachment (
  SXID varchar(64) NOT NULL PRIMARY KEY, SZID varchar(64) NOT NULL DEFAULT '',
  SXTY varchar(64) NOT NULL DEFAULT '', SXFN varchar(255) NOT NULL DEFAULT '',
  KEY (SZID)
);

INSERT IGNORE INTO Dcfields (COLID, DBNAME, VR, MAXLEN, UINAME, DICOMTAG, FLAGS) VALUES
  ('0SEX', 'SSEX', 'CS', 0, 'Sex', '', 0), ('0AL9', 'SAL9', 'CS', 0, 'Brain Surgery', '', 0),
  ('0AL0', 'SAL0', 'CS', 0, 'Vascular Surgery', '', 0), ('0PAC', 'SPAC', 'CS', 0, 'Pacemaker', '', 0),
  ('0MET', 'SMET', 'CS', 0, 'Metal Implants', '', 0), ('0HOC', 'SHOC', 'CS', 0, 'History of Cancer', '', 0),
  ('0HOB', 'SHOB', 'CS', 0, 'History of Brain Tumor', '', 0), ('0WWM', 'SWWM', 'CS', 0, 'Works with Metal', '', 0),
  ('0PSU', 'SPSU', 'CS', 0, 'Surgeries', '', 0), ('0CLA', 'SCLA', 'CS', 0, 'Claustrophobia', '', 0),
  ('0DIA', 'SDIA', 'CS', 0, 'Diabetic', '', 0), ('0MMY', 'SMMY', 'CS', 0, 'Multiple Myeloma', '', 0),
  ('0PIV', 'SPIV', 'CS', 0, 'I.V. Contrast Problem', '', 0), ('0PGL', 'SPGL', 'CS', 0, 'Glucophage', '', 0),
  ('0PAH', 'SPAH', 'CS', 0, 'Asthma/Hay Fever', '', 0), ('0PIP', 'SPIP', 'CS', 0, '0PIP', '', 0),
  ('0PTB', 'SPTB', 'CS', 0, '0PTB', '', 0), ('0PGB', 'SPGB', 'CS', 0, '0PGB', '', 0), ('0PIE', 'SPIE', 'CS', 0, '0PIE', '', 0),
  ('0EOI', 'SZEI', 'LO', 0, 'Device Procedure ID of Orders', '', 1), ('0EHI', 'SHID', 'LO', 0, 'Procedure ID', '', 0),
  ('0IID', 'SIID', 'LO', 0, 'Insurer ID', '', 0), ('0INA', 'SINA', 'LO', 0, 'Insurer Name', '', 0),
  ('0IPR', 'SIPR', 'CS', 0, 'Pre-Certification Required', '', 0),
  ('0BRI', 'SBRI', 'LO', 0, 'Patient Insurer ID', '', 0), ('0BPI', 'SZPI', 'LO', 0, 'Patient ID', '', 0),
  ('0BID', 'SIID', 'LO', 0, 'Insurer ID', '', 0), ('0BPO', 'SBPO', 'LO', 0, 'Policy No.', '', 0),
  ('0BED', 'SBED', 'DA', 0, 'Effective Date', '', 0), ('0BTD', 'SBTD', 'DA', 0, 'Termination Date', '', 0),
  ('0BGR', 'SBGR', 'LO', 0, 'Group No.', '', 0), ('0BAN', 'SBAN', 'LO', 255, '0BAN', '', 0),
  ('0BAS', 'SBAS', 'LO', 0, '0BAS', '', 0), ('0BAB', 'SBAB', 'LO', 0, '0BAB', '', 0), ('0BAR', 'SBAR', 'LO', 0, '0BAR', '', 0),
  ('0BAE', 'SBAE', 'LO', 255, '0BAE', '', 0), ('0BA2', 'SBA2', 'LO', 255, 'Address 2', '', 0),
  ('0BCI', 'SBCI', 'LO', 0, 'City', '', 0), ('0BST', 'SBST', 'LO', 0, 'State', '', 0), ('0BZI', 'SBZI', 'SH', 0, 'ZIP', '', 0),
  ('0BPH', 'SBPH', 'LO', 0, 'Phone', '', 0),
  ('0QID', 'SQID', 'LO', 0, 'Order Insurer ID', '', 0), ('0QOI', 'SZID', 'LO', 0, 'Order ID', '', 0),
  ('0QPI', 'SQPI', 'LO', 0, 'Insurer ID', '', 0), ('0QPE', 'SQPE', 'IS', 0, 'Patient Pays', '', 0),
  ('0QCN', 'SQCN', 'LO', 0, 'Pre-Certification No.', '', 0), ('0QPO', 'SQPO', 'LO', 0, 'Policy No.', '', 0),
  ('0QED', 'SQED', 'DA', 0, 'Effective Date', '', 0), ('0QTD', 'SQTD', 'DA', 0, 'Termination Date', '', 0),
  ('0QGR', 'SQGR', 'LO', 0, 'Group No.', '', 0), ('0QAN', 'SQAN', 'LO', 255, '0QAN', '', 0),
  ('0QAS', 'SQAS', 'LO', 0, '0QAS', '', 0), ('0QAB', 'SQAB', 'LO', 0, '0QAB', '', 0), ('0QAR', 'SQAR', 'LO', 0, '0QAR', '', 0),
  ('0QAE', 'SQAE', 'LO', 255, '0QAE', '', 0), ('0QA2', 'SQA2', 'LO', 255, 'Address 2', '', 0),
  ('0QCI', 'SQCI', 'LO', 0, 'City', '', 0), ('0QST', 'SQST', 'LO', 0, 'State', '', 0), ('0QZI', 'SQZI', 'SH', 0, 'ZIP', '', 0),
  ('0QPH', 'SQPH', 'LO', 0, 'Phone', '', 0),
  ('0YID', 'SYID', 'LO', 0, 'Order Referrer ID', '', 0), ('0YOI', 'SZID', 'LO', 0, 'Order ID', '', 0),
  ('0YRI', 'SYRI', 'LO', 0, 'Referrer ID', '', 0),
  ('0VID', 'SEDI', 'LO', 0, 'Device ID', '', 0), ('0VNM', 'SVNM', 'LO', 0, 'Device Name', '', 0),
  ('0HID', 'SHID', 'LO', 0, 'Procedure ID', '', 0), ('0HNM', 'SHNM', 'LO', 0, 'Procedure Name', '', 0),
  ('0RID', 'SRID', 'LO', 0, 'Relation ID', '', 0), ('0RHI', 'SHID', 'LO', 0, 'Procedure ID', '', 0),
  ('0RTY', 'SRTY', 'LO', 0, 'Relation', '', 0), ('0RPC', 'SRPC', 'IS', 0, 'Within Days', '', 0),
  ('0RU1', 'SRU1', 'LO', 0, 'Related Procedure', '', 0),
  ('0CID', 'SCID', 'LO', 0, 'Combination ID', '', 0), ('0CHI', 'SHID', 'LO', 0, 'Procedure ID', '', 0),
  ('0CPI', 'SCPI', 'LO', 0, 'Combined Procedure', '', 0),
  ('0KID', 'SKID', 'LO', 0, 'ICD9 Row ID', '', 0), ('0KHI', 'SHID', 'LO', 0, 'Procedure ID', '', 0),
  ('0KCD', 'SKCD', 'SH', 0, 'ICD9 Code', '', 0),
  ('0XID', 'SXID', 'LO', 0, 'Attachment ID', '', 0), ('0XOI', 'SZID', 'LO', 0, 'Order ID', '', 0),
  ('0XTY', 'SXTY', 'LO', 0, 'Kind of File', '', 0), ('0XFN', 'SXFN', 'LO', 255, 'File', '', 0);

INSERT IGNORE INTO Dctables (COLID, TABLENAME, IDFIELD) VALUES
  ('0SEX', 'SchedulerPatient', 0), ('0AL9', 'SchedulerPatient', 0), ('0AL0', 'SchedulerPatient', 0),
  ('0PAC', 'SchedulerPatient', 0), ('0MET', 'SchedulerPatient', 0), ('0HOC', 'SchedulerPatient', 0),
  ('0HOB', 'SchedulerPatient', 0), ('0WWM', 'SchedulerPatient', 0), ('0PSU', 'SchedulerPatient', 0),
  ('0CLA', 'SchedulerPatient', 0), ('0DIA', 'SchedulerPatient', 0), ('0MMY', 'SchedulerPatient', 0),
  ('0PIV', 'SchedulerPatient', 0), ('0PGL', 'SchedulerPatient', 0), ('0PAH', 'SchedulerPatient', 0),
  ('0PIP', 'SchedulerPatient', 0), ('0PTB', 'SchedulerPatient', 0), ('0PGB', 'SchedulerPatient', 0),
  ('0PIE', 'SchedulerPatient', 0),
  ('0EOI', 'SchedulerDeviceProcedure', 0), ('0EHI', 'SchedulerDeviceProcedure', 0),
  ('0IID', 'SchedulerInsurer', 1), ('0INA', 'SchedulerInsurer', 0), ('0IPR', 'SchedulerInsurer', 0),
  ('0BRI', 'SchedulerPatientInsurer', 1), ('0BPI', 'SchedulerPatientInsurer', 0), ('0BID', 'SchedulerPatientInsurer', 0),
  ('0BPO', 'SchedulerPatientInsurer', 0), ('0BED', 'SchedulerPatientInsurer', 0), ('0BTD', 'SchedulerPatientInsurer', 0),
  ('0BGR', 'SchedulerPatientInsurer', 0), ('0BAN', 'SchedulerPatientInsurer', 0), ('0BAS', 'SchedulerPatientInsurer', 0),
  ('0BAB', 'SchedulerPatientInsurer', 0), ('0BAR', 'SchedulerPatientInsurer', 0), ('0BAE', 'SchedulerPatientInsurer', 0),
  ('0BA2', 'SchedulerPatientInsurer', 0), ('0BCI', 'SchedulerPatientInsurer', 0), ('0BST', 'SchedulerPatientInsurer', 0),
  ('0BZI', 'SchedulerPatientInsurer', 0), ('0BPH', 'SchedulerPatientInsurer', 0),
  ('0QID', 'SchedulerOrderInsurer', 1), ('0QOI', 'SchedulerOrderInsurer', 0), ('0QPI', 'SchedulerOrderInsurer', 0),
  ('0QPE', 'SchedulerOrderInsurer', 0), ('0QCN', 'SchedulerOrderInsurer', 0), ('0QPO', 'SchedulerOrderInsurer', 0),
  ('0QED', 'SchedulerOrderInsurer', 0), ('0QTD', 'SchedulerOrderInsurer', 0), ('0QGR', 'SchedulerOrderInsurer', 0),
  ('0QAN', 'SchedulerOrderInsurer', 0), ('0QAS', 'SchedulerOrderInsurer', 0), ('0QAB', 'SchedulerOrderInsurer', 0),
  ('0QAR', 'SchedulerOrderInsurer', 0), ('0QAE', 'SchedulerOrderInsurer', 0), ('0QA2', 'SchedulerOrderInsurer', 0),
  ('0QCI', 'SchedulerOrderInsurer', 0), ('0QST', 'SchedulerOrderInsurer', 0), ('0QZI', 'SchedulerOrderInsurer', 0),
  ('0QPH', 'SchedulerOrderInsurer', 0),
  ('0YID', 'SchedulerOrderReferrer', 1), ('0YOI', 'SchedulerOrderReferrer', 0), ('0YRI', 'SchedulerOrderReferrer', 0),
  ('0VID', 'SchedulerDevice', 1), ('0VNM', 'SchedulerDevice', 0),
  ('0HID', 'SchedulerProcedure', 1), ('0HNM', 'SchedulerProcedure', 0),
  ('0RID', 'SchedulerProcedureInterRelation', 1), ('0RHI', 'SchedulerProcedureInterRelation', 0),
  ('0RTY', 'SchedulerProcedureInterRelation', 0), ('0RPC', 'SchedulerProcedureInterRelation', 0),
  ('0RU1', 'SchedulerProcedureInterRelation', 0),
  ('0CID', 'SchedulerCombinedProcedure', 1), ('0CHI', 'SchedulerCombinedProcedure', 0),
  ('0CPI', 'SchedulerCombinedProcedure', 0),
  ('0KID', 'SchedulerProcedureICD9', 1), ('0KHI', 'SchedulerProcedureICD9', 0), ('0KCD', 'SchedulerProcedureICD9', 0),
  ('0XID', 'SchedulerAttachment', 1), ('0XOI', 'SchedulerAttachment', 0), ('0XTY', 'SchedulerAttachment', 0),
  ('0XFN', 'SchedulerAttachment', 0);
