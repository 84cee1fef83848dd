-- A small v2 database (irzserver, iRZ Collector 2.6) with the columns the v2 migrator reads.
DROP DATABASE IF EXISTS irzserver;
CREATE DATABASE irzserver CHARACTER SET utf8;
USE irzserver;
CREATE TABLE users (name VARCHAR(64) PRIMARY KEY, password VARCHAR(64), access INT, enc_com TINYINT(1), mod_modem_set TINYINT(1), update_set TINYINT(1), add_delete_modem TINYINT(1), mod_modem_des TINYINT(1), firm_upgrade TINYINT(1));
CREATE TABLE commands_list (id INT PRIMARY KEY, command BLOB, `group` INT);
CREATE TABLE devices (imei BIGINT PRIMARY KEY, description VARCHAR(255), state INT, type TINYINT(1), ip VARCHAR(64), port INT, password VARCHAR(64), delivery TINYINT(1), interf VARCHAR(64), serveraddress VARCHAR(255), encapsulation VARCHAR(32), callback TINYINT(1), tc65 TINYINT(1), devtype VARCHAR(32), con_time VARCHAR(20), hardware VARCHAR(64), phone1 VARCHAR(32), phone2 VARCHAR(32), timetable VARCHAR(255), otap VARCHAR(255), firmware INT, revision INT);
CREATE TABLE gprs (id BIGINT PRIMARY KEY, imei BIGINT, conndate BIGINT, `signal` INT, balance FLOAT, sim TINYINT(1), disdate BIGINT, traffic INT, firmware INT, revision INT);
CREATE TABLE commands (id BIGINT PRIMARY KEY, imei BIGINT, queued BIGINT, com_date BIGINT, attempts INT, answer BLOB, ans_date BIGINT, error TINYINT(1), interrupt TINYINT(1), command_id INT, encapsulation VARCHAR(32), command BLOB);
CREATE TABLE `set` (date BIGINT, imei BIGINT, description VARCHAR(255), result INT);
CREATE TABLE firm LIKE `set`;
CREATE TABLE sms LIKE `set`;
CREATE TABLE calls LIKE `set`;
CREATE TABLE devactions (date BIGINT, imei BIGINT, action INT, ip VARCHAR(64), port INT, phone1 VARCHAR(32), phone2 VARCHAR(32), timetable VARCHAR(255), otap VARCHAR(255), devtype VARCHAR(32));
INSERT INTO users VALUES ('admin', 'x', 0, 1, 1, 1, 1, 1, 1), ('oper', 'y', 1, 0, 1, 0, 0, 0, 0);
INSERT INTO commands_list VALUES (21, 'ussd', 2), (22, 'reboot', 0), (26, 'ping', 0);
INSERT INTO devices VALUES
 (351234567890123, 'Boiler room', 1, 1, '10.0.0.5', 5001, 'pass1', 1, 'eth', 'srv', 'v1', 0, 0, 'ATM21', '1600000000000', 'HW1', '+79001112233', '', 'tt', 'ot', 3, 12),
 (351234567890124, 'Pump', 0, 0, '5', 2, 'pass2', 0, 'com', '', '', 1, 1, '', '', 'HW2', '', '', '', '', 1, 1);
INSERT INTO gprs VALUES (1, 351234567890123, 1600000100000, 20, 12.5, 1, 1600000200000, 7, 3, 13), (2, 351234567890124, 1600000300000, 18, 0, 0, NULL, 4, 1, 1);
INSERT INTO commands VALUES (1, 351234567890123, 1600000000001, 1600000000002, 1, 'OK', 1600000000003, 0, 0, 21, 'v1', '*100#'),
 (2, 351234567890123, 1600000000004, 1600000000005, 2, 'done', 1600000000006, 0, 1, 22, '', 'reboot'),
 (3, 351234567890124, 1600000000007, 1600000000008, 1, 'pong', 1600000000009, 1, 0, 26, '', 'ping');
INSERT INTO `set` VALUES (1600000400000, 351234567890123, 'settings written', 1);
INSERT INTO firm VALUES (1600000500000, 351234567890123, 'firmware 3.13', 0);
INSERT INTO sms VALUES (1600000600000, 351234567890124, 'sms sent', 1), (1600000600000, 351234567890123, 'sms sent', 1);
INSERT INTO calls VALUES (1600000700000, 351234567890124, 'call', 0);
INSERT INTO devactions VALUES (1600000050000, 351234567890123, 0, '10.0.0.5', 5001, '+79001112233', '', 'tt', 'ot', 'ATM21'),
 (1600000800000, 351234567890123, 3, '10.0.0.5', 5001, '+79001112233', '', 'tt', 'ot', 'ATM21');
