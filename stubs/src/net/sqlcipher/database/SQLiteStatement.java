package net.sqlcipher.database;

/** Stand-in for SQLCipher's compiled statement, over Android's own SQLiteStatement. */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) { statement.bindNull(index); }

    public void bindLong(int index, long value) { statement.bindLong(index, value); }

    public void bindDouble(int index, double value) { statement.bindDouble(index, value); }

    public void bindString(int index, String value) { statement.bindString(index, value); }

    public int executeUpdateDelete() { return statement.executeUpdateDelete(); }

    public void close() { statement.close(); }
}
