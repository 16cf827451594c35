/*
 * Lists Vtt entries in a RecyclerView and opens TranslateScreen for a tapped row.
 * onCreateViewHolder inflates the vttadapter row and wraps it in ViewUi. onBindViewHolder copies
 * name, path and size from mylist at that position. It then sets a click listener that passes the
 * path and the type "vtt" in an Intent.
 */
package com.telvazo.translatevttsrtsubtitle.fargmentadapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvazo.translatevttsrtsubtitle.R
import com.telvazo.translatevttsrtsubtitle.TranslateScreen
import com.telvazo.translatevttsrtsubtitle.models.Vtt

class VttAdapter(var mylist:ArrayList<Vtt>,var context: Context): RecyclerView.Adapter<VttAdapter.ViewUi>() {

    /**
     * Looks up the row views once per holder, so each bind only sets text.
     */
    class ViewUi(itemView: View):RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var path: TextView = itemView.findViewById(R.id.path)
        var size: TextView = itemView.findViewById(R.id.size)
        var icon: ImageView = itemView.findViewById(R.id.icon)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewUi {
        // attachToRoot is false because RecyclerView attaches the row itself.
        var itemview = LayoutInflater.from(context).inflate(R.layout.vttadapter,parent,false)
        return ViewUi(itemview)
    }

    override fun getItemCount(): Int {
        return mylist.size
    }

    override fun onBindViewHolder(holder: ViewUi, position: Int) {
        Log.e("dalton","kjan")
        holder.name.setText(mylist[position].name)
        holder.path.setText(mylist[position].path)
        holder.size.setText(mylist[position].size)
        holder.itemView.setOnClickListener {
            var intent = Intent(context,TranslateScreen::class.java)
            intent.putExtra("path",mylist[position].path)
            // TranslateScreen receives "vtt" here, where SrtAdapter sends "srt" for the same extra
            // key.
            intent.putExtra("type","vtt")
            context.startActivity(intent)
        }
    }
}
