-- English rows of the content database (data/db.en)
INSERT INTO companies VALUES
 (10, 'Alpha Rods', 'Fishing rods and reels', 'alpha.png', 1, 1, 0),
 (11, 'Beta Boats', 'Inflatable and aluminium boats', '', 0, 1, 1),
 (12, 'Gamma Optics', 'Binoculars and rifle scopes', 'gamma.png', 0, 0, 0),
 (13, 'Delta Decoys', 'Duck and goose decoys', '', 0, 0, 0);
INSERT INTO ev_dates VALUES
 (300, 'Opening ceremony', 1804669200, 1804672800, '', '03.10.2027', ''),
 (301, 'Fly fishing workshop', 1804687200, 1804692600, '', '03.10.2027', ''),
 (302, 'Hunting dogs show', 1804762800, 1804766400, '', '03.11.2027', ''),
 (303, 'Closing talk', 1804788000, 1804791600, '', '03.11.2027', '');
INSERT INTO speakers VALUES
 (1, 'Ivan Petrov', 'Angling champion', 'petrov.png'),
 (2, 'Anna Smirnova', 'Wildlife biologist', 'smirnova.png');
INSERT INTO comp_search VALUES
 ('ALPHA RODS', 'FISHING RODS AND REELS', '10', '4'),
 ('BETA BOATS', 'INFLATABLE AND ALUMINIUM BOATS', '11', '4'),
 ('GAMMA OPTICS', 'BINOCULARS AND RIFLE SCOPES', '12', '4'),
 ('DELTA DECOYS', 'DUCK AND GOOSE DECOYS', '13', '4');
INSERT INTO event_search VALUES
 ('OPENING CEREMONY', 'WELCOME TO THE FAIR', 'ANNA SMIRNOVA', 'ORGANIZER', '300'),
 ('FLY FISHING WORKSHOP', 'CASTING FOR BEGINNERS', 'IVAN PETROV', 'ALPHA RODS', '301'),
 ('HUNTING DOGS SHOW', 'BREEDS AND TRAINING', 'ANNA SMIRNOVA', 'ORGANIZER', '302'),
 ('CLOSING TALK', 'WHAT THE SEASON BRINGS', 'IVAN PETROV', 'ORGANIZER', '303');
INSERT INTO info_categories VALUES
 (1, 0, 'Visitor guide', 'guide.html', 0, 1),
 (2, 0, 'Opening hours', 'hours.html', 0, 2);
