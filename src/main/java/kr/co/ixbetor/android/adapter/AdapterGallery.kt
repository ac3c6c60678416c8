/*
 * Shows a list of MGalleryInfo entries as cells in a RecyclerView. Position 0 is always drawn as a
 * camera cell, and every other position loads its asset through Glide. onCreateViewHolder inflates
 * item_gallery_cell and gives each holder the shared click callback. onBindViewHolder passes the
 * item at that position to ItemViewHolder.bind, which resets the cell and then sets the check,
 * name, background and mask views from imageType, is_clicked and is_selected. Taps on the
 * background view report the bound position through itemClick, so the caller decides what a tap
 * changes.
 */
package kr.co.ixbetor.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.api.MGalleryInfo

/**
 * dataList is kept by reference, not copied, so the adapter shows the caller's later changes to it
 * once the caller notifies the adapter.
 */
class AdapterGallery(
    private val context: Context,
    private val dataList: ArrayList<MGalleryInfo>,
    private val itemClick: ((Int) -> Unit)
) : RecyclerView.Adapter<AdapterGallery.ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_gallery_cell, parent, false)
        return ItemViewHolder(itemView, itemClick)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        dataList[position].let {
            holder.bind(position, it, context)
        }
    }

    /**
     * Returns the item's id as a Long; RecyclerView uses it only when stable ids are enabled on
     * the adapter.
     */
    override fun getItemId(position: Int): Long {
        return dataList[position].id.toLong()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The views are looked up once, when the holder is created, so bind only changes their state.
     */
    inner class ItemViewHolder(itemView: View, val itemClick: ((Int) -> Unit)) :
        RecyclerView.ViewHolder(itemView) {

        private val vBackG = itemView.findViewById<View>(R.id.vBackG)
        private val ivPhoto = itemView.findViewById<ImageView>(R.id.ivPhoto)
        private val ivMask = itemView.findViewById<ImageView>(R.id.ivMask)
        private val ivCamera = itemView.findViewById<ImageView>(R.id.ivCamera)
        private val ivCheck = itemView.findViewById<ImageView>(R.id.ivCheck)
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)

        /**
         * Position 0 is drawn as the camera cell whatever info holds; every other position uses
         * info's fields.
         */
        fun bind(position: Int, info: MGalleryInfo, context: Context) {
            // 최초 이미지
            if (position == 0) {
                // Every view is reset on each bind because holders are recycled. Otherwise a
                // camera cell could keep a check mark or name from an earlier photo, or its load.
                Glide.with(context).clear(ivPhoto)
                ivPhoto.setImageBitmap(null)
                ivCheck.visibility = View.GONE
                tvName.visibility = View.GONE
                ivMask.setImageBitmap(null)
                ivCamera.visibility = View.VISIBLE
                ivMask.visibility = View.GONE
                vBackG.setBackgroundResource(0)
            } else {
                // All overlays are hidden and cleared first, so only the branches below turn views
                // back on. An item with is_clicked and is_selected both false ends up showing just
                // its photo.
                ivCamera.visibility = View.GONE
                ivCheck.visibility = View.GONE

                tvName.visibility = View.GONE
                ivPhoto.setImageBitmap(null)
                ivMask.setImageBitmap(null)
                ivMask.visibility = View.GONE
                vBackG.setBackgroundResource(0)
                // DiskCacheStrategy.DATA caches the fetched source data on disk rather than the
                // transformed result.
                Glide.with(context)
                    .load(info.asset)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(ivPhoto)
                // When imageType is 5, only is_selected counts. It shows the name, the highlighted
                // background and ivMask, but loads no watermark into ivMask, which was cleared to
                // null above.
                when(info.imageType) {
                    5 -> {
                        if(info.is_selected) {
                            tvName.visibility = View.VISIBLE
                            tvName.text = info.name
                            vBackG.setBackgroundResource(R.drawable.bg_gallery_1)
                            ivMask.visibility = View.VISIBLE
                        }
                    }
                    else -> {
                        // For other types, is_clicked is checked before is_selected. An item with
                        // both true shows the check mark and highlighted background, but no name
                        // or watermark.
                        when {
                            info.is_clicked -> {
                                ivCheck.visibility = View.VISIBLE
                                vBackG.setBackgroundResource(R.drawable.bg_gallery_1)
                            }
                            info.is_selected -> {
                                tvName.visibility = View.VISIBLE
                                tvName.text = info.name
                                ivMask.visibility = View.VISIBLE
                                // The watermark goes into ivMask with the same disk cache strategy
                                // as the photo.
                                Glide.with(context).load(info.image_watermark).diskCacheStrategy(
                                    DiskCacheStrategy.DATA).into(ivMask)
                            }
                        }
                    }
                }
            }

            // The listener is replaced on every bind, so it reports the position given to this
            // bind. A tap on the camera cell reports 0.
            vBackG.setOnClickListener {
                itemClick(position)
            }
        }

    }
}
