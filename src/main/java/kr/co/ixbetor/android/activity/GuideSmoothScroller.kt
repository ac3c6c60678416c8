/*
 * Smooth scroller for the camera guide's list that aligns the target item with the start edge of
 * the list on both axes.
 */
package kr.co.ixbetor.android.activity

import androidx.recyclerview.widget.LinearSmoothScroller

class GuideSmoothScroller(guide: ActivityCameraGuide) : LinearSmoothScroller(guide) {
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }

    override fun getHorizontalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
