package com.telvazo.translatevttsrtsubtitle.fragments

import android.content.Context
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
import com.telvazo.translatevttsrtsubtitle.fargmentadapter.SrtAdapter
import com.telvazo.translatevttsrtsubtitle.models.Srt

import java.io.File
import java.text.DecimalFormat

class SrtFragment:Fragment() {
    var nofilefoundlayout: RelativeLayout?=null
    var progress: ProgressBar?=null
    var contexts: Context?=null
    var srtAdapter:SrtAdapter?=null
    var srtrecyclerview:RecyclerView?=null
    var srtfilelist = arrayListOf<Srt>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragmentsrt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contexts = context
        srtrecyclerview = view.findViewById(R.id.srtrecyclerview)
        progress = view.findViewById(R.id.progress)
        nofilefoundlayout= view.findViewById(R.id.nofilefoundlayout)

        progress!!.visibility=View.VISIBLE
        SrtfileProcessing().execute()
    }

    override fun onResume() {
        super.onResume()
        // onViewCreated also starts a scan, so the first display runs two scans. Each one fills
        // a new srtfilelist, so rows are not doubled.
        SrtfileProcessing().execute()
    }
    inner class SrtfileProcessing : AsyncTask<Void?, Void?, ArrayList<Srt>?>(){
        // The list this scan fills. Once a later scan has started, that scan binds its own list.
        var scanned: ArrayList<Srt>? = null

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Srt>? {
            // The query runs here, off the main thread, into a new list: the adapter of an earlier
            // scan keeps its own list until onPostExecute binds this one. A fragment that has left
            // its activity only gets the list filled.
            activity?.runOnUiThread {

                srtrecyclerview!!.visibility=View.GONE
            }
            srtfilelist = arrayListOf()
            scanned = srtfilelist
            srtAdapter=null
            getSubtitle()
            // The result is not used. onPostExecute reads srtfilelist directly.
            return null
        }

        override fun onPostExecute(result: ArrayList<Srt>?) {
            super.onPostExecute(result)
            if (scanned !== srtfilelist) return
            // An empty list shows nofilefoundlayout in place of the list.
            if (srtfilelist.size>0){
                try{
                    progress!!.visibility=View.GONE
                    nofilefoundlayout!!.visibility=View.GONE
                    srtrecyclerview!!.visibility=View.VISIBLE
                    // The layout manager and adapter are rebuilt on every scan, since srtAdapter
                    // was set to null before the query.
                    val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(contexts!!, LinearLayoutManager.VERTICAL, false)
                    srtrecyclerview!!.layoutManager =layoutManager

                    srtAdapter = SrtAdapter(srtfilelist, contexts!!)
                    srtrecyclerview!!.adapter = srtAdapter
                }
                catch (e:java.lang.Exception){
                    Log.e("fenwick",e.toString())
                }
            }
            else{
                progress!!.visibility=View.GONE
                nofilefoundlayout!!.visibility=View.VISIBLE
            }

        }
    }
    /**
     * Appends every .srt file path to srtfilelist, newest modified first, and returns that same
     * list.
     */
    fun getSubtitle(): ArrayList<Srt> {

        // Columns to return: path, size and display name
        val projection = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME
        )

        // Match on the file path
        val selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.srt'"

        // Query for all SRT files
        contexts!!.contentResolver.query(
            MediaStore.Files.getContentUri("external"),  // The content URI of the external files collection
            projection,  // The columns to return
            selection,  // The filter on the file path
            null,  // The values to filter by
            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        ).use { cursor ->
            if (cursor != null) {
                try {
                    // The loop runs only when the cursor has rows and moveToFirst succeeds.
                    if (!(cursor.count <= 0 || !cursor.moveToFirst())) {
                        do {
                            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                            val sfolderpath = cursor.getString(column_index)
                            Log.e("path", sfolderpath)
                            val file = File(sfolderpath)
                            if (!file.isDirectory) {
                                // File.length() returns 0 for a missing file, so this check
                                // already drops paths that are gone; files of 10 bytes or less are
                                // skipped too.
                                if (file.length() > 10) {
                                    if (file.exists()) {
                                        srtfilelist.add(Srt(file.name, file.absolutePath, readableFileSize(file.length())))
                                    }
                                }
                            }
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    // An exception ends the scan, but rows added before it stay in the list.
                    e.printStackTrace()
                }
            }
        }
        return srtfilelist
    }

    fun readableFileSize(size: Long): String {
        // Returning early here keeps log10 away from 0 and negative sizes.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // Base-1024 exponent. For 1536, log10(1536)/log10(1024) ≈ 1.06, which truncates to 1,
        // giving "1.5 kB". For 1023 it is 0, giving "1,023 B".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / Math.pow(1024.0, digitGroups.toDouble())
        ) + " " + units[digitGroups]

    }
}
