/*
 * Opens etlarroz.db at schema version 1 and creates the sms table the first time the file is
 * opened; SMSModel stores replies through connect.
 */
package code43w.etlarroz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. It holds the sms table of query replies that SMSModel stores and loads.
 */
public class SQLite extends SQLiteOpenHelper {

    public SQLite(Context context) { super(context, "etlarroz.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet. The id column is filled by SQLite,
        // and the other five columns are text.
        database.execSQL("create table sms (id integer primary key autoincrement, code text, token text, address text, datetime text, body text)");
    }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
    /**
     * getWritableDatabase creates or opens the file, calling onCreate on first use. The helper
     * keeps the opened database, so later calls return the same connection.
     */
    public SQLiteDatabase connect() { return getWritableDatabase(); }
}
