-- The stand-in's tables (H2 types for the Informix ones: TEXT is CLOB, BYTE is BLOB).
DROP TABLE IF EXISTS orders;
CREATE TABLE orders (num INTEGER PRIMARY KEY, amount DECIMAL(8,2), code CHAR(5), note VARCHAR(40),
  shipped DATE, stamp TIMESTAMP);
INSERT INTO orders VALUES (1, 10.50, 'A', 'first', DATE '2024-01-31', TIMESTAMP '2024-01-31 10:20:30'),
  (2, 20.00, 'B', 'pipe|semi;back\slash', DATE '2024-02-29', TIMESTAMP '2024-02-29 23:59:59'),
  (3, NULL, NULL, NULL, NULL, NULL);
DROP TABLE IF EXISTS docs;
CREATE TABLE docs (id INTEGER, body CLOB, pic BLOB);
