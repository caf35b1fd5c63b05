// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (the app only declares fields of this type).
package net.sqlcipher.database;

public class SQLiteStatement {
}
