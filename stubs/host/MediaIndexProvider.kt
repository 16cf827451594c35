/*
 * Stand-in for Android's media index (MediaStore's "external" files collection), which the device
 * provides and Robolectric does not. On each query it indexes the files under external storage into
 * an in-memory SQLite table and runs the query with the projection, selection, arguments and sort
 * order as given. The start and the tests register it for the authority "media".
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Every uri is answered from the same table, and writes are ignored: insert gives null and delete
 * and update report zero rows, whereas MediaStore stores them.
 */
class MediaIndexProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, _display_name TEXT, date_modified INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        db.delete("files", null, null)
        Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }.forEach { file ->
            db.insert("files", null, ContentValues().apply {
                put("_data", file.absolutePath)
                put("_size", file.length())
                put("_display_name", file.name)
                put("date_modified", file.lastModified() / 1000)
            })
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
