/*
 * Lets the user fill a list of photo guide slots, either by shooting with the legacy Camera API or
 * by picking images from the device's media store. onCreate reads intent extras into fields, wires
 * the buttons and both RecyclerView adapters, and then fetches the guide list; the response fills
 * arrList and selects the start slot. Each slot keeps its state in arrList (image is a local path,
 * url is an uploaded address, is_selected marks the current slot), while arrGallery rows point
 * back to slots through image_id, or -1 when unassigned. onResume checks permissions before
 * setViewMode shows the camera or the album. Results leave through save's activity result, or
 * through the serial upload chain that ends in a local JSON broadcast.
 */
package kr.co.ixbetor.android.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.adapter.AdapterGallery
import kr.co.ixbetor.android.adapter.AdapterGuide
import kr.co.ixbetor.android.api.ApiGuide
import kr.co.ixbetor.android.api.ApiService
import kr.co.ixbetor.android.api.MBridgeGuideInfo
import kr.co.ixbetor.android.api.MGalleryInfo
import kr.co.ixbetor.android.api.MGuideInfo
import kr.co.ixbetor.android.databinding.ActivityCameraGuideBinding
import kr.co.ixbetor.android.utils.GUIDE_API_URL_SETTING

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ActivityCameraGuide : AppCompatActivity() {

    /**
     * Multiplies by the system display density and truncates, so at density 2.75 the value 12
     * becomes 33 px. It reads the system resources, not the activity's.
     */
    fun Int.getPx() = (this * Resources.getSystem().displayMetrics.density).toInt()


    /**
     * Matched again in onRequestPermissionsResult to recognise the answer to this activity's own
     * request.
     */
    private val REQUEST_CODE = 17
    /**
     * The one open camera. getCameraInstance opens it, onPause only stops its preview, and
     * onDestroy releases and clears it; many handlers test it for null before touching the
     * preview.
     */
    private var _camera: Camera? = null

    /**
     * Requested together. hasPermissions needs every entry granted before checkPermission lets
     * setViewMode open the camera or read the gallery.
     */
    var permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET
    )

    // Kept off the JVM names of Context.getUserId(), which the android-all jar built against exposes.
    @get:JvmName("getGuideUserId") @set:JvmName("setGuideUserId")
    var userId = 10000
    /**
     * Only the API entry whose guide_id equals this value fills arrList; every other entry is
     * skipped.
     */
    var guideID = 0
    /**
     * "ALBUM" shows the gallery grid. Any other value, including "PHOTO", takes setViewMode's
     * camera branch.
     */
    var viewMode = "PHOTO"
    /**
     * Values 1 to 5 pick the layout in onCreate. Type 5 is a free mode with numbered slots, capped
     * together with imageCount at 10 photos.
     */
    var imageType = 1
    /**
     * Existing photos passed in by the caller; getGuideInfo merges them into arrList by matching
     * photoGuideId to the slot id.
     */
    var guideImages = arrayListOf<MBridgeGuideInfo>()
    /**
     * When false, the tooltips are hidden at once instead of after the 3 second delay.
     */
    var useTooltipShow = true
    /**
     * An index into arrList, not a slot id; it is passed to selectGuide once the list has loaded.
     */
    var startID = 0
    /**
     * Guide slots. After selectGuide exactly one slot has is_selected set. A slot counts as filled
     * when image or url is non-null.
     */
    var arrList = arrayListOf<MGuideInfo>()
    /**
     * Gallery rows. Row 0 is the camera shortcut; every other row holds an image path in asset.
     */
    var arrGallery = arrayListOf<MGalleryInfo>()
    /**
     * Index of the slot whose upload is running; the upload callback reads it to store the
     * finished url.
     */
    var iUploadIdx = -1
    /**
     * 10000 before the first gallery load, 0 after any load, and 1 when onNext asks
     * loadGalleryData for only the newest image.
     */
    var totalLimit = 10000
    /**
     * Photos already counted by the caller; in type 5 they are added to the filled slots when
     * checking the limit of 10.
     */
    var imageCount = 0
    /**
     * When false, slots with image_type 2 are dropped from arrList.
     */
    var isLegitModel = false
    /**
     * When true, only slots flagged is_required are kept in arrList.
     */
    var isRequired = false
    /**
     * Path of the last captured photo. onNext consumes it in type 5 and clears it after assigning
     * it to a gallery row.
     */
    var tmpImagePath = ""


    /**
     * Set while another upload has been chained after the current one; when it stays false the
     * chain ends.
     */
    var bUpload = false
    /**
     * Blocks a second takePicture while a capture is running; jpegCallback clears it.
     */
    var bCapture = false

    /**
     * The base URL comes from a system property with a fallback. Retrofit needs a base URL that
     * ends in a slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(GUIDE_API_URL_SETTING, "https://photos.example/")!!)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService = retrofit.create(ApiService::class.java)

    /**
     * Assigned first in onCreate; every view access and the adapters' callbacks depend on it.
     */
    internal lateinit var binding: ActivityCameraGuideBinding

    /**
     * Both adapters are built in onCreate, and every change to arrList or arrGallery is followed
     * by a notifyDataSetChanged on them.
     */
    lateinit var arrListAdapter: AdapterGuide
    lateinit var arrGalleryAdapter: AdapterGallery

    /**
     * The steps run in a fixed order: bind the layout, read the extras, adjust the layout for
     * imageType, attach listeners, create the capture callback and the adapters, and last start
     * the guide request. The request is asynchronous, so arrList is still empty when onCreate
     * returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera_guide)

        // Missing extras fall back to these defaults: user 10000, guide 1, start index 0, image
        // type 1, no earlier images.
        userId = intent.getIntExtra("userID", 10000)
        guideID = intent.getIntExtra("guideID", 1)
        startID = intent.getIntExtra("startID", 0)
        if (intent.hasExtra("viewMode"))
            // A null string extra becomes the text "null", which setViewMode handles as camera
            // mode.
            viewMode = intent.getStringExtra("viewMode").toString()
        if (intent.hasExtra("isLegitModel"))
            isLegitModel = intent.getBooleanExtra("isLegitModel", false)
        if (intent.hasExtra("isRequired"))
            isRequired = intent.getBooleanExtra("isRequired", false)
        imageType = intent.getIntExtra("imageType", 1)
        imageCount = intent.getIntExtra("imageCount", 0)

        // Type 1 without the legit model hides the slot strip and the tooltips. Types 2 and 3 only
        // change the tip label and text, and type 3 also colours the label. Type 4 also hides the
        // title, and type 5 further hides the list view and the album view. Type 1 with the legit
        // model keeps the default layout.
        if (imageType == 1 && !isLegitModel) {
            findViewById<LinearLayout>(R.id.llList).visibility = View.GONE
            useTooltipShow = false
        } else if (imageType == 2) {
            findViewById<TextView>(R.id.tvTipName).text = "필수"
            findViewById<TextView>(R.id.tvTipDesc).text = "필수사진을 꼭 등록해야 감정이 시작됩니다."
        } else if (imageType == 3) {
            findViewById<TextView>(R.id.tvTipName).text = "수정"
            findViewById<TextView>(R.id.tvTipDesc).text = "보완요청된 사진을 수정해주세요."
            findViewById<TextView>(R.id.tvTipName).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvTipName).setBackgroundColor(Color.parseColor("#FF5260"))
        } else if (imageType == 4) {
            findViewById<LinearLayout>(R.id.llList).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
            useTooltipShow = false
        } else if (imageType == 5) {
            findViewById<LinearLayout>(R.id.llList).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
            findViewById<LinearLayout>(R.id.listView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.albumView).visibility = View.GONE
            useTooltipShow = false
        }

        // Copied before the guide request returns, so getGuideInfo can merge these photos into the
        // slots it builds.
        if (intent.hasExtra("guideImages")) {
            intent.getParcelableArrayListExtra<MBridgeGuideInfo>("guideImages")?.let {
                guideImages.addAll(it)
            }
        }

        // Each button forwards to its handler in the UI Events section below.
        binding.btnClose.setOnClickListener {
            onClose()
        }
        binding.btnShoot.setOnClickListener {
            onShoot()
        }
        binding.btnSave.setOnClickListener {
            onSave()
        }
        binding.btnFlash.setOnClickListener {
            onFlash()
        }
        binding.btnGallery.setOnClickListener {
            onGallery()
        }
        binding.btnDone.setOnClickListener {
            onDone()
        }
        binding.btnNext.setOnClickListener {
            onNext()
        }
        // Both sample thumbnails, one per panel, open the same sample viewer.
        binding.ivThumb.setOnClickListener {
            onThumb()
        }
        binding.ivThumb1.setOnClickListener {
            onThumb()
        }
        binding.btnRefresh.setOnClickListener {
            onRetake()
        }
        // Falls back to the first item when none is selected. Opens the full-size view only when
        // that item already has a local image or an uploaded url. The local path takes precedence.
        // Before the guide list has arrived, there is no item and the tap does nothing.
        binding.ivPhoto.setOnClickListener {
            val selectIdx = arrList.indexOfFirst { it.is_selected }.coerceAtLeast(0)
            if (arrList.isEmpty() || arrList[selectIdx].image == null && arrList[selectIdx].url == null)
                return@setOnClickListener

            val intent = Intent(this, ActivityPhoto::class.java)
            if (arrList[selectIdx].image != null)
                intent.putExtra("imagePath", arrList[selectIdx].image)
            else if (arrList[selectIdx].url != null)
                intent.putExtra("uri", arrList[selectIdx].url)
            intent.putExtra("title", arrList[selectIdx].name)
            startActivity(intent)
        }
        // Tap-to-focus only applies while the selected item is empty and a camera is open, and
        // not before the guide list has arrived. It returns false so the click listener above
        // still receives the tap.
        binding.ivPhoto.setOnTouchListener { v, event ->
            val selectIdx = arrList.indexOfFirst { it.is_selected }.coerceAtLeast(0)
            if (arrList.isNotEmpty() && arrList[selectIdx].image == null && arrList[selectIdx].url == null && _camera != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    (binding.cameraPreview.getChildAt(0) as CameraPreview).focusOnTouch(event)
                    binding.ivFocus.visibility = View.VISIBLE
                    // Centres the 72 dp focus ring on the touch point. At 440 dpi, 72 dp is 198 px
                    // and half is 99, so a touch at (300, 500) gives margins of (201, 401).
                    val half = convertDpToPixel(72f, this) / 2
                    val layoutParams: ViewGroup.MarginLayoutParams =
                        binding.ivFocus.getLayoutParams() as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins((event.x - half).toInt(), (event.y - half).toInt(), 0, 0)
                    binding.ivFocus.setLayoutParams(layoutParams)
                    val animationFadeOut =
                        AnimationUtils.loadAnimation(this, R.anim.focus_ani)
                    // The listener receives the activity so it can react when the focus animation
                    // ends.
                    animationFadeOut.setAnimationListener(FocusHideListener(this))
                    binding.ivFocus.startAnimation(animationFadeOut)
                }
            }
            false
        }

        // Runs after takePicture with the JPEG bytes. The image is decoded, then rotated and
        // scaled by compressImage, saved under DCIM with a millisecond name, and assigned to the
        // selected slot.
        jpegCallback = Camera.PictureCallback { data, camera ->
            var b = BitmapFactory.decodeByteArray(data, 0, data.size)
            b = compressImage(b)

            val path = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                System.currentTimeMillis().toString() + ".jpg"
            ).absolutePath
            // A shot that could not be saved is not assigned, and the preview is restarted.
            if (!SaveBitmapToFileCache(b, path)) {
                Toast.makeText(applicationContext, "사진을 저장하지 못했습니다.", Toast.LENGTH_SHORT).show()
                _camera?.startPreview()
                bCapture = false
                return@PictureCallback
            }

            // Stores the path in the selected slot and updates the counters before the preview is
            // shown again.
            setSelectedPhoto(path)
            if (imageType == 5) {
                binding.btnDone.visibility = View.GONE
                binding.btnNext.visibility = View.VISIBLE
                binding.btnNext.text = "사진 사용하기"
            }
            // Shows the processed bitmap directly instead of reloading the file from disk.
            binding.ivPhoto.setImageBitmap(b)
            // A lit torch is switched off after each shot by toggling the flash button state back.
            if (binding.btnFlash.isSelected)
                onFlash()
            tmpImagePath = path
            // The legacy camera stops its preview after takePicture, so the preview is restarted
            // here, with autofocus set on the preview view first.
            _camera?.stopPreview()
            val cameraPreview = (binding.cameraPreview.getChildAt(0) as CameraPreview)
            cameraPreview.setAutoFocus()
            _camera?.startPreview()
            // Allows the next onShoot call only once the saved photo has been handled.
            bCapture = false
        }

        // Horizontal strip of slots; selectGuide scrolls it to the selected position.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.cvList.layoutManager = layoutManager
        binding.cvList.setHasFixedSize(true)
        // The first callback selects a tapped slot. The second clears a slot's photo and releases
        // the gallery row linked to it.
        arrListAdapter = AdapterGuide(applicationContext,
            arrList, { idx ->
                selectGuide(idx)
            }, { idx ->
                arrList[idx].image = null
                arrList[idx].url = null
                // Only the first gallery row linked to the slot is reset to unassigned.
                val filterGalleryItem = arrGallery.filter {
                    it.image_id == arrList[idx].id
                }
                if (filterGalleryItem.isNotEmpty()) {
                    filterGalleryItem[0].image_id = -1
                    filterGalleryItem[0].is_selected = false
                    filterGalleryItem[0].is_clicked = false
                    arrGalleryAdapter.notifyDataSetChanged()
                }
                selectGuide(idx)
                updateCount()
            })
        binding.cvList.adapter = arrListAdapter

        // Four-column album grid with 2 dp spacing between cells.
        val layoutManager1 = GridLayoutManager(this, 4)
        binding.cvAlbum.layoutManager = layoutManager1
        binding.cvAlbum.setHasFixedSize(true)
        binding.cvAlbum.addItemDecoration(GridSpacingItemDecoration(4, 2.getPx(), false))
        arrGalleryAdapter = AdapterGallery(applicationContext,
            arrGallery, { row ->
                if (row == 0) {
                    val maxPhotoFull =
                        imageType == 5 && imageCount + arrList.count { it.image != null } >= 10
                    if (!maxPhotoFull) {
                        viewMode = "PHOTO"
                        setViewMode()
                    }
                } else {
                    // Any other row assigns its image path to the selected slot.
                    setGalleryImage(row, arrGallery[row].asset)
                }
            })

        arrGalleryAdapter.setHasStableIds(true)

        binding.cvAlbum.adapter = arrGalleryAdapter
        // With no item animator, notifyDataSetChanged redraws the grid without change animations.
        binding.cvAlbum.itemAnimator = null

        // Asynchronous; the click and touch handlers on ivPhoto check for an empty arrList until
        // the response arrives.
        getGuideInfo()
    }


    /**
     * Runs on every resume, so setViewMode runs again each time; it opens the camera only when
     * _camera is null.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    override fun onPause() {
        super.onPause()
        // Only the preview is stopped; the camera object stays open until onDestroy.
        _camera?.stopPreview()
    }

    /**
     * Releases the camera and clears the field so nothing touches a released camera.
     */
    override fun onDestroy() {
        super.onDestroy()
        _camera?.release()
        _camera = null
    }

    /**
     * Below Android M, permissions are granted at install time, so the view mode is set directly.
     */
    fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
            } else {
                setViewMode()
            }
        } else {
            setViewMode()
        }

    }

    /**
     * A null context or a null array counts as granted; otherwise one denied permission is enough
     * to return false.
     */
    fun hasPermissions(context: Context?, permissions: Array<String>?): Boolean {
        if (context != null && permissions != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * An empty result array, as when the request is interrupted, counts as a denial.
     */
    private fun getPermissionCheckAllStatus(grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) {
            return false
        }

        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }

        return true
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // On denial only a toast is shown; no view mode is set, so the request runs again on the
        // next resume.
        if (requestCode == REQUEST_CODE) {
            if (getPermissionCheckAllStatus(grantResults)) {
                setViewMode()
            } else {
                Toast.makeText(applicationContext, "권한이 허용되지 않았습니다.", Toast.LENGTH_SHORT).show()
            }
        }

    }


    /**
     * Switches between the album grid and the camera panel, resets the strip margins for that
     * panel, and loads gallery data or opens the camera as needed.
     */
    fun setViewMode() {
        if (viewMode == "ALBUM") {
            binding.photoView.visibility = View.GONE
            binding.photoBtns.visibility = View.GONE
            binding.albumView.visibility = View.VISIBLE
            binding.albumLbl.visibility = View.VISIBLE
            if (imageType == 4) {
                binding.albumLbl.visibility = View.GONE
                binding.ivToolTip1.visibility = View.GONE
            } else if (imageType == 5) {
                binding.albumLbl.visibility = View.GONE
                binding.ivToolTip1.visibility = View.GONE
            } else if (imageType == 1 && !useTooltipShow) {
                binding.ivToolTip1.visibility = View.GONE
            } else {
                // Otherwise the album tooltip stays visible for 3 seconds and is then hidden on
                // the main thread.
                CoroutineScope(Dispatchers.Main).async {
                    delay(3000)
                    binding.ivToolTip1.visibility = View.GONE
                }
            }
            // In album mode the slot strip sits flush, with a 12 dp gap below its container.
            val layoutParams: ViewGroup.MarginLayoutParams =
                binding.cvList.getLayoutParams() as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            binding.cvList.setLayoutParams(layoutParams)
            (binding.llList.getLayoutParams() as ViewGroup.MarginLayoutParams)
                .setMargins(0, 0, 0, 12.getPx())
            binding.cvList.setLayoutParams(layoutParams)
            // The full gallery is read only once; after that totalLimit is 0 and the existing rows
            // are reused.
            if (arrGallery.isEmpty())
                loadGalleryData()
        } else {
            binding.photoView.visibility = View.VISIBLE
            binding.photoBtns.visibility = View.VISIBLE
            binding.albumView.visibility = View.GONE
            binding.albumLbl.visibility = View.GONE
            val layoutParams: ViewGroup.MarginLayoutParams =
                binding.cvList.getLayoutParams() as ViewGroup.MarginLayoutParams
            // In camera mode the strip gets a 16 dp top margin and its container a 20 dp bottom
            // margin.
            layoutParams.setMargins(0, 16.getPx(), 0, 0)
            binding.cvList.setLayoutParams(layoutParams)
            (binding.llList.getLayoutParams() as ViewGroup.MarginLayoutParams)
                .setMargins(0, 0, 0, 20.getPx())
            binding.cvList.setLayoutParams(layoutParams)
            // Measures the button panel after layout. When it is shorter than 112 dp the slot
            // strip is hidden. The listener removes itself, so it runs once per call.
            binding.photoBtns.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (binding.photoBtns.height < convertDpToPixel(112f, this@ActivityCameraGuide)) {
                        binding.llList.visibility = View.GONE
                    } else {
                        binding.llList.visibility = View.VISIBLE
                    }
                    binding.photoBtns.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })
            // The camera and its preview view are created only once; later calls reuse them.
            if (_camera == null)
                initCamera()
            // Refreshes the gallery button thumbnail each time camera mode is shown.
            loadRecentGallery()
            if (imageType == 4) {
                binding.ivToolTip.visibility = View.GONE
            } else if (imageType == 5) {
                binding.ivToolTip.visibility = View.GONE
                // Type 5 clears the selected slot every time camera mode opens, so the shutter
                // buttons come back.
                onRetake()
            } else if (imageType == 1 && !useTooltipShow) {
                binding.ivToolTip.visibility = View.GONE
            } else {
                CoroutineScope(Dispatchers.Main).async {
                    delay(3000)
                    binding.ivToolTip.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Loads the newest image, by DATE_MODIFIED, into the gallery button. From Android R the limit
     * and sort go in a query Bundle; older versions append LIMIT to the sort order text.
     */
    @SuppressLint("Range")
    fun loadRecentGallery() {
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        )
        val cursor: Cursor? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                contentResolver.query(
                    uri, projection,
                    bundleOf(
                        ContentResolver.QUERY_ARG_LIMIT to 1,
                        ContentResolver.QUERY_ARG_SORT_COLUMNS to arrayOf(MediaStore.Images.Media.DATE_MODIFIED),
                        ContentResolver.QUERY_ARG_SORT_DIRECTION to ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                    ), null
                )
            } else {
                contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    "${MediaStore.Images.Media.DATE_MODIFIED} DESC LIMIT 1"
                )
            }

        // Throws when the provider returns no cursor; a missing column also throws.
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        val bucket_column_index =
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        var strImages: String? = null
        // Keeps the last row read; with a limit of 1 that is the newest image.
        while (cursor.moveToNext()) {
            strImages = cursor.getString(column_index)
        }
        cursor.close()
        // With no images in the store, the button thumbnail is left as it was.
        strImages?.let {
            Glide.with(this).load(it).into(binding.ivGallery)
        }
    }

    /**
     * Reads up to totalLimit images, newest first, into arrGallery and then sets totalLimit to 0.
     * A value of 1 inserts the newest image as row 1 instead of appending it.
     */
    @SuppressLint("Range")
    fun loadGalleryData() {
        // 0 means the rows are already loaded and no new image was requested.
        if (totalLimit <= 0) return

        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        )
        val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentResolver.query(
                uri, projection,
                bundleOf(
                    ContentResolver.QUERY_ARG_LIMIT to totalLimit,
                    ContentResolver.QUERY_ARG_SORT_COLUMNS to arrayOf(MediaStore.Images.Media.DATE_MODIFIED),
                    ContentResolver.QUERY_ARG_SORT_DIRECTION to ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                ), null
            )
        } else {
            contentResolver.query(
                uri,
                projection,
                null,
                null,
                "${MediaStore.Images.Media.DATE_MODIFIED} DESC LIMIT $totalLimit"
            )
        }

        val columnDataIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        val columnBucketIndex =
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

        // Row 0 is the camera shortcut
        if (totalLimit == 10000)
            // Added only on the first full load, so a later one-image load never adds a second
            // shortcut.
            arrGallery.add(
                MGalleryInfo(
                    id = 0,
                    asset = ""
                )
            )
        // Starts at 1 because row 0 holds the shortcut.
        var galleryIdx = 1
        while (cursor.moveToNext()) {
            val strImages = cursor.getString(columnDataIndex)
            // With a limit of 1 the newest image goes to index 1, directly after the shortcut, and
            // pushes older rows down. Its id is size plus galleryIdx, computed before the insert,
            // so after a first load of 50 images (size 51) it gets id 52, apart from the earlier
            // ids 1 to 50.
            if (totalLimit <= 1)
                arrGallery.add(
                    1, MGalleryInfo(
                        id = arrGallery.size + galleryIdx,
                        asset = strImages,
                        imageType = imageType
                    )
                )
            else
                arrGallery.add(
                    MGalleryInfo(
                        id = galleryIdx,
                        asset = strImages,
                        imageType = imageType
                    )
                )
            galleryIdx++
        }
        cursor.close()
        // The grid is redrawn and totalLimit reset, so a later load happens only after onNext sets
        // the limit to 1 again.
        arrGalleryAdapter.notifyDataSetChanged()
        totalLimit = 0
    }

    /**
     * Opens camera 0 only when no camera is held yet, so repeated calls return the same instance.
     */
    private fun getCameraInstance(): Camera? {
        if (_camera == null)
            _camera = Camera.open(0)
        return _camera
    }

    /**
     * Assigned in onCreate; takePhoto passes it to takePicture.
     */
    var jpegCallback: Camera.PictureCallback? = null


    /**
     * The preview view must be the first child of cameraPreview: the touch listener and
     * jpegCallback both read getChildAt(0) as a CameraPreview.
     */
    fun initCamera() {
        _camera = getCameraInstance()
        val mPreview = CameraPreview(this@ActivityCameraGuide, _camera!!, null)
        binding.cameraPreview.addView(mPreview)
        (mPreview.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP
    }

    /**
     * Fetches all guides and builds arrList from the entry matching guideID, applying the type 5
     * renaming, the legit and required filters, and the passed-in photos. Then it selects startID
     * and updates the counters.
     */
    fun getGuideInfo() {
        apiService.callGuides().enqueue(object : Callback<ApiGuide> {
            override fun onResponse(call: Call<ApiGuide>, response: Response<ApiGuide>) {

                // An error status has no body: the list stays empty.
                for (item in response.body().orEmpty()) {
                    // Only the entry for this guide is used; the loop breaks after it.
                    if (item.guide_id != guideID)
                        continue
                    // In type 5 the slots are renamed 1, 2, 3 and so on, lose their watermark, and
                    // get image_type 0, so the required and essential counters never count them.
                    var idx = 1
                    item.images.forEach {
                        if (imageType == 5) {
                            it.image_watermark = ""
                            it.image_type = 0
                            it.name = idx.toString()
                            idx++
                        }
                        // return@forEach skips only this item, like continue, so image_type 2
                        // slots are dropped without the legit model.
                        if (!isLegitModel && it.image_type == 2)
                            return@forEach
                        else {
                            // With isRequired set, only required slots are kept; otherwise every
                            // remaining slot is kept.
                            if (!isRequired || it.is_required)
                                arrList.add(it)
                        }
                    }
                    // Each passed-in photo goes to the first slot with the same id. Edit slots get
                    // isEdit but no url, so they stay empty and must be shot again.
                    if (guideImages.isNotEmpty()) {
                        for (i in guideImages.indices) {
                            for (j in arrList.indices) {
                                if (arrList[j].id == guideImages[i].photoGuideId) {
                                    if (!guideImages[i].isEdit)
                                        arrList[j].url = guideImages[i].imageUrl
                                    arrList[j].isEdit = guideImages[i].isEdit
                                    break
                                }
                            }
                        }
                    }

                    break
                }
                // The slot at startID is selected only when at least one slot exists.
                if (arrList.isNotEmpty())
                    selectGuide(startID)
                // Runs even for an empty list, so the buttons and labels reflect the empty state.
                updateCount()
            }

            override fun onFailure(call: Call<ApiGuide>, t: Throwable) {
                // A failed request is only logged; arrList stays empty and no slot is selected.
                Log.d("retro", "error =========" + t)
            }
        })
    }

    /**
     * Recomputes the counters and sets the buttons, save label, colours and the one-second hint
     * from arrList.
     */
    fun updateCount() {
        // requiredCount and essentialCount count required slots of image_type 1 and 2; the
        // b-prefixed counts are the filled ones among them. shootCount counts every filled slot.
        var requiredCount = arrList.count { it.is_required && it.image_type == 1 }
        var essentialCount = arrList.count { it.is_required && it.image_type == 2 }
        val bShootCount = arrList.count { it.is_required && (it.image != null || it.url != null) }
        val bRequiredCount =
            arrList.count { it.is_required && it.image_type == 1 && (it.image != null || it.url != null) }
        val bEssentialCount =
            arrList.count { it.is_required && it.image_type == 2 && (it.image != null || it.url != null) }
        val shootCount = arrList.count { it.image != null || it.url != null }

        // Type 5 shows a running total against the limit: imageCount 3 plus 4 local images shows
        // "7 / 10".
        if (imageType == 5) {
            binding.tvShootCount.visibility = View.VISIBLE
            binding.tvShootCount.text =
                (imageCount + arrList.count { it.image != null }).toString() + " / 10"
        } else {
            // Done appears once every required type 1 slot is filled; Next disappears once every
            // slot is filled.
            binding.btnDone.visibility =
                if (requiredCount == bRequiredCount) View.VISIBLE else View.GONE
            binding.btnNext.visibility = if (shootCount == arrList.size) View.GONE else View.VISIBLE
        }

        // Three required type 1 slots with two filled keep the temporary-save label and the blue
        // colour. The colour is grey while no required slot is filled, and white once all required
        // type 1 slots are filled.
        binding.btnSave.text = if (requiredCount == bRequiredCount) "완료" else "임시저장"
        binding.btnSave.setTextColor(
            if (bShootCount == 0) Color.parseColor("#5E6066") else if (requiredCount == bRequiredCount) Color.WHITE else Color.parseColor(
                "#5C67FF"
            )
        )
        // The hint appears only when the selected slot is filled and completes its group: required
        // type 1 slots or required type 2 slots.
        val selectIdx = arrList.indexOfFirst { it.is_selected }
        if (selectIdx >= 0 && (arrList[selectIdx].image != null || arrList[selectIdx].url != null)) {
            if (arrList[selectIdx].image_type == 1 && arrList[selectIdx].is_required) {
                binding.tvHint.text = "📷  필수 사진을 모두 등록했어요!"
                binding.tvHint.visibility =
                    if (requiredCount == bRequiredCount) View.VISIBLE else View.GONE
            } else if (arrList[selectIdx].image_type == 2 && arrList[selectIdx].is_required) {
                binding.tvHint.text = "📷  이제 정가품의견을 받을 수 있어요!"
                binding.tvHint.visibility =
                    if (essentialCount == bEssentialCount) View.VISIBLE else View.GONE
            }
        }

        // The hint is hidden after one second, whether or not it was shown.
        Handler().postDelayed({
            binding.tvHint.visibility = View.GONE
        }, 1000)
    }


    /**
     * Clears every selection flag and marks idx, which must be a valid index. Then it shows that
     * slot's texts, sample, watermark and photo, moves the gallery highlight, and switches the
     * bottom buttons.
     */
    fun selectGuide(idx: Int) {
        for (i in 0 until arrList.size)
            arrList[i].is_selected = false
        arrList[idx].is_selected = true
        arrListAdapter.notifyDataSetChanged()

        val handler = Handler()
        // The scroll waits 100 ms, after the notified adapter has rebound the strip.
        handler.postDelayed({
            val smoothScroller: RecyclerView.SmoothScroller = GuideSmoothScroller(this@ActivityCameraGuide)
            smoothScroller.targetPosition = idx
            (binding.cvList.layoutManager as LinearLayoutManager).startSmoothScroll(
                smoothScroller
            )
        }, 100)

        // In type 5 the counter text is kept instead of the slot name.
        if (imageType != 5)
            binding.tvShootCount.text = arrList[idx].name
        binding.tvName.text = arrList[idx].name
        binding.tvDesc.text = arrList[idx].description
        binding.tvName1.text = arrList[idx].name
        binding.tvDesc1.text = arrList[idx].description
        // The sample thumbnails appear only when the slot has a sample image; otherwise they are
        // cleared and hidden.
        if (arrList[idx].image_sample.isNotEmpty()) {
            binding.ivSample.visibility = View.VISIBLE
            binding.ivSample1.visibility = View.VISIBLE
            Glide.with(applicationContext)
                .load(arrList[idx].image_sample).into(binding.ivThumb)
            Glide.with(applicationContext)
                .load(arrList[idx].image_sample).into(binding.ivThumb1)
        } else {
            binding.ivThumb.setImageBitmap(null)
            binding.ivThumb1.setImageBitmap(null)
            binding.ivSample.visibility = View.GONE
            binding.ivSample1.visibility = View.GONE
        }
        // The watermark is loaded as an overlay for every slot, type 5 slots included, where it is
        // empty.
        Glide.with(applicationContext)
            .load(arrList[idx].image_watermark).into(binding.ivMask)

        // A local image takes precedence over an uploaded url; an empty slot clears the photo
        // view.
        if (arrList[idx].image != null) {
            Glide.with(applicationContext)
                .load(arrList[idx].image!!).into(binding.ivPhoto)
        } else if (arrList[idx].url != null) {
            Glide.with(applicationContext)
                .load(arrList[idx].url).into(binding.ivPhoto)
        } else {
            binding.ivPhoto.setImageBitmap(null)
        }

        // For an empty slot any gallery highlight is removed. For a filled slot the highlight
        // moves to the gallery row linked to the slot, and the grid is redrawn only when such a
        // row exists.
        if (arrList[idx].image == null) {
            val filterGalleryItem = arrGallery.filter {
                it.is_clicked
            }
            if (filterGalleryItem.isNotEmpty()) {
                filterGalleryItem[0].is_clicked = false
                arrGalleryAdapter.notifyDataSetChanged()
            }
        } else {
            val filterGalleryItem = arrGallery.filter {
                it.is_clicked
            }
            if (filterGalleryItem.isNotEmpty()) {
                filterGalleryItem[0].is_clicked = false
            }

            val filterGalleryItemImage = arrGallery.filter {
                it.image_id == arrList[idx].id
            }
            if (filterGalleryItemImage.isNotEmpty()) {
                filterGalleryItemImage[0].is_clicked = true
                arrGalleryAdapter.notifyDataSetChanged()
            }
        }
        // The bottom buttons depend on whether the slot is filled.
        setBottomBtns(idx)
    }

    /**
     * An empty slot shows shutter, flash and gallery; a filled slot hides them and shows the
     * stBtns group instead.
     */
    fun setBottomBtns(idx: Int) {
        if (arrList[idx].image == null && arrList[idx].url == null) {
            binding.btnShoot.visibility = View.VISIBLE
            binding.btnFlash.visibility = View.VISIBLE
            binding.btnGallery.visibility = View.VISIBLE
            binding.stBtns.visibility = View.GONE
        } else {
            binding.btnShoot.visibility = View.GONE
            binding.btnFlash.visibility = View.GONE
            binding.btnGallery.visibility = View.GONE
            binding.stBtns.visibility = View.VISIBLE
        }
    }

    /**
     * Selects the first empty slot with image_type 2; when all of them are filled, nothing
     * changes. The save dialog calls it.
     */
    fun moveLuxury() {
        for (i in 0 until arrList.size) {
            if (arrList[i].image == null && arrList[i].url == null) {
                if (arrList[i].image_type == 2) {
                    selectGuide(i)
                    break
                }
            }
        }
    }

    /**
     * Stores the path in the selected slot only; with no slot selected nothing is stored, but the
     * strip and counters are still refreshed.
     */
    fun setSelectedPhoto(imagePath: String) {
        for (i in 0 until arrList.size) {
            if (arrList[i].is_selected) {
                arrList[i].image = imagePath
                setBottomBtns(i)
                break
            }
        }
        arrListAdapter.notifyDataSetChanged()
        updateCount()
    }

    // ---------------------------------------------------------------
    // ---------------------------------------------------------------
    // UI Events
    // ---------------------------------------------------------------
    // ---------------------------------------------------------------

    fun onClose() {
        // The preview runs only in camera mode, so it is stopped only then.
        if (viewMode == "PHOTO")
            _camera?.stopPreview()
        finish()
    }

    /**
     * Does nothing until a required slot is filled. When all required type 1 slots are filled but
     * no essential one is, a type 1 dialog offers to go to the missing essential slots. When some
     * but not all essential slots are filled, a type 2 dialog shows how many remain, if a required
     * type 1 slot is filled; otherwise it saves at once. Example: 3 essential slots with 1 filled
     * gives setType(2, 2, ...). Every other case saves.
     */
    fun onSave() {
        var shootCount = arrList.count { it.is_required && (it.image != null || it.url != null) }
        if (shootCount == 0)
            return
        val requiredCount = arrList.count { it.is_required && it.image_type == 1 }
        val essentialCount = arrList.count { it.is_required && it.image_type == 2 }
        val bRequiredCount =
            arrList.count { it.is_required && it.image_type == 1 && (it.image != null || it.url != null) }
        val bEssentialCount =
            arrList.count { it.is_required && it.image_type == 2 && (it.image != null || it.url != null) }
        if (requiredCount == bRequiredCount && essentialCount > 0 && bEssentialCount == 0) {
            val dialogEmotion = DialogEmotion(this)
            dialogEmotion.setType(1, 0, object : EmotionClickImpl {
                // Dismiss type 1 jumps to the first empty essential slot; any other type saves.
                override fun onDismiss(type: Int) {
                    if (type == 1)
                        moveLuxury()
                    else
                        save()
                }
            })
            dialogEmotion.show()
        } else if (bEssentialCount > 0 && bEssentialCount != essentialCount) {
            val dialogEmotion = DialogEmotion(this)
            if (bRequiredCount != 0) {
                dialogEmotion.setType(2, essentialCount - bEssentialCount, object : EmotionClickImpl {
                    override fun onDismiss(type: Int) {
                        if (type == 1)
                            moveLuxury()
                        else
                            save()
                    }
                })
                dialogEmotion.show()
            } else
                save()
        }
        else
            save()
    }

    /**
     * Returns the whole arrList with RESULT_OK and closes the activity.
     */
    fun save() {
        val intent = Intent()
        intent.putExtra("arrList", arrList)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Builds the key "post/<userId>_<time>_<idx+1>.jpg" with a three-digit index, so slot index 4
     * of user 10000 ends in "_005.jpg". It records idx for the callback and needs a local image in
     * that slot.
     */
    fun uploadImage(idx: Int) {
        var df = SimpleDateFormat("yyyyMMddhhmmsss")
        // The timestamp is always formatted in the Asia/Seoul time zone.
        df.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        val nowDate = df.format(Date())

        val path = "post/" + String.format("%d_%s_%03d.jpg", userId, nowDate, (idx + 1))
        iUploadIdx = idx
        uploadImage(path, arrList[idx].image!!)
    }

    /**
     * Uploads run one at a time. When one completes, the slot at iUploadIdx gets the public url
     * built from the key, and the next later slot with a local image starts uploading. When none
     * is left, the summary is broadcast with done set to true and the activity closes.
     */
    fun uploadImage(keyFile: String, imagePath: String) {
        UploadAsyncTask(this@ActivityCameraGuide, keyFile, File(imagePath), onUploaded = {
            bUpload = false
            arrList[iUploadIdx].url =
                "https://photos.example/" + keyFile
            Log.d("jsonString::", "https://photos.example/" + keyFile)
            for (i in iUploadIdx + 1 until arrList.size) {
                if (arrList[i].image != null) {
                    bUpload = true
                    uploadImage(i)
                    break
                }
            }
            if (!bUpload) {
                System.out.print("End")
                getCameraGuide(true)
                onClose()
            }
        }).execute()
    }

    /**
     * Sends one JSON object per slot, in order, with photoGuideId and imageUrl, where an empty
     * string stands for no url. The result goes out as a local broadcast with the action
     * "getCameraGuide" and the done flag.
     */
    fun getCameraGuide(done: Boolean) {
        var jsonArray = JSONArray();
        for (i in 0..arrList.size - 1) {
            var sObject = JSONObject();
            sObject.put("photoGuideId", arrList[i].id)
            sObject.put("imageUrl", if (arrList[i].url == null) "" else arrList[i].url)
            jsonArray.put(sObject)
        }
        val jsonString = jsonArray.toString()
        Log.d("jsonString::", jsonString)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("getCameraGuide").apply {
                putExtra("json", jsonString)
                putExtra("done", done)
            })
    }

    /**
     * Uses the first slot when none is selected, and opens the sample viewer only when that slot
     * has a sample image.
     */
    fun onThumb() {
        val selectIdx = arrList.indexOfFirst { it.is_selected }.coerceAtLeast(0)
        if (arrList[selectIdx].image_sample.isEmpty())
            return

        val intent = Intent(this, ActivityPhoto::class.java)
        intent.putExtra("uri", arrList[selectIdx].image_sample)
        intent.putExtra("name", arrList[selectIdx].name)
        intent.putExtra("description", arrList[selectIdx].description)
        startActivity(intent)
    }

    /**
     * Switching to the album loads the gallery on first use, through setViewMode.
     */
    fun onGallery() {
        viewMode = "ALBUM"
        setViewMode()
    }

    fun onFlash() {
        // The button's selected state is flipped first and decides the torch mode. When the camera
        // rejects the mode, the state is flipped back.
        binding.btnFlash.isSelected = !binding.btnFlash.isSelected
        try {
            val p: Camera.Parameters? = _camera?.parameters
            p?.flashMode =
                if (binding.btnFlash.isSelected) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            _camera?.setParameters(p)
        } catch (e: Exception) {
            binding.btnFlash.isSelected = !binding.btnFlash.isSelected
        }
    }

    /**
     * Ignores taps while a capture is running; jpegCallback clears the flag when the photo has
     * been handled.
     */
    fun onShoot() {
        if (bCapture)
            return
        bCapture = true
        takePhoto()
    }

    /**
     * Clears the selected slot's photo and url and shows the shutter buttons again.
     */
    fun onRetake() {
        binding.ivPhoto.setImageBitmap(null)
        for (i in 0 until arrList.size) {
            if (arrList[i].is_selected) {
                arrList[i].image = null
                arrList[i].url = null
                setBottomBtns(i)
                break
            }
        }
        arrListAdapter.notifyDataSetChanged()
        updateCount()
    }

    /**
     * Done applies the same checks and dialogs as the save button.
     */
    fun onDone() {
        onSave()
    }

    /**
     * In type 5 the new photo is scanned into the media store. totalLimit is raised to 1, unless the
     * album's first full load is still due, so loadGalleryData fetches just that image.
     * After 300 ms the album opens, and 200 ms later
     * gallery row 1 is assigned the photo.
     */
    fun onNext() {
        if (imageType == 5) {
            if (tmpImagePath.isNotEmpty()) {
                // Let the media scanner index the new photo before it is picked from the gallery
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val file = File(tmpImagePath)

                val uri = Uri.fromFile(file)
                intent.data = uri
                sendBroadcast(intent)

                // Before the album's first load the full load (10000) still runs, and its row 1
                // is the newest photo too.
                if (totalLimit == 0)
                    totalLimit++

                Handler().postDelayed(Runnable {
                    loadGalleryData()
                    onGallery()

                    Handler().postDelayed(Runnable {
                        setGalleryImage(1, tmpImagePath)
                        tmpImagePath = ""
                    }, 200)
                }, 300)
            } else
                onGallery()
            // Runs at once, before the delayed steps, clearing the selected slot and the photo
            // view.
            onRetake()
        } else {
            // Other types move to the first empty slot, or save when every slot is filled.
            var isNext = false
            for (i in 0 until arrList.size) {
                if (arrList[i].image == null && arrList[i].url == null) {
                    selectGuide(i)
                    isNext = true
                    break
                }
            }
            if (!isNext)
                onSave()
        }
    }

    // ---------------------------------------------------------------
    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------
    // ---------------------------------------------------------------

    fun takePhoto() {
        // Only the JPEG callback is given; no shutter or raw callback is used.
        _camera?.takePicture(null, null, jpegCallback)
    }

    /**
     * Tapping a row already linked to a slot undoes the link in type 5: the slot holding that path
     * is emptied and selected. Other types show a one-second hint instead. Tapping an unlinked row
     * links it to the selected slot, releasing that slot's previous row, stores the path, and
     * moves on to the first empty slot.
     */
    fun setGalleryImage(row: Int, imagePath: String) {
        binding.tvHint1.visibility = View.GONE
        val selectedGalleryItem = arrGallery[row]
        if (selectedGalleryItem.image_id != -1) {
            if (imageType == 5) {
                arrGallery[row].image_id = -1
                arrGallery[row].name = ""
                arrGallery[row].is_selected = false
                arrGallery[row].is_clicked = false
                for (i in 0 until arrList.size) {
                    if (imagePath == arrList[i].image) {
                        arrList[i].image = null
                        arrList[i].is_selected = true
                    } else
                        arrList[i].is_selected = false
                }
                binding.tvShootCount.text =
                    (imageCount + arrList.count { it.image != null }).toString() + " / 10"
                arrGalleryAdapter.notifyDataSetChanged()
            } else {
                binding.tvHint1.visibility = View.VISIBLE
                Handler().postDelayed(Runnable {
                    binding.tvHint1.visibility = View.GONE
                }, 1000)
            }
            return
        } else if (imageType == 5 && (imageCount + arrList.count { it.image != null }) >= 10)
            return

        // Only the first selected slot is linked; the loop breaks after it.
        for (i in 0 until arrList.size) {
            if (!arrList[i].is_selected)
                continue
            val filterGalleryItemImage = arrGallery.filter {
                it.image_id == arrList[i].id
            }
            if (filterGalleryItemImage.isNotEmpty()) {
                filterGalleryItemImage[0].image_id = -1
                filterGalleryItemImage[0].is_selected = false
                filterGalleryItemImage[0].is_clicked = false
            }

            arrGallery[row].image_id = arrList[i].id
            arrGallery[row].name = arrList[i].name
            arrGallery[row].image_watermark = arrList[i].image_watermark
            arrGallery[row].is_selected = true
            arrGallery[row].is_clicked = true
            break
        }

        arrGalleryAdapter.notifyDataSetChanged()
        setSelectedPhoto(imagePath)
        // When every slot is filled, the current selection stays.
        for (i in 0 until arrList.size) {
            if (arrList[i].image == null && arrList[i].url == null) {
                selectGuide(i)
                break
            }
        }
    }

    // ---------------------------------------------------------------
    // ---------------------------------------------------------------
    // Helper Methods
    // ---------------------------------------------------------------
    // ---------------------------------------------------------------

    /**
     * Returns false when the file could not be written, so the caller does not assign the path.
     */
    private fun SaveBitmapToFileCache(bitmap: Bitmap, strFilePath: String): Boolean {
        val fileCacheItem = File(strFilePath)
        var out: OutputStream? = null

        try {
            // An existing file is kept and then truncated when the output stream opens.
            fileCacheItem.createNewFile()
            out = FileOutputStream(fileCacheItem)

            // Writes JPEG at quality 100; the result of compress is what the caller checks.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // The stream is closed on success and on failure; a close error is only printed.
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Scales by densityDpi over 160, with no truncation: 112 dp at 480 dpi is 336 px. Unlike getPx
     * it uses the given context's resources.
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Rotates the capture by 90 degrees, then scales it only when the rotated width is at least
     * 2000 px. A landscape result gets width 2000; any other gets height 2000 with the aspect
     * kept. A rotated 3024x4032 image gives ratio 0.75, so 1500x2000.
     */
    fun compressImage(image: Bitmap): Bitmap? {
        var image = image
        val matrix = Matrix()
        matrix.postRotate(90f)
        image = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)

        val width = image.width
        val height = image.height
        val borderWidth = 2000
        if (width < borderWidth) return image

        var newWidth = borderWidth
        var newHeight = borderWidth
        val ratio = width.toFloat() / height.toFloat()
        if (ratio > 1) {
            newHeight = (newWidth / ratio).toInt()
        } else {
            newWidth = (newHeight * ratio).toInt()
        }
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
    }


    /**
     * Builds the S3 client and starts one transfer in the background. doInBackground returns true
     * as soon as the transfer is queued; completion is reported only through onUploaded, from the
     * transfer listener.
     */
    class UploadAsyncTask(
        var context: Context,
        var keyFile: String,
        var jpgFile: File, var onUploaded: () -> Unit
    ) : AsyncTask<Void, Int, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // Credentials come from the identity pool in the Seoul region, the same region as the
            // client.
            val credentialsProvider = CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.AP_NORTHEAST_2
            )
            val s3Client = AmazonS3Client(
                credentialsProvider.credentials,
                Region.getRegion(Regions.AP_NORTHEAST_2)
            )
            val transferUtility = TransferUtility.builder().s3Client(s3Client)
                .context(context).build()

            TransferNetworkLossHandler.getInstance(context)
            // Uploaded with a public-read ACL; the url stored in the slot is built from the key
            // alone.
            val uploadObserver: TransferObserver = transferUtility.upload(
                "ixbetor", keyFile, jpgFile, CannedAccessControlList.PublicRead
            )

            uploadObserver.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    Log.d("AWS", "onStateChanged: $id, $state")
                    // Only the COMPLETED state continues the chain; every other state is just
                    // logged.
                    if (state.toString() == "COMPLETED") {
                        onUploaded()
                    }
                }

                override fun onProgressChanged(
                    id: Int,
                    bytesCurrent: Long,
                    bytesTotal: Long
                ) {
                    // For example 250000 of 1000000 bytes logs 25 percent.
                    val percentage = (bytesCurrent.toFloat() / bytesTotal.toFloat() * 100).toInt()
                    Log.d(
                        "AWS",
                        "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%"
                    )
                }

                // Errors are only logged; onUploaded is not called, so the chain stops at this
                // slot.
                override fun onError(id: Int, ex: Exception) {
                    ex.message?.let { Log.e("AWS", it) }
                }
            })
            return true
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
        }

        override fun onCancelled(result: Boolean?) {
            super.onCancelled(result)
        }

    }
}
