-- Tables of the team chat server (MariaDB)

CREATE TABLE IF NOT EXISTS user (
    userID INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL UNIQUE,
    Vorname VARCHAR(255),
    Nachname VARCHAR(255),
    password VARCHAR(255),
    ProfilePicture MEDIUMBLOB,
    logout_timestamp TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS chatgroups (
    groupID INT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS roles (
    groupID INT NOT NULL,
    userID INT NOT NULL,
    role VARCHAR(32) NOT NULL,
    PRIMARY KEY (groupID, userID)
);

CREATE TABLE IF NOT EXISTS messages (
    messageID INT AUTO_INCREMENT PRIMARY KEY,
    groupID INT NOT NULL,
    userID INT NOT NULL,
    header VARCHAR(32),
    content TEXT,
    timeStamp DATETIME(3) NOT NULL,
    fileName VARCHAR(255),
    fileData LONGBLOB,
    isImage BOOLEAN
);

CREATE TABLE IF NOT EXISTS polls (
    pollID INT PRIMARY KEY,
    groupID INT NOT NULL,
    pollText TEXT,
    creationDate DATETIME(3) NOT NULL,
    expiringDate DATETIME(3) NOT NULL
);

-- value: 1 for, 0 against, NULL an abstention
CREATE TABLE IF NOT EXISTS votes (
    pollID INT NOT NULL,
    userID INT NOT NULL,
    value BOOLEAN,
    PRIMARY KEY (pollID, userID)
);

CREATE TABLE IF NOT EXISTS tasks (
    taskID INT AUTO_INCREMENT PRIMARY KEY,
    groupID INT NOT NULL,
    title VARCHAR(255),
    content TEXT,
    creationDate DATE,
    finishingDate DATE,
    state VARCHAR(32),
    userID INT
);
