# SQL beside the class, loaded by StatementManager.loadStatements(this, "orders.sql")
insert=insert into orders(num, note) values (?, ?)
