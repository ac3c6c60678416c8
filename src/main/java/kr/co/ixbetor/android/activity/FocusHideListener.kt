/*
 * Hides the camera guide's focus indicator once its animation finishes; the start and repeat
 * callbacks do nothing.
 */
package kr.co.ixbetor.android.activity

import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener

internal class FocusHideListener(private val guide: ActivityCameraGuide) : AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        guide.binding.ivFocus.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
