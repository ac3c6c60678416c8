/*
 * Immutable record of one item: two ids, two image strings, a name, a sort string and an
 * is_required flag.
 */
package kr.co.ixbetor.android.api

data class Require(
    val guide_id: Int,
    val id: Int,
    val image_sample: String,
    val image_watermark: String,
    val is_required: Boolean,
    val name: String,
    val sort: String
)
