/*
 * Modal dialog whose two buttons close it and report 1 or 2 to an EmotionClickImpl listener. Back
 * presses and outside taps cannot cancel it. setType must run before any tap, because the listener
 * is lateinit and a click without it throws.
 */
package kr.co.ixbetor.android.activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import kr.co.ixbetor.android.R

class DialogEmotion(context: Context)  : Dialog(context) {
    private var _type = 0
    private var _count = 0
    lateinit private var _confirmListener : EmotionClickImpl

    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setContentView(R.layout.dialog_emotion)

        findViewById<TextView>(R.id.btn_1).setOnClickListener {
            dismiss()
            _confirmListener.onDismiss(1)
        }
        findViewById<TextView>(R.id.btn_2).setOnClickListener {
            dismiss()
            _confirmListener.onDismiss(2)
        }
    }

    fun setType(type: Int, count: Int, listener: EmotionClickImpl) {
        _type = type
        _count = count
        _confirmListener = listener

        // Only type 2 rewrites the two text lines, putting count into the first one; other types
        // keep the layout's text.
        if (_type == 2) {
            val mTv1: TextView = findViewById(R.id.tv_1)
            val mTv2: TextView = findViewById(R.id.tv_2)
            mTv1.text = "감정사진을 " + _count + "장만 더 등록하면\n감정을 받을 수 있어요!"
            mTv2.text = "사진을 더 등록해보실래요?"
        }
    }
}
