-- SQLite schema of the PMES database. Column order matters: DBController inserts with
-- positional "values(?,...)" and reads columns by position.
-- Create the database with: sqlite3 /var/tmp/pmes/pmes.db < schema.sql

CREATE TABLE IF NOT EXISTS users (
    username TEXT PRIMARY KEY,
    password BLOB,
    salt BLOB
);

CREATE TABLE IF NOT EXISTS applications (
    name TEXT NOT NULL,
    image TEXT,
    location TEXT,
    path TEXT,
    executable TEXT,
    compss BOOLEAN,
    username TEXT NOT NULL,
    public BOOLEAN,
    wall INTEGER,
    disk REAL,
    cores INTEGER,
    memory REAL,
    maxvm INTEGER,
    minvm INTEGER,
    description TEXT,
    PRIMARY KEY (name, username)
);

CREATE TABLE IF NOT EXISTS arguments (
    name TEXT,
    def TEXT,
    prefix TEXT,
    optional BOOLEAN,
    application TEXT NOT NULL,
    position INTEGER NOT NULL,
    username TEXT NOT NULL,
    input BOOLEAN,
    PRIMARY KEY (username, application, position)
);

-- status and needs are Java-serialized objects; jsdl and monitor are XML documents.
CREATE TABLE IF NOT EXISTS jobs (
    id TEXT PRIMARY KEY,
    username TEXT,
    application TEXT,
    status BLOB,
    type TEXT,
    jsdl TEXT,
    monitor TEXT,
    needs BLOB,
    submitdate TEXT,
    startdate TEXT,
    finishdate TEXT,
    starttime INTEGER,
    finishtime INTEGER,
    elapsedtime INTEGER,
    project TEXT,
    resources TEXT,
    workingdir TEXT,
    errormsg TEXT,
    hostname TEXT,
    tmpdir TEXT,
    wallreached BOOLEAN
);

CREATE TABLE IF NOT EXISTS accounting (
    jobid TEXT PRIMARY KEY,
    username TEXT,
    application TEXT,
    type TEXT,
    status BLOB,
    requirements BLOB,
    numinputs INTEGER,
    numoutputs INTEGER,
    datain INTEGER DEFAULT 0,
    dataout INTEGER DEFAULT 0,
    price REAL DEFAULT 0,
    submitdate TEXT,
    startdate TEXT,
    finishdate TEXT,
    duration INTEGER DEFAULT 0
);

-- An endpoint is listed once per user: inserting it again (as registering an application
-- from a job does), or inserting no endpoint at all, leaves the table as it is.
CREATE TABLE IF NOT EXISTS storage (
    url TEXT NOT NULL ON CONFLICT IGNORE,
    username TEXT,
    UNIQUE (url, username) ON CONFLICT IGNORE
);

CREATE TABLE IF NOT EXISTS context_vars (
    k TEXT NOT NULL,
    v TEXT,
    username TEXT NOT NULL
);
