# Database: irzserver4

LOCK TABLES users WRITE;
INSERT IGNORE INTO users (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade) VALUES ('admin', 'f01acd85b5e40e93f565627a8bb8bd98', '0', '1', '1', '1', '1', '1', '1'), ('oper', 'f01acd85b5e40e93f565627a8bb8bd98', '1', '0', '1', '0', '0', '0', '0');
UNLOCK TABLES;


LOCK TABLES commands_list WRITE;
INSERT IGNORE INTO commands_list (id, command, comGroup) VALUES ('26', UNHEX('7265626F6F74'), '0'), ('30', UNHEX('70696E67'), '0');
UNLOCK TABLES;


LOCK TABLES devices WRITE;
INSERT IGNORE INTO devices (imei, description, state, IP, port, password, delivery, interface, serveraddress, encapsulation, callback) VALUES ('351234567890123', 'Boiler room', '1', '10.0.0.5', '5001', 'pass1', '1', 'eth', 'srv', 'v1', '0'), ('351234567890124', 'Pump', '0', 'COM5', '2', 'pass2', '0', 'com', '', '', '1');
UNLOCK TABLES;


LOCK TABLES sessions WRITE;
INSERT IGNORE INTO sessions (imei, conndate, csq, balance, sim, disdate, traffic, trfin, trfout) VALUES ('351234567890123', '1600000100000', '20', '12.5', '1', '1600000200000', '7', '3', '3'), ('351234567890124', '1600000300000', '18', '0.0', '2', '0', '4', '2', '2');
UNLOCK TABLES;


LOCK TABLES commands WRITE;
INSERT IGNORE INTO commands (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES ('351234567890123', '1600000000001', '1600000000002', '1', UNHEX('4F4B'), '1600000000003', '0', '0', '21', 'v1', UNHEX('2A31303023')), ('351234567890123', '1600000000004', '1600000000005', '2', UNHEX('646F6E65'), '1600000000006', '0', '1', '26', '', UNHEX('7265626F6F74')), ('351234567890124', '1600000000007', '1600000000008', '1', UNHEX('706F6E67'), '1600000000009', '1', '0', '30', '', UNHEX('70696E67'));
UNLOCK TABLES;


LOCK TABLES commands WRITE;
INSERT IGNORE INTO commands (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES ('351234567890123', '1600000400000', '1600000400000', '1', UNHEX('6465736372697074696F6E3A0A73657474696E6773207772697474656E0A726573756C743A0A31'), '1600000400000', '1', '1', '25', '', UNHEX('6073657460'));
UNLOCK TABLES;


LOCK TABLES commands WRITE;
INSERT IGNORE INTO commands (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES ('351234567890123', '1600000500000', '1600000500000', '1', UNHEX('6465736372697074696F6E3A0A6669726D7761726520332E31330A726573756C743A0A30'), '1600000500000', '0', '1', '24', '', UNHEX('6669726D'));
UNLOCK TABLES;


LOCK TABLES commands WRITE;
INSERT IGNORE INTO commands (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES ('351234567890124', '1600000600000', '1600000600000', '1', UNHEX('6465736372697074696F6E3A0A736D732073656E740A726573756C743A0A31'), '1600000600000', '1', '1', '23', '', UNHEX('736D73')), ('351234567890123', '1600000600000', '1600000600000', '1', UNHEX('6465736372697074696F6E3A0A736D732073656E740A726573756C743A0A31'), '1600000600000', '1', '1', '23', '', UNHEX('736D73'));
UNLOCK TABLES;


LOCK TABLES commands WRITE;
INSERT IGNORE INTO commands (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES ('351234567890124', '1600000700000', '1600000700000', '1', UNHEX('6465736372697074696F6E3A0A63616C6C0A726573756C743A0A30'), '1600000700000', '0', '1', '22', '', UNHEX('63616C6C73'));
UNLOCK TABLES;


LOCK TABLES deviceHistory WRITE;
INSERT IGNORE INTO deviceHistory (imei, date, action, address, phone1, phone2, timetable, otap, devtype, hardware, firmware, revision, build) VALUES ('351234567890123', '1600000050000', '0', '10.0.0.5:5001', '+79001112233', '', 'tt', 'ot', 'ATM21', 'HW1', '3', '12', '3.12'), ('351234567890123', '1600000100000', '2', '10.0.0.5:5001', '+79001112233', '', 'tt', 'ot', 'ATM21', 'HW1', '3', '13', '3.13'), ('351234567890123', '1600000800000', '3', '10.0.0.5:5001', '+79001112233', '', 'tt', 'ot', 'ATM21', 'HW1', '3', '13', '3.13'), ('351234567890124', '1797527098435', '2', 'COM5:2', '', '', '', '', 'TC65', 'HW2', '1', '1', '1.1'), ('351234567890123', '1797527098436', '2', '10.0.0.5:5001', '+79001112233', '', 'tt', 'ot', 'ATM21', 'HW1', '3', '12', '3.12'), (351234567890124, 1797527098439, 0, 'COM5:2', '', '', '', '', 'TC65', 'HW2', '1', '1', '1.1');
UNLOCK TABLES;


# irzservertemp true

DROP DATABASE irzservertemp;