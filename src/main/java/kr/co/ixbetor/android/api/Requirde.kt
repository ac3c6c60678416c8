/*
 * Immutable guide entry record sharing its seven fields and types with Option.
 */
package kr.co.ixbetor.android.api

data class Requirde(
    val guide_id: Int,
    val id: Int,
    val image_sample: String,
    val image_watermark: String,
    val is_required: Boolean,
    val name: String,
    val sort: String
)
