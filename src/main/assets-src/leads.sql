-- Leads, participants and messages of one location (copied to <locations><expo>/leads.sqlite).
CREATE TABLE leads (id INTEGER PRIMARY KEY AUTOINCREMENT, shortcode TEXT, barcode TEXT, comment TEXT, manager INTEGER,
                    zone INTEGER, entrence_type INTEGER, scan_id INTEGER, synched INTEGER, router_synched INTEGER,
                    time INTEGER, data TEXT, cellId TEXT);
CREATE TABLE data (shortcode TEXT, time INTEGER, data TEXT, synched INTEGER, barcode TEXT, synch_skipped INTEGER);
CREATE TABLE u_fulltext (uid TEXT, email TEXT, name TEXT, surname TEXT, c_name TEXT, category INTEGER);
CREATE VIRTUAL TABLE participants USING fts3(uid, name, surname, patronymic, c_name, position, category, barcode, text, visited);
CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, slug TEXT, fromU TEXT, toU TEXT, msg TEXT,
                       status INTEGER, time INTEGER, dir INTEGER);
CREATE INDEX messages_slug_ind ON messages (fromU, slug);
CREATE INDEX messages_dial_ind ON messages (fromU, toU);
CREATE INDEX messages_time_ind ON messages (fromU, time);
CREATE TABLE dialogs (oid TEXT, fromU TEXT, who TEXT, msg TEXT, status INTEGER, time INTEGER, dir INTEGER);
CREATE INDEX dialogs_oid_ind ON dialogs (oid);
CREATE INDEX dialogs_time_ind ON dialogs (fromU, time);
