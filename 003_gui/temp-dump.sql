/*M!999999\- enable the sandbox mode */ 
-- MariaDB dump 10.19  Distrib 10.11.19-MariaDB, for debian-linux-gnu (x86_64)
--
-- Host: 127.0.0.1    Database: irzserver4
-- ------------------------------------------------------
-- Server version	10.11.19-MariaDB-0+deb12u1

/*!40101 SET @OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;
/*!40101 SET @OLD_CHARACTER_SET_RESULTS=@@CHARACTER_SET_RESULTS */;
/*!40101 SET @OLD_COLLATION_CONNECTION=@@COLLATION_CONNECTION */;
/*!40101 SET NAMES utf8mb4 */;
/*!40103 SET @OLD_TIME_ZONE=@@TIME_ZONE */;
/*!40103 SET TIME_ZONE='+00:00' */;
/*!40014 SET @OLD_UNIQUE_CHECKS=@@UNIQUE_CHECKS, UNIQUE_CHECKS=0 */;
/*!40014 SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0 */;
/*!40101 SET @OLD_SQL_MODE=@@SQL_MODE, SQL_MODE='NO_AUTO_VALUE_ON_ZERO' */;
/*!40111 SET @OLD_SQL_NOTES=@@SQL_NOTES, SQL_NOTES=0 */;

--
-- Table structure for table `commands`
--

