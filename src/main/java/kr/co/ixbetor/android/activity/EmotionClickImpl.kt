/*
 * Receives which DialogEmotion button closed the dialog: 1 or 2.
 */
package kr.co.ixbetor.android.activity

interface EmotionClickImpl {
    fun onDismiss(idx : Int)
}
