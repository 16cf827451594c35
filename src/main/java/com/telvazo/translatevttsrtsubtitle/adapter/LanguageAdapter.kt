/*
 * Shows a list of languages in a RecyclerView. Each row has its display name, the flag at the same
 * index of flags, and a status icon that is shown only when the language code is in
 * languagedownloaded. Tapping a row passes the code, position and name to the hosting
 * TranslateScreen through changeLanguage. If context is any other kind of Context, taps do
 * nothing.
 */
package com.telvazo.translatevttsrtsubtitle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvazo.translatevttsrtsubtitle.R
import com.telvazo.translatevttsrtsubtitle.TranslateScreen

/**
 * mylist and flags are read by the same index, so flags needs at least as many entries as mylist.
 */
class LanguageAdapter(var mylist: List<TranslateScreen.Companion.LanguageEquality>, var flags: IntArray,var languagedownloaded:ArrayList<String>,
                      var context: Context) : RecyclerView.Adapter<LanguageAdapter.ViewUi>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapter.ViewUi {
        val view = LayoutInflater.from(context).inflate(R.layout.languageadapter,parent,false)
        return ViewUi(view)
    }

    override fun onBindViewHolder(holder: LanguageAdapter.ViewUi, position: Int) {
        holder.name.text  = mylist[position].displayName
        holder.icon.setImageResource(flags[position])
         if(checkDownload(mylist[position].code)){
             holder.status.visibility = View.VISIBLE
         }else{
             holder.status.visibility = View.GONE
         }
        holder.itemView.setOnClickListener {
            if(context is TranslateScreen) {
                val data = context   as TranslateScreen
                data.changeLanguage(
                    mylist[position].code,
                    position,
                    mylist[position].displayName
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return mylist.size
    }

    /**
     * Scans the list in order, comparing each entry to the code by exact string equality. With an
     * empty list, no row shows the status icon.
     */
    fun checkDownload(code:String):Boolean{
        for(i in 0..languagedownloaded.size-1){
            if(languagedownloaded[i]==code){
                return true
            }
        }
        return false
    }


    class ViewUi(itemView:View):RecyclerView.ViewHolder(itemView){
        var name: TextView = itemView.findViewById(R.id.name)
        var status: ImageView = itemView.findViewById(R.id.status)
        var icon: ImageView = itemView.findViewById(R.id.icon)
    }

}
