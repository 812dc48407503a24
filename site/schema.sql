-- Schema of the sample site (database imagemedical). Later parts add their tables here.

-- user accounts (ACCESSTBL); PASSWD is the hex SHA-256 of the password
CREATE TABLE IF NOT EXISTS Access (
  ID varchar(64) NOT NULL PRIMARY KEY,
  USERNAME varchar(128) NOT NULL DEFAULT '',
  PASSWD varchar(64) NOT NULL DEFAULT '',
  AGROUP varchar(64) NOT NULL DEFAULT '',
  RIGHTS varchar(128) NOT NULL DEFAULT '',
  EMAIL varchar(128) NOT NULL DEFAULT ''
);

-- user groups (GROUPSTBL)
CREATE TABLE IF NOT EXISTS Groups (
  ID varchar(64) NOT NULL PRIMARY KEY,
  RIGHTS varchar(128) NOT NULL DEFAULT ''
);

-- logins: one row per signed-on browser session
CREATE TABLE IF NOT EXISTS Session (
  SID varchar(64) NOT NULL PRIMARY KEY,
  USERID varchar(64) NOT NULL,
  SIGNON datetime NOT NULL,
  LASTACCESS datetime NOT NULL
);

-- the administrator of the sample site: user admin, password admin
INSERT IGNORE INTO Groups (ID, RIGHTS) VALUES ('Admin', 'AL');
INSERT IGNORE INTO Access (ID, USERNAME, PASSWD, AGROUP, RIGHTS) VALUES
  ('admin', 'Administrator', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'Admin',
   'ASBQDEFORGTPHWIUCLopdsbcxleviry');
