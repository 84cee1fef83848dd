-- A small v3 database (irzserver3, iRZ Collector 3.X) with the columns the v3 migrator reads.
DROP DATABASE IF EXISTS irzserver3;
CREATE DATABASE irzserver3 CHARACTER SET utf8;
USE irzserver3;
CREATE TABLE devices (imei BIGINT PRIMARY KEY, state INT, IPs VARCHAR(64), ports VARCHAR(16), description VARCHAR(255), password VARCHAR(64), delivery TINYINT(1), interfaces VARCHAR(64), encapsulation VARCHAR(32), serveraddress VARCHAR(255), callback TINYINT(1), hardware VARCHAR(64), devType VARCHAR(32));
CREATE TABLE deviceHistory (id BIGINT PRIMARY KEY, date BIGINT, action INT, imei BIGINT, address VARCHAR(128), phone1 VARCHAR(64), phone2 VARCHAR(64), timetable VARCHAR(255), otap VARCHAR(255), firmware INT, revision INT);
CREATE TABLE sessions (id BIGINT PRIMARY KEY, conndate BIGINT, csq INT, balance FLOAT, sim TINYINT(1), disdate BIGINT, traffic INT, imei BIGINT);
CREATE TABLE users (name VARCHAR(64) PRIMARY KEY, password VARCHAR(32), access INT, enc_com TINYINT(1), mod_modem_set TINYINT(1), update_set TINYINT(1), add_delete_modem TINYINT(1), mod_modem_des TINYINT(1), firm_upgrade TINYINT(1));
CREATE TABLE commands (id BIGINT PRIMARY KEY, imei BIGINT, queued BIGINT, com_date BIGINT, attempts INT, answer MEDIUMBLOB, ans_date BIGINT, error TINYINT(1), interrupt TINYINT(1), command_id INT, encapsulation VARCHAR(32), command BLOB);
CREATE TABLE commands_list (id INT PRIMARY KEY, command BLOB, comGroup INT);
INSERT INTO devices VALUES (351234567890125, 1, '10.0.0.7', '5003', 'Gate', 'pass3', 1, 'eth', 'v2', 'srv', 0, 'HW3', 'ATM31'),
 (351234567890126, 0, 'COM4', '5', 'Tank', 'pass4', 0, 'com', '', '', 1, 'HW4', 'TC65');
INSERT INTO deviceHistory VALUES (5, 1600000000000, 0, 351234567890125, '10.0.0.7:5003', '+79003334455', '', 'tt', 'ot', 4, 2),
 (9, 1600000900000, 2, 351234567890125, '10.0.0.7:5003', '+79003334455', '', 'tt', 'ot', 4, 3),
 (12, 1600000000000, 0, 351234567890126, 'COM4:5', '', '', '', '', 1, 0);
INSERT INTO sessions VALUES (3, 1600000100000, 21, 3.5, 1, 1600000200000, 9, 351234567890125);
INSERT INTO users VALUES ('admin', 'f01acd85', 0, 1, 1, 1, 1, 1, 1);
INSERT INTO commands VALUES (4, 351234567890125, 1, 2, 1, 'OK', 3, 0, 0, 14, '', 'csq'), (7, 351234567890126, 4, 5, 1, 'fine', 6, 0, 0, 30, '', 'hello');
INSERT INTO commands_list VALUES (30, 'hello', 0);
