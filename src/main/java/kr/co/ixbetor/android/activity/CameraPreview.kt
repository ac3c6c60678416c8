/*
 * Draws a live preview from an already opened legacy Camera onto a SurfaceView and handles
 * tap-to-focus. onMeasure picks a preview size for the view, then a picture size with the same
 * aspect ratio, and sets the view height from the preview ratio. surfaceChanged then stops the
 * preview, applies those sizes, focus mode, JPEG quality and orientation, and restarts it, so
 * measuring must come first. focusOnTouch meters one tapped square, and setAutoFocus goes back to
 * continuous focus.
 */
package kr.co.ixbetor.android.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.ArrayList
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class CameraPreview(
    private val mContext: Context,
    private val mCamera: Camera,
    var cameraPreviewCallBack : Camera.PreviewCallback?,
) : SurfaceView(mContext), SurfaceHolder.Callback {

    companion object {
        private const val TAG = "CameraPreview"
    }

    /**
     * Both sizes are chosen in onMeasure and read in surfaceChanged; pictureSize is derived from
     * mPreviewSize, so the preview size must be set first.
     */
    private var mPreviewSize: Camera.Size? = null
    var pictureSize: Camera.Size? = null

    /**
     * Side of the tap-to-focus square in the camera's -1000..1000 area coordinates.
     */
    private val FOCUS_AREA_SIZE = 300

    var mSupportedPreviewSizes: List<Camera.Size>
    var mSupportedPictureSizes: List<Camera.Size>

    private var mHolder: SurfaceHolder? = null
    private var mAutoFocusTakePictureCallback: Camera.AutoFocusCallback =
        Camera.AutoFocusCallback { success, _ ->
            // success : 초점이 맞춰졌는지에 대한 여부. boolean

            if (success) {
                Log.i("tap_to_focus", "success!")
            } else {
                Log.i("tap_to_focus", "fail!")
            }
        }

    init {
        mSupportedPreviewSizes = mCamera.parameters.getSupportedPreviewSizes()
        mSupportedPictureSizes = mCamera.parameters.getSupportedPictureSizes()


        mHolder = getHolder()
        mHolder!!.addCallback(this)

        mHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        if (mHolder!!.getSurface() == null) return


        try {
            // The preview is stopped before parameters change, because the legacy camera does not
            // accept a new preview size while it is running; a failure here, such as no preview
            // running yet, is ignored.
            mCamera.stopPreview()
        } catch (e: Exception) {
        }

        try {
            val parameters = mCamera.parameters
            parameters.setJpegQuality(50)
            // Focus mode preference is continuous picture, then continuous video, then single
            // auto; if none of these is supported, the current mode stays.
            var focusModes=parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);
            }

            parameters.setPreviewSize(mPreviewSize!!.width, mPreviewSize!!.height)

            parameters.setPictureSize(pictureSize!!.width , pictureSize!!.height)


            mCamera.setParameters(parameters)

            // Camera id 1 is used for the orientation lookup, and mContext must be an Activity so
            // the display rotation can be read.
            mCamera.setDisplayOrientation(setCameraDisplayOrientation(mContext as Activity, 1))
            mCamera.setPreviewDisplay(mHolder)
            mCamera.setPreviewCallback(cameraPreviewCallBack)
            mCamera.startPreview()
        } catch (e: Exception) {

            // retry starting the preview after a short delay
            Handler().postDelayed(Runnable {
                // Only startPreview is retried, two seconds later, and the parameters are not
                // reapplied; a second failure is dropped.
                try {
                    mCamera.startPreview()
                } catch (e : Exception){

                }
            }, 2000L)

        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        if (mSupportedPreviewSizes != null) {
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height)
        }

        if (mSupportedPictureSizes != null) {
            pictureSize =  getOptimalPictureSize(mSupportedPictureSizes)
        }

        if (mPreviewSize != null) {
           // Height is the width scaled by the preview's long side over its short side, which
           // always gives portrait proportions; e.g. width 1080 with a 1920x1080 preview gives
           // 1080*1920/1080 = 1920.
           var preHeight = if (mPreviewSize!!.height >= mPreviewSize!!.width) width*(mPreviewSize!!.height.toFloat()/mPreviewSize!!.width.toFloat()) else width*(mPreviewSize!!.width.toFloat()/mPreviewSize!!.height.toFloat())
            setMeasuredDimension(width, preHeight.toInt())
        }
    }


    /**
     * Among sizes whose height/width ratio is within 0.1 of h/w, returns the one whose height is
     * nearest h; if none fits the ratio, it returns the nearest height overall, and null for a
     * null or empty list. E.g. w=1000, h=750: 640x480 and 1280x960 both match at 0.75, and the
     * height gaps are 270 and 210, so 1280x960 wins.
     */
    fun getOptimalPreviewSize(
        sizes: List<Camera.Size>?,
        w: Int,
        h: Int
    ): Camera.Size? {

        if (sizes == null) {
            return null
        }
        val ASPECT_TOLERANCE = 0.1
        val targetRatio = h.toDouble() / w
        var optimalSize: Camera.Size? = null
        var minDiff = Double.MAX_VALUE
        val targetHeight = h

        // Try to find an size match aspect ratio and size
        for (size in sizes) {
            val ratio = size.height.toDouble() / size.width

            if (Math.abs(ratio-targetRatio ) > ASPECT_TOLERANCE) {
                continue
            }
            if (abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = Math.abs(size.height - targetHeight).toDouble()
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE
            for (size in sizes) {
                if (abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = abs(size.height - targetHeight).toDouble()
                }
            }
        }

        return optimalSize
    }

    /**
     * Returns the tallest size whose width/height ratio is within 0.01 of the preview's, or else
     * the tallest of all. E.g. a 1920x1080 preview (1.778) picks 4000x2250 over 1280x720 and skips
     * 4000x3000 (1.333).
     */
    private fun getOptimalPictureSize(sizes: List<Camera.Size>?): Camera.Size?{
        if (sizes == null) {
            return null
        }
        val ASPECT_TOLERANCE = 0.01f
        var targetRatio = mPreviewSize!!.width.toDouble()/ mPreviewSize!!.height.toDouble()
        // A 0x0 size marks "nothing found yet" for the check after the loop.
        var optimalSize: Camera.Size? = mCamera.Size(0,0)


        // Try to find an size match aspect ratio and size
        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height

            if (Math.abs(ratio-targetRatio ) > ASPECT_TOLERANCE) {
                continue
            }
            if (size.height > optimalSize!!.height) {
                optimalSize = size

            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize!!.height == 0) {
            for (size in sizes) {
                if (size.height > optimalSize!!.height) {
                    optimalSize = size
                }
            }
        }

        return optimalSize
    }




    /**
     * Combines the camera's mounting angle with the screen rotation to get the clockwise angle for
     * setDisplayOrientation. A back camera at 90 with the screen at 90 gives (90-90+360)%360 = 0.
     * A front camera at 270 with the screen at 0 gives 270, then (360-270)%360 = 90, which undoes
     * the mirroring.
     */
    fun setCameraDisplayOrientation(activity : Activity,cameraId:Int ):Int{
        val info:CameraInfo = CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        val rotation=activity.getWindowManager().getDefaultDisplay().getRotation();
        var degrees=0;
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result:Int;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    fun setAutoFocus(){
        // Any running autofocus is cancelled before the mode changes, and clearing the focus areas
        // lets the camera choose where to focus again.
        mCamera.cancelAutoFocus();
        var parameters = mCamera.getParameters();
        var focusModes=parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
        {
            parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setFocusAreas(null);
        mCamera.setParameters(parameters)
    }

    /**
     * Switches to single auto focus, which acts on the given area, and starts one autofocus pass;
     * setAutoFocus restores continuous focus. Any exception is swallowed, so a tap may do nothing.
     */
    fun focusOnTouch(event: MotionEvent) {
        try {
            val parameters = mCamera.parameters
            Log.i(TAG, "fancy !");
            val focusArea = calculateFocusArea(event.x, event.y)
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            val focusAreaList:MutableList<Camera.Area> = ArrayList<Camera.Area>()

            focusAreaList.add(Camera.Area(focusArea, 800))

            parameters.focusAreas = focusAreaList
            mCamera.parameters = parameters
            mCamera.autoFocus(mAutoFocusTakePictureCallback);
        }catch (e : java.lang.Exception){

        }
    }

    /**
     * Maps a touch point to the -1000..1000 space and builds the square there. E.g. in a
     * 1000-pixel-wide view, x=500 maps to 0 and gives the square -150..150. x=990 maps to 980,
     * which is too close to the edge, so the square becomes 700..1000.
     */
    private fun calculateFocusArea(x: Float, y: Float): Rect {
        val left: Int = clamp((x / width * 2000 - 1000).toInt(), FOCUS_AREA_SIZE)
        val top: Int = clamp((y / height * 2000 - 1000).toInt(), FOCUS_AREA_SIZE)
        return Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE)
    }

    private fun clamp(touchCoordinateInCameraReper: Int, focusAreaSize: Int): Int {
        val result: Int
        result = if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            // The rectangle runs from result to result + focusAreaSize, so it ends at 1000.
            if (touchCoordinateInCameraReper > 0)
                1000 - focusAreaSize
            else
                -1000 + focusAreaSize / 2
        } else {
            touchCoordinateInCameraReper - focusAreaSize / 2
        }
        return result
    }
}
