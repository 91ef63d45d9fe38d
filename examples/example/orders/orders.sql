-- Schema and rows of the orders example, run by H2 when the alias "ordersdb" connects
-- (INIT=RUNSCRIPT in orders.properties). H2 stands in for the Informix server.
DROP TABLE IF EXISTS orders;
CREATE TABLE orders (num INTEGER PRIMARY KEY, item CHAR(15), qty INTEGER);
INSERT INTO orders VALUES (1, 'pencil', 10);
INSERT INTO orders VALUES (2, 'paper', 500);
