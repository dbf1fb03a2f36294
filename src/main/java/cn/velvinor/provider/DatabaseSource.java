/*
 * Filled when the provider begins a transaction and read when it ends; once changed turns true it
 * stays true, and only then does a commit notify.
 */
package cn.velvinor.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The transaction a thread runs in an IydAbstractProvider: the databases it opened, by the name
 * they were registered under, and whether a write in it changed anything.
 */
public class DatabaseSource {

    final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
    boolean changed;

    /**
     * The database opened for that registered name in this transaction, or null.
     */
    public SQLiteDatabase getDatabase(String name) {
        // Null both for a name never registered and for one registered after this transaction
        // began.
        return databases.get(name);
    }
}
