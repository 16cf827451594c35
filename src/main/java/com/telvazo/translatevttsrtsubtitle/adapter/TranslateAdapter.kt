/*
 * Binds subtitle captions to rows that show each caption's ids, its start and end times, and its
 * translated text. Captions come from scriptlist and translations from scripttranslatelist, paired
 * by position, so the caption at index 3 shows the string at index 3.
 */
package com.telvazo.translatevttsrtsubtitle.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvazo.translatevttsrtsubtitle.R
import com.telvazo.translatevttsrtsubtitle.models.Caption

/**
 * The row count follows scriptlist alone, so scripttranslatelist needs at least as many entries,
 * or binding a later row throws an index error.
 */
class TranslateAdapter(
    var scriptlist: ArrayList<Caption>,var scripttranslatelist:ArrayList<String>,
    var context: Context
) :
    RecyclerView.Adapter<TranslateAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var serial: TextView =  itemView.findViewById(R.id.serial)
        var translate: TextView = itemView.findViewById(R.id.translate)
        var stime: TextView =  itemView.findViewById(R.id.stime)
        var etime: TextView =  itemView.findViewById(R.id.etime)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.translateadapter,parent,false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Prefixing an empty string turns ids into text whatever its type.
            holder.serial.text =""+scriptlist[position].ids
            // The translation is parsed as HTML and then turned back into a plain String, so tags
            // are dropped and entities decoded: "<i>Hi</i> &amp; bye" shows as "Hi & bye".
            holder.translate.text = ""+ Html.fromHtml(scripttranslatelist[position])
            holder.stime.text = scriptlist[position].stime
            holder.etime.text = scriptlist[position].etime
    }

    override fun getItemCount(): Int {
       return scriptlist.size
    }
}
