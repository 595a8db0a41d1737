package sk.quabevan.aedict3.listitems

import android.support.v7.widget.RecyclerView

/**
 * View holder for [ItemView].
 */
internal class ItemViewHolder(val view: ItemView):RecyclerView.ViewHolder(view)
