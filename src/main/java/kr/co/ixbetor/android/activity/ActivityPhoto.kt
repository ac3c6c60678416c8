/*
 * Shows one photo full-screen in a zoomable view, with a title and two description lines taken
 * from the launching intent's extras. A "uri" extra takes priority: Glide decodes it to a Bitmap
 * and passes it to the view once it is ready. Only when that extra is absent is an "imagePath"
 * extra passed to the view as a URI source. With neither extra the view stays empty.
 */
package kr.co.ixbetor.android.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.databinding.ActivityPhotoBinding

class ActivityPhoto : AppCompatActivity() {
    private lateinit var binding: ActivityPhotoBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_photo)
        binding.ivBack.setOnClickListener { finish() }
        binding.tvName.setText(intent.getStringExtra("title"))
        binding.tvDesc01.setText(intent.getStringExtra("name"))
        binding.tvDesc02.setText(intent.getStringExtra("description"))

        // Zoom is capped at five times, and the smallest scale fits the whole image inside the
        // view.
        binding.image.setMaxScale(5.0f)
        binding.image.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
        if (intent.hasExtra("uri")) {
            // Loading through the application context ties this request to the app's lifecycle
            // rather than to this activity's.
            Glide.with(applicationContext)
                .asBitmap()
                .load(intent.getStringExtra("uri"))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        binding.image.setImage(ImageSource.bitmap(resource))
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else if (intent.hasExtra("imagePath")) {
            val img = intent.getStringExtra("imagePath")
            binding.image.setImage(ImageSource.uri(img))
        }
    }

}
