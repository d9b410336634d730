/*
 * Shows a list of RankingData entries in a RecyclerView, one recyclerview_ranking row per entry.
 * onCreateViewHolder inflates the row and wraps it in the inner holder, and onBindViewHolder hands
 * that holder the entry at the same position in list. On every bind the holder looks up its views
 * and writes rank, name, school, hometown and score as text. It also has Glide load a picture
 * whose address ends in the entry's id.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class RankingRecyclerViewAdapter (val list: List<RankingData>, val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Passing attachToRoot as false lets the RecyclerView add the row itself, while parent
        // still supplies the layout params.
        val view = inflater.inflate(R.layout.recyclerview_ranking,parent,false)
        return RecyclerViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates a RecyclerViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RecyclerViewHolder).bind(list[position],position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class RecyclerViewHolder(val view: View):RecyclerView.ViewHolder(view){
        fun bind(items:RankingData, position: Int){
            // ユーザIDが一致する画像の場合、GlideでURLから読み込み
            val imageview = view.findViewById<ImageView>(R.id.rankerpicImage)

            // The address is a fixed prefix plus the user id and ".jpg", so an id of 42 yields a
            // path ending in /42.jpg.
            val imageUrl = "https://vocabulary-images.example/app/vocabulary/image/" +
                    items.id +".jpg"
            // The same person icon is shown while the picture loads and again if the load fails.
            val options = RequestOptions()
                    .placeholder(R.drawable.ic_person_24dp)
                    .error(R.drawable.ic_person_24dp)
            Glide.with(context)
                    .load(imageUrl)
                    .apply(options)
                    .into(imageview)

            val ranknumbertext = view.findViewById<TextView>(R.id.ranknumText)
            ranknumbertext.text = items.rank

            val nametext = view.findViewById<TextView>(R.id.rankernameText)
            nametext.text = items.name

            val schooltext = view.findViewById<TextView>(R.id.schoolnameText)
            schooltext.text = items.school

            val hometownText = view.findViewById<TextView>(R.id.hometownText)
            hometownText.text = items.hometown

            val scoreText = view.findViewById<TextView>(R.id.scoreText)
            // score is an Int and must be turned into a string first, because passing an Int to
            // the text setter would be treated as a string resource id.
            scoreText.text = items.score.toString()


        }
    }
}
