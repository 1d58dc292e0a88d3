// Stand-in for the OS's media provider (authority "media"), which Robolectric lacks. A run registers
// it with Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media").
// Each insert is a row of the values given plus _id and _data, its bytes a file in the cache dir.
package com.drasalor.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    private val rows = ConcurrentHashMap<Long, ContentValues>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    private fun row(uri: Uri) = runCatching { rows[ContentUris.parseId(uri)] }.getOrNull()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        val dir = File(context!!.cacheDir, "media-store").apply { mkdirs() }
        rows[id] = ContentValues(values ?: ContentValues()).apply {
            put(MediaStore.MediaColumns._ID, id)
            put(MediaStore.MediaColumns.DATA, File(dir, "$id").absolutePath)
        }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw java.io.FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(
            File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode)
        )
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = runCatching { rows.remove(ContentUris.parseId(uri)) }.getOrNull() ?: return 0
        File(row.getAsString(MediaStore.MediaColumns.DATA)).delete()
        return 1
    }

    /**
     * Selection, arguments and sort are ignored, and only a URI ending in a row id yields a row.
     * The platform's media provider instead filters a collection URI by the selection.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?
    ): Cursor {
        val row = row(uri)
        val columns = projection ?: row?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { row?.let { r -> addRow(columns.map { r.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = row(uri)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
