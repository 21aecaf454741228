/*
 * Prepared content database of the sample site (a small German tour of Bremen).
 * The build turns it into the asset that DBAdapter copies on first start:
 *   sqlite3 target/assets/cms.sqlite.mp3 < src/main/sql/cms.sql
 * Media files named here are served by the CMS stand-in (stubs/server/cms/app4destinations/,
 * images in its mdpi/ folder).
 *
 * Pages (the element whose children a screen shows) and other ids tests use:
 *   1     home page (button), ContentActivity: intro text 2, buttons 10 20 30 31 40 50 60 70,
 *         footer group 9 with the footer buttons 901 (map), 902 (notes), 903 (settings)
 *   10    content page (button), ContentActivity: one element of each kind, 1001-1020
 *         1001 text (web URL + e-mail), 1002 image with indoor POIs, 1003 slide, 1004 gallery,
 *         1005 imagerow, 1006 audio, 1007 video, 1008 link, 1009 web (HTML fragment),
 *         1010 web (info.html), 1011 telephone, 1012 sms, 1013 email, 1014 address,
 *         1015 opening, 1016 edittext, 1017 button to the child page 1017,
 *         1018 buttonrow (buttons 10181, 10182), 1019 buttonrow (functions 10191 addNote,
 *         10192 search), 1020 function addNote (poi_list, POI 2001)
 *   1017  child page (button) with text 10171
 *   20    list page (list "Sehenswuerdigkeiten", keywords Preis,Hoehe), ListActivity:
 *         POIs 2001 Rathaus, 2002 Dom, 2003 Roland, 2004 Schlachte, 2005 nextbike station,
 *         list 2006 Merkliste; each POI is a page itself (ContentActivity) with its texts
 *         20011 ... 20041; the Dom page has the buttonrow 20022 with the function 200221
 *         addNote (pref_name poi_list)
 *   2005  nextbike POI (icon aa.png): texts "Stationsnummer:" 20051 and "4711" 20052,
 *         function nextBikeAvailableBikes 20053
 *   2006  remembered places (list), EditableListActivity: editlist 20061, pref_name poi_list
 *   30    notes page (button), EditableListActivity: editlist 3001, pref_name note_list
 *   31    dates page (button), EditableListActivity: editlist 3101, pref_name kalender_list
 *   40    map page (button), MapActivity: map 4001 with location 40011, usermap 40012,
 *         POIs 2001-2003, tour 40013 (stops 2004, 400133 Boettcherstrasse without icon, 2002;
 *         edge 400134 with a hint at 400133),
 *         route 40014 (2001 to 2004), route 40015 (position, 2003, 400151 without coordinates)
 *   50    route finder (button), RouteGuideActivity: outdoor routeguide 5001 with routegraph
 *         50011 and the selects 50012 (from), 50013 (via), 50014 (to); "to" also offers
 *         500141 Hauptbahnhof (more than 1 km away) and 500142 Werder (on a track of its own)
 *   60    museum tour (button), RouteGuideActivity: indoor routeguide 6001 with routegraph
 *         60011 and the poi_indoor elements 60012 Eingang, 60013 Halle, 60014 Cafe (the stops
 *         are 60012 and 60014, the route leads through 60013)
 *   70    settings (button), PreferencesActivity: preferences 7001
 *
 * How the rows are written: each element is a row of el (id, name, parent, position); an
 * element placed under a second parent gets a second el row ("link"). Each value is a row of
 * val (element id, type name, value, English value). At the end they are copied into the app's
 * tables: every val row becomes a type row with language '' and, if it has an English value,
 * a second row with the same type id and language 'en'. The app loads both rows for 'en'
 * (type.language=? OR type.language='') and the later one wins in addChild; the index on
 * (id, language) returns '' before 'en', so English pages show the English value and German
 * pages the '' value.
 * Type ids: element id * 10 + the number of the value within its element (0 = first val row),
 * e.g. the home page headline is type 10, the text of 1001 is type 10011.
 * Values pass through Html.fromHtml in DBAdapter: line breaks are written <br>, and a literal
 * "<" or "&" must be written &lt; / &amp;.
 */

BEGIN TRANSACTION;

-- schema: QueryGenerator.getCreateTables()
DROP TABLE IF EXISTS preferences;
CREATE TABLE IF NOT EXISTS preferences (key varchar(45) NOT NULL, value tinytext, PRIMARY KEY (key));
DROP TABLE IF EXISTS contentelement;
CREATE TABLE IF NOT EXISTS contentelement (id int(11) NOT NULL, name varchar(45) DEFAULT NULL, PRIMARY KEY (id));
DROP TABLE IF EXISTS contentelement_contentelement;
CREATE TABLE IF NOT EXISTS contentelement_contentelement (id int(11) NOT NULL, parent_id int(11) NOT NULL, position int(10) DEFAULT NULL, PRIMARY KEY (id,parent_id));
DROP TABLE IF EXISTS contentelement_type;
CREATE TABLE IF NOT EXISTS contentelement_type (content_id int(11) NOT NULL, type_id varchar(45) NOT NULL, PRIMARY KEY (content_id,type_id));
DROP TABLE IF EXISTS type;
CREATE TABLE IF NOT EXISTS type (id int(11) NOT NULL, language varchar(45) NOT NULL DEFAULT '', name varchar(45) NOT NULL, value longtext, PRIMARY KEY (id,language));

-- date of this content; DataProvider.checkNewDBVersion asks the CMS for updates after it
INSERT INTO preferences VALUES ('db_date', '2026-12-01T10:00:00');

