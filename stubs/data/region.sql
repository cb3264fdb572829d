-- Region database served as files/sqliteForAll/101/main.sqlite: the made-up town of Lindenfeld.
-- StubData runs this script with sqlite-jdbc when the stand-in server starts.
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (9);

CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT, map_name_ru TEXT, map_name_de TEXT, map_name_fr TEXT, map_name_es TEXT,
  map_name_pt TEXT, map_name_it TEXT, map_name_ja TEXT, map_name_zh TEXT, map_name_ko TEXT);
INSERT INTO map_list_first (map_id, map_name_en, map_name_ru, map_name_de) VALUES
  (1, 'Food and drink', 'Еда и напитки', 'Essen und Trinken'),
  (2, 'Sights', 'Достопримечательности', 'Sehenswürdigkeiten'),
  (3, 'Services', 'Услуги', 'Dienste'),
  (4, 'Transport', 'Транспорт', 'Verkehr');

CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, map_id INTEGER, map_name TEXT, map_icon TEXT, type_id TEXT,
  map_id_first INTEGER, map_name_en TEXT, map_name_ru TEXT, map_name_de TEXT, map_name_fr TEXT, map_name_es TEXT, map_name_pt TEXT,
  map_name_it TEXT, map_name_ja TEXT, map_name_zh TEXT, map_name_ko TEXT);
INSERT INTO map_list (map_id, type_id, map_id_first, map_name_en, map_name_ru, map_name_de) VALUES
  (201, '11', 1, 'Cafes', 'Кафе', 'Cafés'),
  (202, '16', 1, 'Restaurants', 'Рестораны', 'Restaurants'),
  (203, '4', 2, 'Attractions', 'Достопримечательности', 'Sehenswürdigkeiten'),
  (204, '20', 2, 'Beaches', 'Пляжи', 'Strände'),
  (205, '6', 3, 'Pharmacies', 'Аптеки', 'Apotheken'),
  (206, '1', 3, 'Markets', 'Рынки', 'Märkte'),
  (207, '27', 3, 'Fuel stations', 'Заправки', 'Tankstellen'),
  (208, '105', 4, 'Bus stations', 'Автовокзалы', 'Busbahnhöfe'),
  (209, '51', 4, 'Railway stations', 'Вокзалы', 'Bahnhöfe');
UPDATE map_list SET map_name = map_name_en;
UPDATE map_list SET map_name_fr = map_name_en, map_name_es = map_name_en, map_name_pt = map_name_en, map_name_it = map_name_en,
  map_name_ja = map_name_en, map_name_zh = map_name_en, map_name_ko = map_name_en;
UPDATE map_list_first SET map_name_fr = map_name_en, map_name_es = map_name_en, map_name_pt = map_name_en, map_name_it = map_name_en,
  map_name_ja = map_name_en, map_name_zh = map_name_en, map_name_ko = map_name_en;

CREATE TABLE author (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, authorId, author, authorUrl, license);
INSERT INTO author (authorId, author, authorUrl, license) VALUES
  ('1', 'Town archive of Lindenfeld', 'http://api.example/authors/1', '<a href="http://api.example/licenses/cc-by-sa">CC BY-SA</a>'),
  ('2', 'A. Walker', 'http://api.example/authors/2', '<a href="http://api.example/licenses/cc-by">CC BY</a>');

CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, icon_url, name NOT NULL, latitude FLOAT NOT NULL,
  longitude FLOAT NOT NULL, more_info_url, description, favorite BOOL DEFAULT 0, map_name TEXT, map_id INTEGER, recommended BOOL DEFAULT 0,
  user_point BOOL DEFAULT 0, server_id INTEGER, country, city, address, gallery, gallery_author TEXT, author TEXT, updated BOOL DEFAULT 0,
  lang TEXT DEFAULT 'zz', ratingPlus INTEGER DEFAULT 0, ratingMinus INTEGER DEFAULT 0, tel_ext TEXT, email, website, opening_hours,
  descriptionAuthor INTEGER, descriptionUrl TEXT);
