/*
 * Binding for the photo screen: the back button, the name, the two description texts and a
 * zoomable SubsamplingScaleImageView, each found once by id when the binding is built.
 */
package kr.co.ixbetor.android.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import kr.co.ixbetor.android.R;

/** Binding of layout/activity_photo.xml. */
public class ActivityPhotoBinding extends PlainDataBinding {
    public final View ivBack;
    public final TextView tvName;
    public final TextView tvDesc01;
    public final TextView tvDesc02;
    /**
     * Typed as the library's view, so a plain ImageView under R.id.image would throw
     * ClassCastException in the constructor.
     */
    public final SubsamplingScaleImageView image;

    public ActivityPhotoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        ivBack = root.findViewById(R.id.ivBack);
        tvName = root.findViewById(R.id.tvName);
        tvDesc01 = root.findViewById(R.id.tvDesc01);
        tvDesc02 = root.findViewById(R.id.tvDesc02);
        image = root.findViewById(R.id.image);
    }
}
