/*
 * Mutable per-item state that repeats Require's fields and adds a position, an is_selected flag
 * and a nullable image_shoot Bitmap.
 */
package kr.co.ixbetor.android.data

import android.graphics.Bitmap

class DataGuide(
    var position: Int,
    var guide_id: Int,
    var id: Int,
    var image_watermark: String,
    var image_sample: String,
    var name: String,
    var sort: String,
    var is_required: Boolean,
    var is_selected: Boolean,
    var image_shoot: Bitmap?
)
