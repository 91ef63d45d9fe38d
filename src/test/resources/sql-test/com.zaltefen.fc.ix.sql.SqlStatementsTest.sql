# SQL of the module SqlStatementsTest, found by StatementManager.getStatementString
note=select note from orders where num = ?
