// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException, raised for platform SQLite failures.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }

    /** Turns a platform SQLite failure into this type, keeping constraint failures apart. */
    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        SQLiteException out = e instanceof android.database.sqlite.SQLiteConstraintException
                ? new SQLiteConstraintException(e.getMessage()) : new SQLiteException(e.getMessage());
        out.initCause(e);
        return out;
    }
}
