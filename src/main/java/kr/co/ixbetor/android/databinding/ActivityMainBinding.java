/*
 * Binding for the main screen: it finds the web view, the frame around it, and the splash image
 * with its background frame by id, and it keeps the ActivityMain given as the layout variable
 * "activity".
 */
package kr.co.ixbetor.android.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.databinding.DataBindingComponent;
import kr.co.ixbetor.android.R;
import kr.co.ixbetor.android.activity.ActivityMain;

/** Binding of layout/activity_main.xml, with the variable "activity". */
public class ActivityMainBinding extends PlainDataBinding {
    public final WebView webView;
    public final FrameLayout webRoot;
    public final ImageView splashView;
    public final FrameLayout splashBGView;

    /**
     * Only stored and returned: PlainDataBinding's setVariable ignores every id and its
     * executeBindings does nothing, so setting this refreshes no view.
     */
    private ActivityMain mActivity;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        webView = root.findViewById(R.id.webView);
        webRoot = root.findViewById(R.id.webRoot);
        splashView = root.findViewById(R.id.splashView);
        splashBGView = root.findViewById(R.id.splashBGView);
    }

    public void setActivity(ActivityMain activity) {
        mActivity = activity;
    }

    public ActivityMain getActivity() {
        return mActivity;
    }
}
