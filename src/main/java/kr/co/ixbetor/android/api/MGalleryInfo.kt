/*
 * Gallery image entry whose selection and click flags start false and image_id at -1.
 */
package kr.co.ixbetor.android.api

data class MGalleryInfo(
    val id: Int,
    val asset: String,
    var is_selected: Boolean = false,
    var is_clicked: Boolean = false,
    var image_id: Int = -1,
    var name: String = "",
    var image_watermark: String = "",
    var imageType: Int = 0
)
