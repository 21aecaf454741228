-- update of 2026-12-10: a new text on top of the content page (10) and new opening hours (1015);
-- one statement per line
INSERT INTO contentelement VALUES (1021, 'text');
INSERT INTO contentelement_contentelement VALUES (1021, 10, 0);
INSERT INTO type VALUES (10210, '', 'line', 'Neu: Ab heute gibt es jeden Samstag eine Fuehrung durch den Dom.');
INSERT INTO type VALUES (10210, 'en', 'line', 'New: from today there is a guided tour of the cathedral every Saturday.');
INSERT INTO contentelement_type VALUES (1021, '10210');
REPLACE INTO type VALUES (10150, '', 'data', 'Mo-So 9-20 Uhr');
