package com.velsadex.slib.db;

/**
 * Sets up a database the first time it is opened, and moves it to a newer version.
 */
public interface SOnDbEventHandler {
    void onCreate(SDbQuery db);

    void onUpgrade(SDbQuery db, int oldVersion, int newVersion);
}
