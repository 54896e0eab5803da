-- Tables PLAY uses in server mode when ./MISTCPLAY.dbkey exists (PLAY argument [6] names the database).
-- PlaybackControlThread reads userinfo; Player.addToDatabase appends sessionlog rows
-- (action "3" login, "4" playback stopped, elapsed time in ms).

CREATE TABLE userinfo (
  username    VARCHAR(8)  NOT NULL,
  password    VARCHAR(8)  NOT NULL,
  courseID    VARCHAR(11) NOT NULL,
  semester    CHAR(3)     NOT NULL DEFAULT '',
  IPaddress   VARCHAR(15) NOT NULL DEFAULT '',
  NEWSessID   CHAR(64)    NOT NULL DEFAULT '',
  lastLogon   VARCHAR(19) NOT NULL DEFAULT '',
  userDeleted CHAR(1)     NOT NULL DEFAULT '0'
);

CREATE TABLE sessionlog (
  username    VARCHAR(8)   NOT NULL,
  logTime     VARCHAR(19)  NOT NULL,
  IPaddress   VARCHAR(15)  NOT NULL,
  semester    CHAR(3)      NOT NULL,
  courseID    VARCHAR(11)  NOT NULL,
  filename    VARCHAR(255) NOT NULL,
  elapsedTime BIGINT       NOT NULL,
  field8      CHAR(1)      NOT NULL,
  field9      CHAR(3)      NOT NULL,
  field10     INT          NOT NULL,
  sessions    BIGINT       NOT NULL,
  action      CHAR(1)      NOT NULL
);
