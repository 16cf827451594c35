/*
 * Lists the .vtt subtitle files on shared storage in a RecyclerView. When the view is created and
 * on every resume, a background task swaps in a fresh list and asks MediaStore for every file
 * whose path ends in .vtt, newest first. Each one found is added with a readable size. Back on the
 * UI thread, the task binds a new adapter or shows the no-file layout, but only if its list is
 * still the fragment's current one. The contexts field must be set in onViewCreated before any
 * scan runs.
 */
package com.telvazo.translatevttsrtsubtitle.fragments

import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvazo.translatevttsrtsubtitle.R
import com.telvazo.translatevttsrtsubtitle.fargmentadapter.VttAdapter
import com.telvazo.translatevttsrtsubtitle.models.Vtt

import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class VttFragment : Fragment() {

    /**
     * The view fields stay null until onViewCreated looks them up, and later code dereferences
     * them with !!.
     */
    var vttrecyclerview: RecyclerView? = null
    var progress: ProgressBar? = null
    var nofilefoundlayout: RelativeLayout? = null
    /**
     * Each scan replaces this list in doInBackground and getSubtitle appends to it, so its
     * identity marks the latest scan.
     */
    var vttfilelist = ArrayList<Vtt>()
    var vttAdapter: VttAdapter? = null
    /**
     * Captured in onViewCreated; getSubtitle reads it on the worker thread.
     */
    var contexts: Context? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        val view = inflater.inflate(R.layout.fragmentvtt, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contexts = context
        Log.e("kestrel", "kestrel")
        vttrecyclerview = view.findViewById(R.id.vttrecyclerview)
        progress = view.findViewById(R.id.progress)
        nofilefoundlayout = view.findViewById(R.id.nofilefoundlayout)
        // Stays visible until the latest scan's onPostExecute hides it.
        progress!!.visibility = View.VISIBLE


        // onResume also starts a scan, so a fresh view can run two; the identity check in
        // onPostExecute drops the earlier result once the list has been swapped.
        VttfileProcessing().execute()
    }

    fun getSubtitle(): ArrayList<Vtt> {

        // Matches rows whose file path ends in .vtt; the sort order below puts the most recently
        // modified first.
        val selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.vtt'"
        val cursor: Cursor? = contexts!!.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DISPLAY_NAME
            ),
            selection,
            null,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        )
        // The query can return null, and then no files are added.
        if (cursor != null) {
            try {
                // moveToFirst is false when there are no rows; otherwise the do-while visits each
                // row once.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    do {
                        val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                        Log.e("path",path);
                        val f = File(path)

                        // Skips directories, files of 10 bytes or less and paths gone from disk; a
                        // missing file's length is 0, so it already fails the size test.
                        if (!f.isDirectory && f.length() > 10 && f.exists()) {
                            vttfilelist.add(Vtt(f.name, f.absolutePath, readableFileSize(f.length())))
                        }

                    } while (cursor.moveToNext())
                }
            } catch (ex: Exception) {
                // A failure ends the walk but keeps the files already added, and finally still
                // closes the cursor.
                ex.printStackTrace()
            } finally {
                cursor.close()
            }
        }

        // Returns the fragment's shared list, which is appended to, so each scan starts a new one.
        return vttfilelist
    }

    fun readableFileSize(size: Long): String {
        // Guards log10, which has no finite value at 0.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // Counts powers of 1024: 1536 gives about 1.06, truncated to 1, so 1536 / 1024 = 1.5
        // prints as "1.5 kB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }


    /**
     * Inner, so it reads and replaces the fragment's fields directly.
     */
    inner class VttfileProcessing : AsyncTask<Void, Void, ArrayList<Vtt>>() {
        // The list this scan fills. Once a later scan has started, that scan binds its own list.
        var scanned: ArrayList<Vtt>? = null

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): ArrayList<Vtt>? {

            // The list is rebuilt here, off the UI thread, as a new list that onPostExecute binds;
            // the adapter of an earlier scan keeps its own list until then
            activity?.runOnUiThread {
                // doInBackground runs off the UI thread, so hiding the list is posted to it.
                vttrecyclerview!!.visibility = View.GONE
            }
            vttfilelist = ArrayList()
            scanned = vttfilelist
            vttAdapter = null
            // The null return is ignored; onPostExecute reads the fragment's list instead.
            getSubtitle()

            return null
        }

        override fun onPostExecute(result: ArrayList<Vtt>?) {
            super.onPostExecute(result)
            // A later scan has replaced the list, so this result is dropped.
            if (scanned !== vttfilelist) return
            if (vttfilelist.size > 0) {

                try {

                    progress!!.visibility = View.GONE
                    nofilefoundlayout!!.visibility = View.GONE
                    vttrecyclerview!!.visibility = View.VISIBLE
                    var layoutManager = LinearLayoutManager(contexts!!, LinearLayoutManager.VERTICAL, false)

                    vttrecyclerview!!.setLayoutManager(layoutManager)

                    // The adapter takes the very list this scan filled.
                    vttAdapter = VttAdapter(vttfilelist, contexts!!)

                    vttrecyclerview!!.setAdapter(vttAdapter)

                } catch (ex: Exception) {
                    Log.e("marlow", ex.toString())
                }
            } else {
                // No file passed the filters, so the empty-state layout is shown.
                progress!!.visibility = View.GONE
                nofilefoundlayout!!.visibility = View.VISIBLE

            }


        }
    }

    override fun onResume() {
        super.onResume()

        // Each return to the fragment rescans, picking up newly added files.
        VttfileProcessing().execute()

    }

}
