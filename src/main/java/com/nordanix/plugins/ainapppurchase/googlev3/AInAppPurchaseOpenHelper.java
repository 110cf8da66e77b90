/*
 * Opens ainapppurchase.db through SQLiteOpenHelper, which calls onCreate once, when the database
 * is first created.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "unconsumed" table: purchase tokens waiting to be consumed, each once.
 */
public class AInAppPurchaseOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "ainapppurchase.db";
    private static final int DATABASE_VERSION = 1;

    public AInAppPurchaseOpenHelper(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // UNIQUE makes a second insert of the same token fail, so each token is stored once.
        // AUTOINCREMENT hands out ids that are never reused.
        db.execSQL("CREATE TABLE unconsumed (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)");
    }

    /**
     * Raising DATABASE_VERSION would call this empty method and leave the schema unchanged.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Only one version exists.
    }
}