DROP TABLE IF EXISTS `commands`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `commands` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `imei` bigint(20) NOT NULL,
  `queued` bigint(20) DEFAULT NULL,
  `com_date` bigint(20) DEFAULT NULL,
  `attempts` int(11) NOT NULL DEFAULT 0,
  `answer` mediumblob DEFAULT NULL,
  `ans_date` bigint(20) DEFAULT NULL,
  `error` tinyint(1) DEFAULT 0,
  `interrupt` tinyint(1) DEFAULT 0,
  `command_id` int(11) NOT NULL DEFAULT 0,
  `encapsulation` varchar(32) DEFAULT NULL,
  `command` blob DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `commands_imei_command_id` (`imei`,`command_id`),
  KEY `commands_command_id_ans_date` (`command_id`,`ans_date`),
  KEY `commands_queued` (`queued`),
  KEY `commands_com_date` (`com_date`),
  KEY `commands_ans_date` (`ans_date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `commands`
--

LOCK TABLES `commands` WRITE;
/*!40000 ALTER TABLE `commands` DISABLE KEYS */;
/*!40000 ALTER TABLE `commands` ENABLE KEYS */;
UNLOCK TABLES;

--
-- Table structure for table `commands_list`
--

DROP TABLE IF EXISTS `commands_list`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `commands_list` (
  `id` int(11) NOT NULL,
  `command` blob DEFAULT NULL,
  `comGroup` int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `commands_list_comGroup` (`comGroup`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `commands_list`
--

LOCK TABLES `commands_list` WRITE;
/*!40000 ALTER TABLE `commands_list` DISABLE KEYS */;
INSERT INTO `commands_list` VALUES
(0,'custom',0),
(1,'set gpio',1),
(2,'set dcd',1),
(3,'set dsr',1),
(4,'set cts',1),
(5,'set ri',1),
(6,'get gpio',1),
(7,'get com',1),
(8,'gpio change',1),
(9,'adc period voltage',1),
(10,'adc period current',1),
(11,'adc change voltage',1),
(12,'adc change current',1),
(13,'com change',1),
(14,'csq',2),
(15,'lbs',2),
(16,'temperature',2),
(17,'ipr',3),
(18,'sim',3),
(19,'wait',3),
(20,'delete counter',1),
(21,'ussd',2),
(22,'call',0),
(23,'sms',0),
(24,'firmware',0),
(25,'settings',0);
/*!40000 ALTER TABLE `commands_list` ENABLE KEYS */;
UNLOCK TABLES;

--
-- Table structure for table `deviceHistory`
--

DROP TABLE IF EXISTS `deviceHistory`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `deviceHistory` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `date` bigint(20) NOT NULL DEFAULT 0,
  `action` int(11) NOT NULL DEFAULT 0,
  `imei` bigint(20) NOT NULL,
  `address` varchar(128) DEFAULT NULL,
  `phone1` varchar(64) DEFAULT NULL,
  `phone2` varchar(64) DEFAULT NULL,
  `timetable` varchar(255) DEFAULT NULL,
  `otap` varchar(255) DEFAULT NULL,
  `firmware` int(11) NOT NULL DEFAULT 0,
  `revision` int(11) NOT NULL DEFAULT 0,
  `hardware` varchar(64) NOT NULL DEFAULT '',
  `build` varchar(64) NOT NULL DEFAULT '',
  `devtype` varchar(64) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `deviceHistory_imei` (`imei`),
  KEY `deviceHistory_date` (`date`),
  KEY `deviceHistory_phone1` (`phone1`),
  KEY `deviceHistory_phone2` (`phone2`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `deviceHistory`
--

LOCK TABLES `deviceHistory` WRITE;
/*!40000 ALTER TABLE `deviceHistory` DISABLE KEYS */;
/*!40000 ALTER TABLE `deviceHistory` ENABLE KEYS */;
UNLOCK TABLES;

--
-- Table structure for table `devices`
--

DROP TABLE IF EXISTS `devices`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `devices` (
  `imei` bigint(20) NOT NULL,
  `channel` tinyint(4) NOT NULL DEFAULT -1,
  `state` int(11) NOT NULL DEFAULT 0,
  `IP` varchar(64) DEFAULT NULL,
  `port` int(11) NOT NULL DEFAULT 0,
  `description` varchar(255) NOT NULL DEFAULT '',
  `password` varchar(64) DEFAULT NULL,
  `delivery` tinyint(1) NOT NULL DEFAULT 0,
  `interface` varchar(64) DEFAULT NULL,
  `encapsulation` varchar(32) DEFAULT NULL,
  `serveraddress` varchar(255) DEFAULT NULL,
  `callback` tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`imei`),
  KEY `devices_ip_port` (`IP`,`port`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `devices`
--

LOCK TABLES `devices` WRITE;
/*!40000 ALTER TABLE `devices` DISABLE KEYS */;
INSERT INTO `devices` VALUES
(351234567890999,-1,0,'10.9.9.9',5009,'',NULL,0,NULL,NULL,NULL,0);
/*!40000 ALTER TABLE `devices` ENABLE KEYS */;
UNLOCK TABLES;

--
-- Table structure for table `sessions`
--

DROP TABLE IF EXISTS `sessions`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `sessions` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `conndate` bigint(20) NOT NULL DEFAULT 0,
  `csq` int(11) DEFAULT NULL,
  `balance` float DEFAULT NULL,
  `sim` int(11) DEFAULT NULL,
  `disdate` bigint(20) DEFAULT NULL,
  `traffic` int(11) DEFAULT NULL,
  `trfin` int(11) DEFAULT NULL,
  `trfout` int(11) DEFAULT NULL,
  `imei` bigint(20) NOT NULL,
  `channel` tinyint(4) NOT NULL DEFAULT -1,
  PRIMARY KEY (`id`),
  KEY `sessions_imei_conndate` (`imei`,`conndate`),
  KEY `sessions_conndate` (`conndate`),
  KEY `sessions_disdate` (`disdate`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `sessions`
--

LOCK TABLES `sessions` WRITE;
/*!40000 ALTER TABLE `sessions` DISABLE KEYS */;
/*!40000 ALTER TABLE `sessions` ENABLE KEYS */;
UNLOCK TABLES;

--
-- Table structure for table `users`
--

DROP TABLE IF EXISTS `users`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
/*!40101 SET character_set_client = utf8mb4 */;
CREATE TABLE `users` (
  `name` varchar(64) NOT NULL,
  `password` varchar(32) NOT NULL DEFAULT '',
  `access` int(11) NOT NULL DEFAULT 1,
  `enc_com` tinyint(1) NOT NULL DEFAULT 0,
  `mod_modem_set` tinyint(1) NOT NULL DEFAULT 0,
  `update_set` tinyint(1) NOT NULL DEFAULT 0,
  `add_delete_modem` tinyint(1) NOT NULL DEFAULT 0,
  `mod_modem_des` tinyint(1) NOT NULL DEFAULT 0,
  `firm_upgrade` tinyint(1) NOT NULL DEFAULT 0,
  `mod_warn_set` tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
/*!40101 SET character_set_client = @saved_cs_client */;

--
-- Dumping data for table `users`
--

LOCK TABLES `users` WRITE;
/*!40000 ALTER TABLE `users` DISABLE KEYS */;
/*!40000 ALTER TABLE `users` ENABLE KEYS */;
UNLOCK TABLES;
/*!40103 SET TIME_ZONE=@OLD_TIME_ZONE */;

/*!40101 SET SQL_MODE=@OLD_SQL_MODE */;
/*!40014 SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS */;
/*!40014 SET UNIQUE_CHECKS=@OLD_UNIQUE_CHECKS */;
/*!40101 SET CHARACTER_SET_CLIENT=@OLD_CHARACTER_SET_CLIENT */;
/*!40101 SET CHARACTER_SET_RESULTS=@OLD_CHARACTER_SET_RESULTS */;
/*!40101 SET COLLATION_CONNECTION=@OLD_COLLATION_CONNECTION */;
/*!40111 SET SQL_NOTES=@OLD_SQL_NOTES */;

-- Dump completed on 2026-12-17 17:04:57
