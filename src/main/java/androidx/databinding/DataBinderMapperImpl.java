package androidx.databinding;

import android.view.View;
import kr.co.ixbetor.android.R;
import kr.co.ixbetor.android.databinding.ActivityCameraGuideBinding;
import kr.co.ixbetor.android.databinding.ActivityMainBinding;
import kr.co.ixbetor.android.databinding.ActivityPhotoBinding;

/**
 * Written by hand in place of the class the data binding compiler generates: DataBindingUtil's
 * static initializer creates it to find the binding of each layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) return new ActivityMainBinding(component, view);
        if (layoutId == R.layout.activity_camera_guide) return new ActivityCameraGuideBinding(component, view);
        if (layoutId == R.layout.activity_photo) return new ActivityPhotoBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
