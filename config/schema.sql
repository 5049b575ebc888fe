-- The database of the datasource ztnet (config/spider.cfg.xml) and of config/dbconfig.xml
CREATE DATABASE IF NOT EXISTS ztnet CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'poseidon'@'localhost' IDENTIFIED BY 'poseidon';
GRANT ALL PRIVILEGES ON ztnet.* TO 'poseidon'@'localhost';
USE ztnet;

-- read by ZTStd.main
DROP TABLE IF EXISTS employee;
CREATE TABLE employee (
	ID int PRIMARY KEY,
	NAME nvarchar(50),
	SALARY int
);
INSERT INTO employee VALUES (1, N'Zhang San', 5000), (2, N'Li Si', 6200), (3, N'Wang Wu', 4800);

-- the spider's keywords, read by Spider.main through the parameter keywordSql
DROP TABLE IF EXISTS keyword;
CREATE TABLE keyword (
	ID int PRIMARY KEY,
	KEYWORD nvarchar(100)
);
INSERT INTO keyword VALUES (1, N'poseidon'), (2, N'crawler'), (3, N'httpclient'), (4, N'digester'), (5, N'hibernate');
