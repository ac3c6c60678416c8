/*
 * Shows MGuideInfo entries as guide cells, each with a label, a photo, a watermark overlay and a
 * close button. bind sets the background and label from isEdit, is_selected, is_required and
 * image_type. It then takes the photo from image first and url second. Taps on the cell and on the
 * close button return the bound position through two separate callbacks, itemClick and itemClose,
 * so the caller owns every state change.
 */
package kr.co.ixbetor.android.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.api.MGuideInfo

class AdapterGuide(
    private val context: Context, private val dataList: ArrayList<MGuideInfo>,
    private val itemClick: ((Int) -> Unit),
    private val itemClose: ((Int) -> Unit),
) : RecyclerView.Adapter<AdapterGuide.ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_guide_cell, parent, false)
        return ItemViewHolder(itemView, itemClick, itemClose)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        dataList[position].let {
            holder.bind(position, it, context)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Each holder keeps both callbacks so its two listeners can report taps separately.
     */
    inner class ItemViewHolder(itemView: View, val itemClick: ((Int) -> Unit),val itemClose: ((Int) -> Unit)) :
        RecyclerView.ViewHolder(itemView) {

        private val vBackG = itemView.findViewById<View>(R.id.vBackG)
        private val ivPhoto = itemView.findViewById<RoundedImageView>(R.id.ivPhoto)
        private val ivMask = itemView.findViewById<RoundedImageView>(R.id.ivMask)
        private val tvRequired = itemView.findViewById<TextView>(R.id.tvRequired)
        private val btnClose = itemView.findViewById<ImageView>(R.id.btnClose)

        fun bind(position: Int, info: MGuideInfo, context: Context) {
            // The selected state follows is_selected in both branches, including edit mode, whose
            // background ignores the flag.
            vBackG.isSelected = info.is_selected

            // isEdit takes priority over selection. Its label is white on bg_label_2 and stays
            // visible even when is_required is false.
            when {
                info.isEdit -> {
                    vBackG.setBackgroundResource(R.drawable.bg_guide_item_modify)
                    tvRequired.text = "수정"
                    tvRequired.setTextColor(Color.WHITE)
                    tvRequired.setBackgroundResource(R.drawable.bg_label_2)
                    tvRequired.visibility = View.VISIBLE
                }
                else -> {
                    if(info.is_selected) {
                        vBackG.setBackgroundResource(R.drawable.bg_guide_item_on)
                    } else {
                        vBackG.setBackgroundResource(R.drawable.bg_guide_item_off)
                    }
                    // An image_type of 1 gives the first label in white; any other value gives the
                    // second label in #8E96FF. Either label shows only when is_required is true.
                    tvRequired.text = if(info.image_type == 1) "필수" else "감정"
                    tvRequired.setTextColor(
                        if(info.image_type == 1)
                            Color.WHITE
                        else
                            Color.parseColor("#8E96FF")
                    )
                    tvRequired.setBackgroundResource(R.drawable.bg_label)
                    tvRequired.visibility = if (info.is_required) View.VISIBLE else View.GONE
                }
            }

            // The watermark is loaded for every item, with or without a photo.
            Glide.with(context).load(info.image_watermark).into(ivMask)
            // The close button is hidden first, so only the photo branches can show it, and only
            // for unselected items. For example, an item with a url and is_selected false shows
            // the button.
            btnClose.visibility = View.GONE
            when {
                // image is checked before url, so an item with both shows image.
                info.image != null -> {
                    Glide.with(context).load(info.image).into(ivPhoto)
                    btnClose.visibility = if(info.is_selected) View.GONE else View.VISIBLE
                }
                info.url != null -> {
                    Glide.with(context).load(info.url).into(ivPhoto)
                    btnClose.visibility = if(info.is_selected) View.GONE else View.VISIBLE
                }
                else -> {
                    // The photo and its pending load are cleared so a recycled cell doesn't show
                    // the previous guide's photo.
                    Glide.with(context).clear(ivPhoto)
                    ivPhoto.setImageBitmap(null)
                }
            }

            vBackG.setOnClickListener {
                itemClick(position)
            }

            // The close callback gets the same position as the cell tap, so the caller tells the
            // two apart only by which callback fires.
            btnClose.setOnClickListener {
                itemClose(position)
            }
        }

    }
}
