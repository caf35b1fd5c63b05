// Stand-in for SQLCipher's net.sqlcipher.Cursor: the platform cursor type.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
