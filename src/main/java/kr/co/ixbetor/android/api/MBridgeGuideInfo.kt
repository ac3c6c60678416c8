/*
 * Parcelize generates the Parcelable code, so instances can travel in Intents and Bundles.
 */
package kr.co.ixbetor.android.api

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class MBridgeGuideInfo(
    var photoGuideId: Int,
    var imageUrl: String,
    var isEdit: Boolean,
    var isRequired: Boolean
) : Parcelable
