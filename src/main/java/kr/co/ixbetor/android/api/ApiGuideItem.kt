/*
 * Groups one guide's id and name with its MGuideInfo images.
 */
package kr.co.ixbetor.android.api

data class ApiGuideItem(
    val guide_id: Int,
    val name: String,
    val images: List<MGuideInfo>,
)
