package net.sqlcipher.database;

/** Stand-in for SQLCipher's exception of the same name (the app only catches it). */
public class DatabaseObjectNotClosedException extends RuntimeException {
}
