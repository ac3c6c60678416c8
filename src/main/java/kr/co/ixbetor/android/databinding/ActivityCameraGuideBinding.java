/*
 * Holds direct references to the views of the camera guide screen, found once by id in the
 * inflated root, so the screen's code reads fields instead of searching the view tree.
 * DataBinderMapperImpl creates it for the activity_camera_guide layout id and passes that layout's
 * root view. The PlainDataBinding constructor tags the root with this binding before any lookup
 * runs. Each field is final and set exactly once in the constructor, and an id absent from the
 * layout leaves its field null.
 */
package kr.co.ixbetor.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import kr.co.ixbetor.android.R;

/** Binding of layout/activity_camera_guide.xml. */
public class ActivityCameraGuideBinding extends PlainDataBinding {
    /**
     * Fields declared as plain View offer only View members, such as visibility and click
     * listeners, unless they are cast.
     */
    public final View albumLbl;
    public final View albumView;
    public final View btnClose;
    public final View btnDone;
    public final View btnFlash;
    public final View btnGallery;
    public final TextView btnNext;
    public final View btnRefresh;
    public final TextView btnSave;
    public final View btnShoot;
    public final FrameLayout cameraPreview;
    public final RecyclerView cvAlbum;
    public final RecyclerView cvList;
    public final View ivFocus;
    public final ImageView ivGallery;
    public final ImageView ivMask;
    public final ImageView ivPhoto;
    public final View ivSample;
    /**
     * The fields ending in 1 (ivSample1, ivThumb1, ivToolTip1, tvDesc1, tvHint1, tvName1) are
     * separate views with their own ids, not aliases of the unnumbered ones.
     */
    public final View ivSample1;
    public final ImageView ivThumb;
    public final ImageView ivThumb1;
    public final View ivToolTip;
    public final View ivToolTip1;
    public final View llList;
    public final View photoBtns;
    public final View photoView;
    public final View stBtns;
    public final TextView tvDesc;
    public final TextView tvDesc1;
    public final TextView tvHint;
    public final TextView tvHint1;
    public final TextView tvName;
    public final TextView tvName1;
    public final TextView tvShootCount;

    /**
     * findViewById is generic, so a view whose class doesn't match the field's declared type
     * (TextView, FrameLayout, RecyclerView or ImageView) throws ClassCastException here rather
     * than later.
     */
    public ActivityCameraGuideBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        albumLbl = root.findViewById(R.id.albumLbl);
        albumView = root.findViewById(R.id.albumView);
        btnClose = root.findViewById(R.id.btnClose);
        btnDone = root.findViewById(R.id.btnDone);
        btnFlash = root.findViewById(R.id.btnFlash);
        btnGallery = root.findViewById(R.id.btnGallery);
        btnNext = root.findViewById(R.id.btnNext);
        btnRefresh = root.findViewById(R.id.btnRefresh);
        btnSave = root.findViewById(R.id.btnSave);
        btnShoot = root.findViewById(R.id.btnShoot);
        cameraPreview = root.findViewById(R.id.cameraPreview);
        cvAlbum = root.findViewById(R.id.cvAlbum);
        cvList = root.findViewById(R.id.cvList);
        ivFocus = root.findViewById(R.id.ivFocus);
        ivGallery = root.findViewById(R.id.ivGallery);
        ivMask = root.findViewById(R.id.ivMask);
        ivPhoto = root.findViewById(R.id.ivPhoto);
        ivSample = root.findViewById(R.id.ivSample);
        ivSample1 = root.findViewById(R.id.ivSample1);
        ivThumb = root.findViewById(R.id.ivThumb);
        ivThumb1 = root.findViewById(R.id.ivThumb1);
        ivToolTip = root.findViewById(R.id.ivToolTip);
        ivToolTip1 = root.findViewById(R.id.ivToolTip1);
        llList = root.findViewById(R.id.llList);
        photoBtns = root.findViewById(R.id.photoBtns);
        photoView = root.findViewById(R.id.photoView);
        stBtns = root.findViewById(R.id.stBtns);
        tvDesc = root.findViewById(R.id.tvDesc);
        tvDesc1 = root.findViewById(R.id.tvDesc1);
        tvHint = root.findViewById(R.id.tvHint);
        tvHint1 = root.findViewById(R.id.tvHint1);
        tvName = root.findViewById(R.id.tvName);
        tvName1 = root.findViewById(R.id.tvName1);
        tvShootCount = root.findViewById(R.id.tvShootCount);
    }
}