INSERT INTO markers (server_id, map_id, name, latitude, longitude, address, description, gallery, gallery_author, ratingPlus, ratingMinus,
  tel_ext, email, website, opening_hours, descriptionAuthor, descriptionUrl) VALUES
  (5001, 203, 'Old Mill', 46.0162, 10.0208, 'Mill Street 4', 'A water mill from 1820, now a small museum.', 2, 1, 140, 3, '+00 100 200 301', 'mill@lindenfeld.example', 'http://api.example/sites/mill', '10:00-17:00', 1, 'http://api.example/licenses/cc-by-sa'),
  (5002, 203, 'Linden Church', 46.0248, 10.0160, 'Church Lane 2', 'Stone church with a wooden tower.', 1, 2, 85, 1, NULL, NULL, NULL, '09:00-18:00', 2, 'http://api.example/licenses/cc-by'),
  (5003, 203, 'Town Hall', 46.0153, 10.0204, 'Main Street 12', 'Town hall on the market square.', 1, 1, 60, 0, '+00 100 200 300', 'info@lindenfeld.example', 'http://api.example/sites/townhall', '08:00-16:00', 1, 'http://api.example/licenses/cc-by-sa'),
  (5004, 203, 'Lake Viewpoint', 46.0078, 10.0270, 'Lake Road 20', 'View over the lake from the south shore.', 1, 2, 120, 2, NULL, NULL, NULL, NULL, NULL, NULL),
  (5005, 204, 'South Beach', 46.0070, 10.0200, 'Lake Road 11', 'Sandy beach with a jetty.', 0, NULL, 30, 0, NULL, NULL, NULL, NULL, NULL, NULL),
  (5101, 201, 'Cafe Linde', 46.0151, 10.0180, 'Main Street 8', 'Coffee and cakes.', 0, NULL, 12, 1, '+00 100 200 310', NULL, NULL, '07:00-19:00', NULL, NULL),
  (5102, 201, 'Mill Cafe', 46.0170, 10.0202, 'Mill Street 6', 'Cafe next to the old mill.', 0, NULL, 8, 0, NULL, NULL, NULL, '09:00-18:00', NULL, NULL),
  (5103, 202, 'Lakeside Restaurant', 46.0080, 10.0150, 'Lake Road 5', 'Fish from the lake.', 0, NULL, 20, 2, '+00 100 200 320', NULL, 'http://api.example/sites/lakeside', '12:00-23:00', NULL, NULL),
  (5104, 202, 'Golden Linden', 46.0148, 10.0260, 'Main Street 20', 'Local kitchen.', 0, NULL, 15, 1, NULL, NULL, NULL, '11:00-22:00', NULL, NULL),
  (5201, 205, 'Town Pharmacy', 46.0152, 10.0230, 'Main Street 15', NULL, 0, NULL, 0, 0, '+00 100 200 330', NULL, NULL, '08:00-20:00', NULL, NULL),
  (5202, 206, 'Market Square', 46.0156, 10.0196, 'Main Street 10', 'Weekly market on Saturdays.', 0, NULL, 5, 0, NULL, NULL, NULL, 'Sa 07:00-13:00', NULL, NULL),
  (5203, 207, 'Lindenfeld Fuel', 46.0150, 10.0070, 'Main Street 1', NULL, 0, NULL, 0, 0, NULL, NULL, NULL, '24/7', NULL, NULL),
  (5301, 208, 'Lindenfeld Bus Station', 46.0149, 10.0300, 'Main Street 25', NULL, 0, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
  (5302, 209, 'Lindenfeld Station', 46.0060, 10.0125, 'Lake Road 1', NULL, 0, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO markers (server_id, map_id, name, latitude, longitude, address, description, gallery, gallery_author, ratingPlus, lang)
  SELECT server_id, map_id, 'Alte Mühle', latitude, longitude, address, 'Eine Wassermühle von 1820, heute ein kleines Museum.', gallery, gallery_author, ratingPlus, 'de'
  FROM markers WHERE server_id = 5001;
UPDATE markers SET map_name = (SELECT map_name_en FROM map_list WHERE map_list.map_id = markers.map_id), country = 'Examplia',
  city = 'Lindenfeld', author = 'Lindenfeld guide',
  icon_url = 'http://api.example/files/jsonsGuidePreview/101/pics/' || server_id || '/204x204.jpg',
  more_info_url = 'http://api.example/files/jsonsGuidePreview/101/info/' || server_id || '.json';

CREATE VIRTUAL TABLE markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61);
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers;

CREATE TABLE addr_search (latitude TEXT, longitude TEXT, msa_address TEXT, msa_search TEXT);
INSERT INTO addr_search (latitude, longitude, msa_address) VALUES
  ('46.01500', '10.00700', 'Main Street 1'), ('46.01500', '10.01800', 'Main Street 8'), ('46.01560', '10.01960', 'Main Street 10'),
  ('46.01530', '10.02040', 'Main Street 12'), ('46.01520', '10.02300', 'Main Street 15'), ('46.01480', '10.02600', 'Main Street 20'),
  ('46.01490', '10.03000', 'Main Street 25'), ('46.01620', '10.02080', 'Mill Street 4'), ('46.01700', '10.02020', 'Mill Street 6'),
  ('46.02100', '10.02000', 'Mill Street 14'), ('46.00600', '10.01250', 'Lake Road 1'), ('46.00800', '10.01500', 'Lake Road 5'),
  ('46.00700', '10.02000', 'Lake Road 11'), ('46.00780', '10.02700', 'Lake Road 20'), ('46.02480', '10.01600', 'Church Lane 2'),
  ('46.02500', '10.01300', 'Church Lane 7'), ('46.02000', '10.02750', 'Park Path 3');
-- searchable text: lower case words, then the words glued together
UPDATE addr_search SET msa_search = lower(msa_address) || ' ' || replace(lower(msa_address), ' ', '');

CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (latitude, longitude, msa_address, msa_search, tokenize=unicode61);
INSERT INTO addr_search_virtual SELECT latitude, longitude, msa_address, msa_search FROM addr_search;

CREATE TABLE hotels (id INTEGER PRIMARY KEY AUTOINCREMENT, name_ru TEXT, name_en TEXT, address_ru TEXT, address_en TEXT,
  latitude FLOAT, longitude FLOAT, server_id INTEGER);
INSERT INTO hotels (name_ru, name_en, address_ru, address_en, latitude, longitude, server_id) VALUES
  ('Отель Линде', 'Hotel Linde', 'Мейн-стрит 9', 'Main Street 9', 46.0152, 10.0185, 7001),
  ('Гостевой дом Озеро', 'Lake Guesthouse', 'Лейк-роуд 8', 'Lake Road 8', 46.0079, 10.0172, 7002),
  ('Мельничный отель', 'Mill Inn', 'Милл-стрит 10', 'Mill Street 10', 46.0190, 10.0201, 7003);