-- staging tables (TEMP: not stored in the database file)
CREATE TEMP TABLE el (id INTEGER NOT NULL, name TEXT NOT NULL, parent INTEGER, pos INTEGER);
CREATE TEMP TABLE val (cid INTEGER NOT NULL, name TEXT NOT NULL, value TEXT, value_en TEXT, tid INTEGER);
-- the type id scheme allows ten values per element
CREATE TEMP TRIGGER val_max BEFORE INSERT ON val
	WHEN (SELECT count(*) FROM val WHERE cid = NEW.cid) >= 10
	BEGIN SELECT RAISE(ABORT, 'more than ten values for one element'); END;


-- 1 home page ----------------------------------------------------------------------------------
INSERT INTO el VALUES (1, 'button', NULL, NULL);
INSERT INTO val VALUES (1, 'headline', 'Willkommen in Bremen', 'Welcome to Bremen', NULL);
INSERT INTO val VALUES (1, 'logo', 'logo.png', NULL, NULL);
INSERT INTO val VALUES (1, 'help', 'Tippen Sie auf einen Knopf, um eine Seite zu oeffnen.', 'Tap a button to open a page.', NULL);

INSERT INTO el VALUES (2, 'text', 1, 1);
INSERT INTO val VALUES (2, 'line', 'Willkommen! Diese Beispielseite zeigt alle Elemente der App.', 'Welcome! This sample site shows every element of the app.', NULL);

INSERT INTO el VALUES (10, 'button', 1, 2);
INSERT INTO val VALUES (10, 'label', 'Alle Elemente', 'All elements', NULL);
INSERT INTO val VALUES (10, 'headline', 'Alle Elemente', 'All elements', NULL);
INSERT INTO val VALUES (10, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO val VALUES (10, 'icon_active', 'knopf_aktiv.png', NULL, NULL);

INSERT INTO el VALUES (20, 'list', 1, 3);
INSERT INTO val VALUES (20, 'label', 'Sehenswuerdigkeiten', 'Sights', NULL);
INSERT INTO val VALUES (20, 'description', 'Fuenf Orte in der Altstadt', 'Five places in the old town', NULL);
INSERT INTO val VALUES (20, 'headline', 'Sehenswuerdigkeiten', 'Sights', NULL);
INSERT INTO val VALUES (20, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (20, 'sort', 'position', NULL, NULL);
INSERT INTO val VALUES (20, 'keywords', 'Preis,Hoehe', NULL, NULL);
INSERT INTO val VALUES (20, 'help', 'Im Menue nach Name, Entfernung, Preis oder Hoehe sortieren.', NULL, NULL);

INSERT INTO el VALUES (30, 'button', 1, 4);
INSERT INTO val VALUES (30, 'label', 'Notizen', 'Notes', NULL);
INSERT INTO val VALUES (30, 'headline', 'Notizen', 'Notes', NULL);
INSERT INTO val VALUES (30, 'icon', 'knopf.png', NULL, NULL);

INSERT INTO el VALUES (31, 'button', 1, 5);
INSERT INTO val VALUES (31, 'label', 'Termine', 'Dates', NULL);
INSERT INTO val VALUES (31, 'headline', 'Termine', 'Dates', NULL);

INSERT INTO el VALUES (40, 'button', 1, 6);
INSERT INTO val VALUES (40, 'label', 'Stadtplan', 'City map', NULL);
INSERT INTO val VALUES (40, 'headline', 'Stadtplan', 'City map', NULL);
INSERT INTO val VALUES (40, 'icon', 'knopf.png', NULL, NULL);

INSERT INTO el VALUES (50, 'button', 1, 7);
INSERT INTO val VALUES (50, 'label', 'Wegfinder', 'Route finder', NULL);
INSERT INTO val VALUES (50, 'headline', 'Wegfinder', 'Route finder', NULL);

INSERT INTO el VALUES (60, 'button', 1, 8);
INSERT INTO val VALUES (60, 'label', 'Museum', 'Museum', NULL);
INSERT INTO val VALUES (60, 'headline', 'Rundgang Museum', 'Museum tour', NULL);

INSERT INTO el VALUES (70, 'button', 1, 9);
INSERT INTO val VALUES (70, 'label', 'Einstellungen', 'Settings', NULL);
INSERT INTO val VALUES (70, 'headline', 'Einstellungen', 'Settings', NULL);

-- footer: a group is replaced by its children (DataProvider.replaceGroupsAndChilds); the group
-- is placed on the pages 1, 10, 20, 30 and 40
INSERT INTO el VALUES (9, 'group', 1, 99);
INSERT INTO el VALUES (9, 'group', 10, 99);
INSERT INTO el VALUES (9, 'group', 20, 99);
INSERT INTO el VALUES (9, 'group', 30, 99);
INSERT INTO el VALUES (9, 'group', 40, 99);
INSERT INTO val VALUES (9, 'label', 'Fusszeile', NULL, NULL);

INSERT INTO el VALUES (901, 'button', 9, 1);
INSERT INTO val VALUES (901, 'type', 'footer', NULL, NULL);
INSERT INTO val VALUES (901, 'label', 'Karte', 'Map', NULL);
INSERT INTO val VALUES (901, 'headline', 'Stadtplan', 'City map', NULL);
INSERT INTO val VALUES (901, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (4001, 'map', 901, 1);                        -- link

INSERT INTO el VALUES (902, 'button', 9, 2);
INSERT INTO val VALUES (902, 'type', 'footer', NULL, NULL);
INSERT INTO val VALUES (902, 'label', 'Notizen', 'Notes', NULL);
INSERT INTO val VALUES (902, 'headline', 'Notizen', 'Notes', NULL);
INSERT INTO val VALUES (902, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (3001, 'editlist', 902, 1);                   -- link

INSERT INTO el VALUES (903, 'button', 9, 3);
INSERT INTO val VALUES (903, 'type', 'footer', NULL, NULL);
INSERT INTO val VALUES (903, 'label', 'Einstellungen', 'Settings', NULL);
INSERT INTO val VALUES (903, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (7001, 'preferences', 903, 1);                -- link


-- 10 content page: one element of each kind ContentActivity shows ------------------------------
INSERT INTO el VALUES (1001, 'text', 10, 1);
INSERT INTO val VALUES (1001, 'bold', 'false', NULL, NULL);
INSERT INTO val VALUES (1001, 'line', 'Willkommen auf der Beispielseite. Mehr unter http://www.example.org oder per E-Mail an info@example.org.<br>Viel Spass in Bremen!', 'Welcome to the sample page. More at http://www.example.org or by e-mail to info@example.org.<br>Enjoy Bremen!', NULL);

INSERT INTO el VALUES (1002, 'image', 10, 2);
INSERT INTO val VALUES (1002, 'data', 'grundriss.png', NULL, NULL);
INSERT INTO val VALUES (1002, 'label', 'Grundriss des Museums', 'Floor plan of the museum', NULL);
INSERT INTO el VALUES (60012, 'poi_indoor', 1002, 1);               -- link: markers on the image
INSERT INTO el VALUES (60013, 'poi_indoor', 1002, 2);               -- link
INSERT INTO el VALUES (60014, 'poi_indoor', 1002, 3);               -- link

INSERT INTO el VALUES (1003, 'slide', 10, 3);
INSERT INTO val VALUES (1003, 'data', 'webcam.png', NULL, NULL);

INSERT INTO el VALUES (1004, 'gallery', 10, 4);
INSERT INTO el VALUES (10041, 'image', 1004, 1);
INSERT INTO val VALUES (10041, 'data', 'bild1.png', NULL, NULL);
INSERT INTO val VALUES (10041, 'label', 'Rathaus', NULL, NULL);
INSERT INTO el VALUES (10042, 'image', 1004, 2);
INSERT INTO val VALUES (10042, 'data', 'bild2.png', NULL, NULL);
INSERT INTO val VALUES (10042, 'label', 'Dom', NULL, NULL);
INSERT INTO el VALUES (10043, 'image', 1004, 3);
INSERT INTO val VALUES (10043, 'data', 'bild3.png', NULL, NULL);
INSERT INTO val VALUES (10043, 'label', 'Schlachte', NULL, NULL);

INSERT INTO el VALUES (1005, 'imagerow', 10, 5);
INSERT INTO el VALUES (10051, 'image', 1005, 1);
INSERT INTO val VALUES (10051, 'data', 'bild2.png', NULL, NULL);
INSERT INTO el VALUES (10052, 'image', 1005, 2);
INSERT INTO val VALUES (10052, 'data', 'bild3.png', NULL, NULL);

-- one file: Audio declares one "data" value, and addChild keeps only one of them
INSERT INTO el VALUES (1006, 'audio', 10, 6);
INSERT INTO val VALUES (1006, 'label_start', 'Rundgang anhoeren', 'Listen to the tour', NULL);
INSERT INTO val VALUES (1006, 'label_stop', 'Anhalten', 'Stop', NULL);
INSERT INTO val VALUES (1006, 'data', 'rundgang1.mp3', NULL, NULL);

INSERT INTO el VALUES (1007, 'video', 10, 7);
INSERT INTO val VALUES (1007, 'label_start', 'Film abspielen', 'Play film', NULL);
INSERT INTO val VALUES (1007, 'label_stop', 'Film anhalten', 'Stop film', NULL);
INSERT INTO val VALUES (1007, 'data', 'film.3gp', NULL, NULL);

INSERT INTO el VALUES (1008, 'link', 10, 8);
INSERT INTO val VALUES (1008, 'label', 'Webseite: ', 'Web site: ', NULL);
INSERT INTO val VALUES (1008, 'data', 'http://www.example.org/', NULL, NULL);

-- an HTML fragment: written with entities, Html.fromHtml turns them back into "<h3>..."
INSERT INTO el VALUES (1009, 'web', 10, 9);
INSERT INTO val VALUES (1009, 'data', '&lt;h3&gt;Hinweis&lt;/h3&gt;&lt;p&gt;Der Wochenmarkt ist heute bis 14 Uhr geoeffnet.&lt;/p&gt;', NULL, NULL);

INSERT INTO el VALUES (1010, 'web', 10, 10);
INSERT INTO val VALUES (1010, 'data', 'info.html', NULL, NULL);

INSERT INTO el VALUES (1011, 'telephone', 10, 11);
INSERT INTO val VALUES (1011, 'label', 'Telefon: ', 'Phone: ', NULL);
INSERT INTO val VALUES (1011, 'data', '0421 1234567', NULL, NULL);

INSERT INTO el VALUES (1012, 'sms', 10, 12);
INSERT INTO val VALUES (1012, 'label', 'SMS: ', NULL, NULL);
INSERT INTO val VALUES (1012, 'data', '0170 1234567', NULL, NULL);

INSERT INTO el VALUES (1013, 'email', 10, 13);
INSERT INTO val VALUES (1013, 'label', 'E-Mail: ', NULL, NULL);
INSERT INTO val VALUES (1013, 'data', 'info@example.org', NULL, NULL);

INSERT INTO el VALUES (1014, 'address', 10, 14);
INSERT INTO val VALUES (1014, 'data', 'Tourist-Info<br>Am Markt 21<br>28195 Bremen', NULL, NULL);

INSERT INTO el VALUES (1015, 'opening', 10, 15);
INSERT INTO val VALUES (1015, 'data', 'Mo-Fr 10-18 Uhr<br>Sa 10-14 Uhr', NULL, NULL);

INSERT INTO el VALUES (1016, 'edittext', 10, 16);
INSERT INTO val VALUES (1016, 'line', 'Ihre Notiz hier', 'Your note here', NULL);

INSERT INTO el VALUES (1017, 'button', 10, 17);
INSERT INTO val VALUES (1017, 'label', 'Zur Unterseite', 'To the sub page', NULL);
INSERT INTO val VALUES (1017, 'headline', 'Unterseite', 'Sub page', NULL);
INSERT INTO el VALUES (10171, 'text', 1017, 1);
INSERT INTO val VALUES (10171, 'line', 'Dies ist eine Unterseite der Beispielseite.', 'This is a sub page of the sample page.', NULL);

INSERT INTO el VALUES (1018, 'buttonrow', 10, 18);
INSERT INTO el VALUES (10181, 'button', 1018, 1);
INSERT INTO val VALUES (10181, 'label', 'Seite A', 'Page A', NULL);
INSERT INTO val VALUES (10181, 'headline', 'Seite A', 'Page A', NULL);
INSERT INTO val VALUES (10181, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (101811, 'text', 10181, 1);
INSERT INTO val VALUES (101811, 'line', 'Text der Seite A.', 'Text of page A.', NULL);
INSERT INTO el VALUES (10182, 'button', 1018, 2);
INSERT INTO val VALUES (10182, 'label', 'Seite B', 'Page B', NULL);
INSERT INTO val VALUES (10182, 'headline', 'Seite B', 'Page B', NULL);
INSERT INTO val VALUES (10182, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (101821, 'text', 10182, 1);
INSERT INTO val VALUES (101821, 'line', 'Text der Seite B.', 'Text of page B.', NULL);

-- functions in a buttonrow (setButtonRow makes them clickable buttons)
INSERT INTO el VALUES (1019, 'buttonrow', 10, 19);
INSERT INTO el VALUES (10191, 'function', 1019, 1);
INSERT INTO val VALUES (10191, 'function_name', 'addNote', NULL, NULL);
INSERT INTO val VALUES (10191, 'label', 'Notiz merken', 'Keep a note', NULL);
INSERT INTO val VALUES (10191, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO val VALUES (10191, 'pref_name', 'note_list', NULL, NULL);
INSERT INTO val VALUES (10191, 'data', 'Marktplatz besuchen', NULL, NULL);
INSERT INTO el VALUES (10192, 'function', 1019, 2);
INSERT INTO val VALUES (10192, 'function_name', 'search', NULL, NULL);
INSERT INTO val VALUES (10192, 'label', 'Suche', 'Search', NULL);
INSERT INTO val VALUES (10192, 'headline', 'Suche', 'Search', NULL);
INSERT INTO val VALUES (10192, 'data', 'Bitte einen Suchbegriff eingeben, z.B. Dom', 'Please enter a search term, e.g. Dom', NULL);

-- a function directly on the page: a button of its own; poi_list notes take the POI's texts
INSERT INTO el VALUES (1020, 'function', 10, 20);
INSERT INTO val VALUES (1020, 'function_name', 'addNote', NULL, NULL);
INSERT INTO val VALUES (1020, 'label', 'Rathaus merken', 'Keep the town hall', NULL);
INSERT INTO val VALUES (1020, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO val VALUES (1020, 'pref_name', 'poi_list', NULL, NULL);
INSERT INTO el VALUES (2001, 'poi_outdoor', 1020, 1);               -- link


-- 20 list page: POIs with texts holding "keyword: value " for the keyword sort ------------------
INSERT INTO el VALUES (2001, 'poi_outdoor', 20, 1);
INSERT INTO val VALUES (2001, 'label', 'Rathaus', NULL, NULL);
INSERT INTO val VALUES (2001, 'description', 'Historisches Rathaus am Markt', NULL, NULL);
INSERT INTO val VALUES (2001, 'headline', 'Rathaus', NULL, NULL);
INSERT INTO val VALUES (2001, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (2001, 'latitude', '53.0757', NULL, NULL);
INSERT INTO val VALUES (2001, 'longitude', '8.8072', NULL, NULL);
INSERT INTO el VALUES (20011, 'text', 2001, 1);
INSERT INTO val VALUES (20011, 'line', 'Fuehrungen taeglich um 11 Uhr. Preis: 5 Euro pro Person. Hoehe: 40 m bis zum Dach.', NULL, NULL);

INSERT INTO el VALUES (2002, 'poi_outdoor', 20, 2);
INSERT INTO val VALUES (2002, 'label', 'Dom', NULL, NULL);
INSERT INTO val VALUES (2002, 'description', 'St. Petri Dom mit Turm', NULL, NULL);
INSERT INTO val VALUES (2002, 'headline', 'Dom', NULL, NULL);
INSERT INTO val VALUES (2002, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (2002, 'latitude', '53.0752', NULL, NULL);
INSERT INTO val VALUES (2002, 'longitude', '8.8090', NULL, NULL);
INSERT INTO el VALUES (20021, 'text', 2002, 1);
INSERT INTO val VALUES (20021, 'line', 'Turmbesteigung bis 17 Uhr. Preis: 2 Euro fuer den Turm. Hoehe: 98 m bis zur Spitze.', NULL, NULL);
-- a buttonrow makes its function a button; addNote with pref_name poi_list notes its first POI
INSERT INTO el VALUES (20022, 'buttonrow', 2002, 2);
INSERT INTO el VALUES (200221, 'function', 20022, 1);
INSERT INTO val VALUES (200221, 'function_name', 'addNote', NULL, NULL);
INSERT INTO val VALUES (200221, 'label', 'Merken', 'Remember', NULL);
INSERT INTO val VALUES (200221, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO val VALUES (200221, 'pref_name', 'poi_list', NULL, NULL);
INSERT INTO el VALUES (2002, 'poi_outdoor', 200221, 1);             -- link

INSERT INTO el VALUES (2003, 'poi_outdoor', 20, 3);
INSERT INTO val VALUES (2003, 'label', 'Roland', NULL, NULL);
INSERT INTO val VALUES (2003, 'description', 'Steinerne Figur auf dem Markt', NULL, NULL);
INSERT INTO val VALUES (2003, 'headline', 'Roland', NULL, NULL);
INSERT INTO val VALUES (2003, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (2003, 'latitude', '53.0760', NULL, NULL);
INSERT INTO val VALUES (2003, 'longitude', '8.8078', NULL, NULL);
INSERT INTO el VALUES (20031, 'text', 2003, 1);
INSERT INTO val VALUES (20031, 'line', 'Immer frei zugaenglich. Preis: 0 Euro. Hoehe: 10 m mit Sockel.', NULL, NULL);

INSERT INTO el VALUES (2004, 'poi_outdoor', 20, 4);
INSERT INTO val VALUES (2004, 'label', 'Schlachte', NULL, NULL);
INSERT INTO val VALUES (2004, 'description', 'Promenade an der Weser', NULL, NULL);
INSERT INTO val VALUES (2004, 'headline', 'Schlachte', NULL, NULL);
INSERT INTO val VALUES (2004, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (2004, 'latitude', '53.0745', NULL, NULL);
INSERT INTO val VALUES (2004, 'longitude', '8.8040', NULL, NULL);
INSERT INTO el VALUES (20041, 'text', 2004, 1);
INSERT INTO val VALUES (20041, 'line', 'Schiffe und Biergaerten am Ufer. Preis: 0 Euro. Hoehe: 3 m ueber der Weser.', NULL, NULL);

-- nextbike station: icon aa.png, the text after "Stationsnummer:" holds the station number,
-- the function without label and icon runs when the page opens (ViewCache.setCustom)
INSERT INTO el VALUES (2005, 'poi_outdoor', 20, 5);
INSERT INTO val VALUES (2005, 'label', 'Nextbike Marktplatz', NULL, NULL);
INSERT INTO val VALUES (2005, 'description', 'Leihraeder am Markt', NULL, NULL);
INSERT INTO val VALUES (2005, 'headline', 'Nextbike Marktplatz', NULL, NULL);
INSERT INTO val VALUES (2005, 'icon', 'aa.png', NULL, NULL);
INSERT INTO val VALUES (2005, 'latitude', '53.0762', NULL, NULL);
INSERT INTO val VALUES (2005, 'longitude', '8.8085', NULL, NULL);
INSERT INTO el VALUES (20051, 'text', 2005, 1);
INSERT INTO val VALUES (20051, 'line', 'Stationsnummer:', NULL, NULL);
INSERT INTO el VALUES (20052, 'text', 2005, 2);
INSERT INTO val VALUES (20052, 'line', '4711', NULL, NULL);
INSERT INTO el VALUES (20053, 'function', 2005, 3);
INSERT INTO val VALUES (20053, 'function_name', 'nextBikeAvailableBikes', NULL, NULL);

-- the remembered places: the poi_list notes, each referring to its POI page
INSERT INTO el VALUES (2006, 'list', 20, 6);
INSERT INTO val VALUES (2006, 'label', 'Merkliste', 'Remembered places', NULL);
INSERT INTO val VALUES (2006, 'description', 'Ihre gemerkten Orte', 'Your remembered places', NULL);
INSERT INTO val VALUES (2006, 'headline', 'Merkliste', 'Remembered places', NULL);
INSERT INTO val VALUES (2006, 'icon', 'knopf.png', NULL, NULL);
INSERT INTO el VALUES (20061, 'editlist', 2006, 1);
INSERT INTO val VALUES (20061, 'pref_name', 'poi_list', NULL, NULL);


-- 30 notes page ---------------------------------------------------------------------------------
INSERT INTO el VALUES (3001, 'editlist', 30, 1);
INSERT INTO val VALUES (3001, 'pref_name', 'note_list', NULL, NULL);
-- the select comes first: the text input is placed below it
INSERT INTO el VALUES (30011, 'input', 3001, 1);
INSERT INTO val VALUES (30011, 'type', 'select', NULL, NULL);
INSERT INTO val VALUES (30011, 'label', 'Kategorie', 'Category', NULL);
INSERT INTO el VALUES (300111, 'list', 30011, 1);
INSERT INTO val VALUES (300111, 'label', 'Einkauf', NULL, NULL);
INSERT INTO el VALUES (300112, 'list', 30011, 2);
INSERT INTO val VALUES (300112, 'label', 'Besichtigung', NULL, NULL);
INSERT INTO el VALUES (300113, 'list', 30011, 3);
INSERT INTO val VALUES (300113, 'label', 'Sonstiges', NULL, NULL);
INSERT INTO el VALUES (30012, 'input', 3001, 2);
INSERT INTO val VALUES (30012, 'type', 'text', NULL, NULL);
INSERT INTO val VALUES (30012, 'label', 'Hinzufuegen', 'Add', NULL);
INSERT INTO el VALUES (30013, 'note', 3001, 3);
INSERT INTO val VALUES (30013, 'data', 'Stadtplan besorgen', NULL, NULL);
INSERT INTO el VALUES (30014, 'note', 3001, 4);
INSERT INTO val VALUES (30014, 'radio', 'true', NULL, NULL);
INSERT INTO val VALUES (30014, 'data', 'Mit dem Bus fahren', NULL, NULL);
INSERT INTO el VALUES (30015, 'note', 3001, 5);
INSERT INTO val VALUES (30015, 'radio', 'true', NULL, NULL);
INSERT INTO val VALUES (30015, 'data', 'Mit dem Rad fahren', NULL, NULL);


-- 31 dates page: a note from the input row is a date note when its text is a date
-- ("2026-12-24 18:00") or a time ("18:00"); the note elements give plain texts only --------------
INSERT INTO el VALUES (3101, 'editlist', 31, 1);
INSERT INTO val VALUES (3101, 'pref_name', 'kalender_list', NULL, NULL);
INSERT INTO el VALUES (31011, 'input', 3101, 1);
INSERT INTO val VALUES (31011, 'type', 'select', NULL, NULL);
INSERT INTO val VALUES (31011, 'label', 'Termin', 'Date', NULL);
INSERT INTO el VALUES (310111, 'list', 31011, 1);
INSERT INTO val VALUES (310111, 'label', 'Stadtfuehrung', NULL, NULL);
INSERT INTO el VALUES (310112, 'list', 31011, 2);
INSERT INTO val VALUES (310112, 'label', 'Konzert', NULL, NULL);
INSERT INTO el VALUES (310113, 'list', 31011, 3);
INSERT INTO val VALUES (310113, 'label', 'Hafenrundfahrt', NULL, NULL);
INSERT INTO el VALUES (31012, 'input', 3101, 2);
INSERT INTO val VALUES (31012, 'type', 'text', NULL, NULL);
INSERT INTO val VALUES (31012, 'label', 'Eintragen', 'Enter', NULL);
INSERT INTO el VALUES (31013, 'note', 3101, 3);
INSERT INTO val VALUES (31013, 'data', 'Stadtfuehrung taeglich 11:00 Uhr am Rathaus', NULL, NULL);


-- 40 map page -----------------------------------------------------------------------------------
INSERT INTO el VALUES (4001, 'map', 40, 1);
INSERT INTO el VALUES (40011, 'location', 4001, 1);
INSERT INTO val VALUES (40011, 'label', 'Mein Standort', 'My position', NULL);
INSERT INTO val VALUES (40011, 'icon', 'standort.png', NULL, NULL);
INSERT INTO el VALUES (40012, 'usermap', 4001, 2);
INSERT INTO val VALUES (40012, 'data', 'stadtplan.png', NULL, NULL);
INSERT INTO val VALUES (40012, 'longitude_nw', '8.8000', NULL, NULL);
INSERT INTO val VALUES (40012, 'latitude_nw', '53.0800', NULL, NULL);
INSERT INTO val VALUES (40012, 'longitude_se', '8.8150', NULL, NULL);
INSERT INTO val VALUES (40012, 'latitude_se', '53.0720', NULL, NULL);
INSERT INTO el VALUES (2001, 'poi_outdoor', 4001, 3);               -- link
INSERT INTO el VALUES (2002, 'poi_outdoor', 4001, 4);               -- link
INSERT INTO el VALUES (2003, 'poi_outdoor', 4001, 5);               -- link
-- a trk value is a list of "longitude,latitude" points separated by spaces
INSERT INTO el VALUES (40013, 'tour', 4001, 6);
INSERT INTO val VALUES (40013, 'color', 'blue', NULL, NULL);
INSERT INTO el VALUES (400131, 'trk', 40013, 1);
INSERT INTO val VALUES (400131, 'trk', '8.8040,53.0745 8.8055,53.0750 8.8072,53.0757 8.8078,53.0760', NULL, NULL);
INSERT INTO el VALUES (400132, 'trk', 40013, 2);
INSERT INTO val VALUES (400132, 'trk', '8.8078,53.0760 8.8085,53.0756 8.8090,53.0752', NULL, NULL);
INSERT INTO el VALUES (2004, 'poi_outdoor', 40013, 3);              -- link: tour start
-- a stop without icon shows the marker of its place in the tour (yellow between start and end)
INSERT INTO el VALUES (400133, 'poi_outdoor', 40013, 4);
INSERT INTO val VALUES (400133, 'label', 'Boettcherstrasse', NULL, NULL);
INSERT INTO val VALUES (400133, 'description', 'Gasse zwischen Markt und Weser', NULL, NULL);
INSERT INTO val VALUES (400133, 'headline', 'Boettcherstrasse', NULL, NULL);
INSERT INTO val VALUES (400133, 'latitude', '53.0750', NULL, NULL);
INSERT INTO val VALUES (400133, 'longitude', '8.8055', NULL, NULL);
INSERT INTO el VALUES (4001331, 'text', 400133, 1);
INSERT INTO val VALUES (4001331, 'line', 'Kunsthandwerk und Museen in einer schmalen Gasse.', NULL, NULL);
INSERT INTO el VALUES (2002, 'poi_outdoor', 40013, 5);              -- link: tour end
-- an edge of the tour: coming near its point (the Boettcherstrasse) the map shows its hint
INSERT INTO el VALUES (400134, 'edge', 40013, 6);
INSERT INTO val VALUES (400134, 'distance', '30', NULL, NULL);
INSERT INTO el VALUES (400133, 'poi_outdoor', 400134, 1);           -- link
INSERT INTO el VALUES (4001342, 'text', 400134, 2);
INSERT INTO val VALUES (4001342, 'line', 'Hier geht es links in die Boettcherstrasse.', 'Turn left here into the Boettcherstrasse.', NULL);
-- a route is asked from the directions service, leg by leg
INSERT INTO el VALUES (40014, 'route', 4001, 7);
INSERT INTO val VALUES (40014, 'color', 'red', NULL, NULL);
INSERT INTO el VALUES (2001, 'poi_outdoor', 40014, 1);              -- link
INSERT INTO el VALUES (2004, 'poi_outdoor', 40014, 2);              -- link
-- a route from the device position: without a position its first leg shows location_not_found;
-- the meeting point has no coordinates, so the last leg shows route_not_found
INSERT INTO el VALUES (40015, 'route', 4001, 8);
INSERT INTO val VALUES (40015, 'color', 'magenta', NULL, NULL);
INSERT INTO el VALUES (40011, 'location', 40015, 1);                -- link
INSERT INTO el VALUES (2003, 'poi_outdoor', 40015, 2);              -- link
INSERT INTO el VALUES (400151, 'poi_outdoor', 40015, 3);
INSERT INTO val VALUES (400151, 'label', 'Treffpunkt', 'Meeting point', NULL);


-- 50 outdoor route finder: graph from trk tracks (tracks meeting at the same point connect),
-- the POIs are linked to their nearest track point; from/via/to selects ------------------------
INSERT INTO el VALUES (5001, 'routeguide', 50, 1);
INSERT INTO val VALUES (5001, 'color', 'green', NULL, NULL);
INSERT INTO val VALUES (5001, 'headline', 'Wegfinder', 'Route finder', NULL);
INSERT INTO el VALUES (50011, 'routegraph', 5001, 1);
INSERT INTO el VALUES (500111, 'trk', 50011, 1);
INSERT INTO val VALUES (500111, 'trk', '8.8040,53.0745 8.8055,53.0750 8.8072,53.0757', NULL, NULL);
INSERT INTO el VALUES (500112, 'trk', 50011, 2);
INSERT INTO val VALUES (500112, 'trk', '8.8072,53.0757 8.8078,53.0760 8.8085,53.0762', NULL, NULL);
INSERT INTO el VALUES (500113, 'tour', 50011, 3);
INSERT INTO val VALUES (500113, 'color', 'green', NULL, NULL);
INSERT INTO el VALUES (5001131, 'trk', 500113, 1);
INSERT INTO val VALUES (5001131, 'trk', '8.8078,53.0760 8.8085,53.0756 8.8090,53.0752', NULL, NULL);
INSERT INTO el VALUES (50012, 'input', 5001, 2);
INSERT INTO val VALUES (50012, 'type', 'select', NULL, NULL);
INSERT INTO val VALUES (50012, 'label', 'Von', 'From', NULL);
INSERT INTO el VALUES (50013, 'input', 5001, 3);
INSERT INTO val VALUES (50013, 'type', 'select', NULL, NULL);
INSERT INTO val VALUES (50013, 'label', 'Ueber', 'Via', NULL);
INSERT INTO el VALUES (50014, 'input', 5001, 4);
INSERT INTO val VALUES (50014, 'type', 'select', NULL, NULL);
INSERT INTO val VALUES (50014, 'label', 'Nach', 'To', NULL);
INSERT INTO el VALUES (2001, 'poi_outdoor', 50012, 1);              -- links: the options
INSERT INTO el VALUES (2002, 'poi_outdoor', 50012, 2);
INSERT INTO el VALUES (2003, 'poi_outdoor', 50012, 3);
INSERT INTO el VALUES (2004, 'poi_outdoor', 50012, 4);
INSERT INTO el VALUES (2001, 'poi_outdoor', 50013, 1);
INSERT INTO el VALUES (2002, 'poi_outdoor', 50013, 2);
INSERT INTO el VALUES (2003, 'poi_outdoor', 50013, 3);
INSERT INTO el VALUES (2004, 'poi_outdoor', 50013, 4);
INSERT INTO el VALUES (2001, 'poi_outdoor', 50014, 1);
INSERT INTO el VALUES (2002, 'poi_outdoor', 50014, 2);
INSERT INTO el VALUES (2003, 'poi_outdoor', 50014, 3);
INSERT INTO el VALUES (2004, 'poi_outdoor', 50014, 4);
-- the main station at the end of a track of its own that starts on 500112 (routes over 1 km),
-- and the Werder on a footpath that meets no other track (no route leads there)
INSERT INTO el VALUES (500114, 'trk', 50011, 4);
INSERT INTO val VALUES (500114, 'trk', '8.8085,53.0762 8.8100,53.0790 8.8120,53.0815 8.8133,53.0831', NULL, NULL);
INSERT INTO el VALUES (500115, 'trk', 50011, 5);
INSERT INTO val VALUES (500115, 'trk', '8.8060,53.0700 8.8080,53.0695', NULL, NULL);
INSERT INTO el VALUES (500141, 'poi_outdoor', 50014, 5);
INSERT INTO val VALUES (500141, 'label', 'Hauptbahnhof', 'Central station', NULL);
INSERT INTO val VALUES (500141, 'latitude', '53.0831', NULL, NULL);
INSERT INTO val VALUES (500141, 'longitude', '8.8133', NULL, NULL);
INSERT INTO el VALUES (500142, 'poi_outdoor', 50014, 6);
INSERT INTO val VALUES (500142, 'label', 'Werder', NULL, NULL);
INSERT INTO val VALUES (500142, 'latitude', '53.0697', NULL, NULL);
INSERT INTO val VALUES (500142, 'longitude', '8.8070', NULL, NULL);


-- 60 indoor route guide: the POIs under the routeguide are the stops (first to last); the graph
-- is made of edges between poi_indoor elements (x/y in percent of the layout plan), the route from
-- the entrance to the cafe leads through the hall; an edge with a text or audio gives the hint for
-- that step, one without gets the default text and the audio named after its ends (halle_from.mp3,
-- cafe_to.mp3) ---------------------------------------------------------------------------------------
INSERT INTO el VALUES (6001, 'routeguide', 60, 1);
INSERT INTO val VALUES (6001, 'color', 'red', NULL, NULL);
INSERT INTO val VALUES (6001, 'headline', 'Rundgang Museum', 'Museum tour', NULL);
INSERT INTO el VALUES (60011, 'routegraph', 6001, 1);
INSERT INTO el VALUES (600111, 'edge', 60011, 1);
INSERT INTO val VALUES (600111, 'distance', '10', NULL, NULL);
INSERT INTO el VALUES (60012, 'poi_indoor', 600111, 1);             -- link
INSERT INTO el VALUES (60013, 'poi_indoor', 600111, 2);             -- link
INSERT INTO el VALUES (6001113, 'text', 600111, 3);
INSERT INTO val VALUES (6001113, 'line', 'Gehen Sie geradeaus in die Halle.', 'Walk straight on into the hall.', NULL);
INSERT INTO el VALUES (6001114, 'audio', 600111, 4);
INSERT INTO val VALUES (6001114, 'data', 'hinweis.mp3', NULL, NULL);
INSERT INTO el VALUES (600112, 'edge', 60011, 2);
INSERT INTO val VALUES (600112, 'distance', '10', NULL, NULL);
INSERT INTO el VALUES (60013, 'poi_indoor', 600112, 1);             -- link
INSERT INTO el VALUES (60014, 'poi_indoor', 600112, 2);             -- link

INSERT INTO el VALUES (60012, 'poi_indoor', 6001, 2);
INSERT INTO val VALUES (60012, 'label', 'Eingang', NULL, NULL);
INSERT INTO val VALUES (60012, 'description', 'Haupteingang mit Kasse', NULL, NULL);
INSERT INTO val VALUES (60012, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (60012, 'layoutplan', 'grundriss.png', NULL, NULL);
INSERT INTO val VALUES (60012, 'x', '10', NULL, NULL);
INSERT INTO val VALUES (60012, 'y', '85', NULL, NULL);
-- the hall (no stop of the tour, a point of the graph)
INSERT INTO val VALUES (60013, 'label', 'Halle', NULL, NULL);
INSERT INTO val VALUES (60013, 'description', 'Grosse Ausstellungshalle', NULL, NULL);
INSERT INTO val VALUES (60013, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (60013, 'layoutplan', 'grundriss.png', NULL, NULL);
INSERT INTO val VALUES (60013, 'x', '50', NULL, NULL);
INSERT INTO val VALUES (60013, 'y', '50', NULL, NULL);
INSERT INTO el VALUES (60014, 'poi_indoor', 6001, 4);
INSERT INTO val VALUES (60014, 'label', 'Cafe', NULL, NULL);
INSERT INTO val VALUES (60014, 'description', 'Museumscafe', NULL, NULL);
INSERT INTO val VALUES (60014, 'icon', 'poi.png', NULL, NULL);
INSERT INTO val VALUES (60014, 'layoutplan', 'grundriss.png', NULL, NULL);
INSERT INTO val VALUES (60014, 'x', '85', NULL, NULL);
INSERT INTO val VALUES (60014, 'y', '15', NULL, NULL);


-- 70 settings -----------------------------------------------------------------------------------
INSERT INTO el VALUES (7001, 'preferences', 70, 1);


-- copy the staging rows into the app's tables -------------------------------------------------
UPDATE val SET tid = cid * 10 + (SELECT count(*) FROM val v WHERE v.cid = val.cid AND v.rowid < val.rowid);
INSERT INTO contentelement SELECT DISTINCT id, name FROM el;
INSERT INTO contentelement_contentelement SELECT id, parent, pos FROM el WHERE parent IS NOT NULL;
INSERT INTO type SELECT tid, '', name, value FROM val;
INSERT INTO type SELECT tid, 'en', name, value_en FROM val WHERE value_en IS NOT NULL;
INSERT INTO contentelement_type SELECT cid, tid FROM val;

DROP TABLE el;
DROP TABLE val;

COMMIT;
