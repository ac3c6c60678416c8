/*
 * Drives the photo guide end to end on Robolectric. The main screen's WebView bridge call
 * callPhotoGuide starts ActivityCameraGuide, which fetches its item list from a local GuideServer
 * and merges in the page's JSON. The tests press the guide's views, then check its arrList, its
 * album list arrGallery, visible views, camera parameters, and the result or page call sent back
 * to ActivityMain. setUp must keep its order: the server URL and proxy properties, the DCIM
 * pictures, Host.setUp, the user id, then ActivityMain. Work is posted to the main looper and the
 * network, so the helpers idle the looper and poll until the expected state arrives.
 */
package kr.co.ixbetor.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.ixbetor.android.activity.ActivityCameraGuide
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.activity.ActivityPhoto
import kr.co.ixbetor.android.activity.CameraPreview
import kr.co.ixbetor.android.activity.DialogEmotion
import kr.co.ixbetor.android.api.MGuideInfo
import kr.co.ixbetor.android.utils.GUIDE_API_URL_SETTING
import kr.co.ixbetor.guideserver.GuideServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * JpegCamera replaces the camera shadow, so a shot yields a decodable 64 by 48 JPEG.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [JpegCamera::class])
class PhotoGuideTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a fresh test object for each test, so each test gets its own server, which
     * tearDown stops.
     */
    private val server = GuideServer()
    // The camera's folder: its shots show in the album too.
    private val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    /**
     * The three album pictures, oldest first; the album lists them newest first.
     */
    private lateinit var photos: List<File>
    private lateinit var main: ActivityMain
    private lateinit var web: WebView
    /**
     * The Intent of the latest launch, reused to hand the guide's result back to main.
     */
    private lateinit var started: Intent
    /**
     * Kept so a test can drive the last guide's lifecycle through to destroy.
     */
    private lateinit var screen: ActivityController<ActivityCameraGuide>

    @Before
    fun setUp() {
        // Set before ActivityMain or any guide is built, so requests go to this test's server.
        System.setProperty(GUIDE_API_URL_SETTING, server.url)
        // Sample and mask images of the guide data are on photos.example: keep their loads on this machine.
        for (p in listOf("http", "https")) {
            System.setProperty("$p.proxyHost", "127.0.0.1"); System.setProperty("$p.proxyPort", server.url.split(':')[2].trim('/'))
        }
        // The pictures exist before the provider is registered and before any album query.
        photos = Host.takePictures(pictures, 3)
        Host.setUp(pictures)
        // The user id appears in upload keys, for example post/10000_..._002.jpg in the upload
        // test.
        ActivityMain.userId = 10000
        // The package's launch Intent resolves to ActivityMain, and setup runs it to resumed, so
        // the WebView and its bridge exist.
        main = Robolectric.buildActivity(ActivityMain::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        web = main.findViewById(R.id.webView)
    }

    @After
    fun tearDown() {
        server.stop()
        // The folder also holds shots and the blocking folders that tests make, so all of it goes.
        pictures.deleteRecursively()
        for (p in listOf("http", "https")) { System.clearProperty("$p.proxyHost"); System.clearProperty("$p.proxyPort") }
    }

    /** The page's callPhotoGuide, then the started guide screen. */
    private fun launch(guideId: Int, json: String): ActivityCameraGuide {
        (shadowOf(web).getJavascriptInterface("webview") as ActivityMain.AndroidBridge).callPhotoGuide(guideId, json)
        // nextStartedActivity consumes the Intent that the bridge call started; the guide is built
        // from that same Intent.
        started = shadowOf(main).nextStartedActivity
        screen = Robolectric.buildActivity(ActivityCameraGuide::class.java, started).setup()
        return screen.get()
    }

    /** The started guide screen once the server's list is in. */
    private fun open(guideId: Int, json: String) = launch(guideId, json).also { guide -> waitFor { guide.arrList.isNotEmpty() } }

    /**
     * Polls for up to ten seconds, idling the main looper and sleeping 20 ms each round so network
     * replies can arrive and post. It fails the test if done is still false at the deadline.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    /**
     * With 0 it runs only tasks already due; a positive ms advances the looper clock so that
     * delayed tasks run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun ActivityCameraGuide.ids() = arrList.map { it.id }
    /**
     * Gives -1 when no item is selected.
     */
    private fun ActivityCameraGuide.selected() = arrList.indexOfFirst { it.is_selected }
    private fun ActivityCameraGuide.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ActivityCameraGuide.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ActivityCameraGuide.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun RecyclerView.cell(row: Int, id: Int): View {
        // Idling 20 ms lets the RecyclerView lay out; the !! fails if the row has no bound view
        // holder.
        idle(20)
        return findViewHolderForAdapterPosition(row)!!.itemView.findViewById(id)
    }
    /**
     * Clicks the background of an album row. Row 0 has an empty asset and switches to the camera
     * view; the other rows are pictures.
     */
    private fun ActivityCameraGuide.pick(row: Int) = findViewById<RecyclerView>(R.id.cvAlbum).cell(row, R.id.vBackG).performClick().also { idle() }
    /**
     * Reads the guide's private _camera field by reflection.
     */
    private fun ActivityCameraGuide.camera() = ReflectionHelpers.getField<Camera>(this, "_camera")
    private fun url(id: Int, edit: Boolean = false) = """{"photoGuideId":$id,"imageUrl":"https://photos.example/p/$id.jpg","isEdit":$edit}"""

    @Test
    fun pageOpensGuideWithServerListMergedAndStartSelected() {
        // The page sends only 101 and 103, but every id comes from the server list, and startId 1
        // ends on index 1, item 102.
        val guide = open(1, """{"startId":1,"imageType":2,"isLegitModel":true,"images":[${url(101)},${url(103, true)}]}""")
        assertEquals(ActivityCameraGuide::class.java.name, started.component!!.className)
        assertEquals(listOf(101, 102, 103, 104, 105), guide.ids())
        assertEquals("https://photos.example/p/101.jpg", guide.arrList[0].url)
        // The edited image 103 keeps its isEdit flag but carries no url.
        assertNull(guide.arrList[2].url)
        assertTrue(guide.arrList[2].isEdit)
        assertEquals(1, guide.selected())
        assertEquals("후면", guide.text(R.id.tvShootCount))
        assertEquals("가방 뒷면 전체가 보이게 찍어주세요.", guide.text(R.id.tvDesc))
        assertEquals("임시저장", guide.text(R.id.btnSave))
        assertEquals(Color.parseColor("#5C67FF"), guide.findViewById<TextView>(R.id.btnSave).currentTextColor)
        // This list has several items, so Next shows and Done stays hidden; compare the one-item
        // guide 2 in the next test.
        assertFalse(guide.shown(R.id.btnDone))
        assertTrue(guide.shown(R.id.btnNext))
        assertEquals("필수", guide.text(R.id.tvTipName))
        assertEquals("필수사진을 꼭 등록해야 감정이 시작됩니다.", guide.text(R.id.tvTipDesc))
    }

    @Test
    fun itemsFilteredRenamedCountedAndLaidOutPerImageType() {
        // Each open builds a fresh guide over the same server list; the page's flags decide which
        // items stay.
        var guide = open(1, """{"imageType":1}""")
        assertEquals(listOf(101, 102, 105), guide.ids())
        assertFalse(guide.shown(R.id.ivToolTip))
        assertEquals("선택", guide.text(R.id.tvTipName))
        assertEquals(Color.parseColor("#5E6066"), guide.findViewById<TextView>(R.id.btnSave).currentTextColor)

        // Adding isLegitModel and isRequired changes the kept set to the first four items.
        assertEquals(listOf(101, 102, 103, 104), open(1, """{"imageType":1,"isLegitModel":true,"isRequired":true}""").ids())

        guide = open(1, """{"imageType":3,"isLegitModel":true}""")
        assertEquals("수정", guide.text(R.id.tvTipName))
        assertEquals("보완요청된 사진을 수정해주세요.", guide.text(R.id.tvTipDesc))
        assertEquals(Color.parseColor("#FF5260"), (guide.findViewById<View>(R.id.tvTipName).background as ColorDrawable).color)
        assertTrue(guide.shown(R.id.ivToolTip) && guide.shown(R.id.llTitle))

        guide = open(1, """{"imageType":4,"isLegitModel":true}""")
        assertFalse(guide.shown(R.id.llTitle) || guide.shown(R.id.ivToolTip))
        assertTrue(guide.shown(R.id.listView))

        // Type 5 uses plain numbered items: names become 1 to 4, with no watermark and image_type
        // 0.
        guide = open(1, """{"imageType":5,"imageCount":3,"isRequired":true}""")
        assertEquals(listOf(101, 102, 103, 104), guide.ids())
        assertEquals(listOf("1", "2", "3", "4"), guide.arrList.map { it.name })
        assertTrue(guide.arrList.all { it.image_watermark == "" && it.image_type == 0 })
        assertFalse(guide.shown(R.id.llTitle) || guide.shown(R.id.listView) || guide.shown(R.id.albumView))
        // Before any shot, the count shows the page's imageCount against 10.
        assertEquals("3 / 10", guide.text(R.id.tvShootCount))

        // Guide 2's server list holds only 201, so the screen takes the one-item layout with Done
        // instead of Next.
        guide = open(2, """{"images":[${url(201)}]}""")
        assertEquals(listOf(201), guide.ids())
        assertEquals("완료", guide.text(R.id.btnSave))
        assertEquals(Color.WHITE, guide.findViewById<TextView>(R.id.btnSave).currentTextColor)
        assertTrue(guide.shown(R.id.btnDone))
        assertFalse(guide.shown(R.id.btnNext))
    }

    @Test
    fun cameraAsksPermissionsThenPreviewsFocusesFlashesAndShoots() {
        // With the camera permission denied, the guide asks for its permissions with request code
        // 17.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val guide = open(2, "{}")
        assertEquals(17, shadowOf(guide).lastRequestedPermission.requestCode)
        // One denied entry is enough to show the toast and leave the preview empty.
        guide.onRequestPermissionsResult(17, guide.permissions, intArrayOf(PackageManager.PERMISSION_DENIED, 0, 0, 0))
        assertEquals("권한이 허용되지 않았습니다.", ShadowToast.getTextOfLatestToast())
        val preview = guide.findViewById<android.widget.FrameLayout>(R.id.cameraPreview)
        assertEquals(0, preview.childCount)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // IntArray(4) is all zeros, which is PERMISSION_GRANTED for each of the four permissions.
        guide.onRequestPermissionsResult(17, guide.permissions, IntArray(4))
        assertTrue(preview.getChildAt(0) is CameraPreview)
        // Id 0 is the back camera from Host.setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        val camera = guide.camera()

        // A tap on the photo area shows the focus ring and starts autofocus.
        guide.binding.ivPhoto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0))
        assertTrue(guide.shown(R.id.ivFocus))
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        // A tap at the far corner keeps the focus area inside the camera's -1000..1000.
        val cp = preview.getChildAt(0)
        idle() // laid out
        guide.binding.ivPhoto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cp.width - 1f, cp.height - 1f, 0))
        // The focus area is 300 per side and is kept inside the bound, so it becomes 700 to 1000
        // on both axes.
        assertEquals(Rect(700, 700, 1000, 1000), camera.parameters.focusAreas!![0].rect)
        // After 1.5 s of looper time, the focus ring is hidden again.
        idle(1500)
        assertFalse(guide.shown(R.id.ivFocus))

        guide.click(R.id.btnFlash)
        assertTrue(guide.findViewById<View>(R.id.btnFlash).isSelected)
        // The flash is the torch while its button is selected.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)

        guide.click(R.id.btnShoot)
        // The JpegCamera shot is saved in the pictures folder and linked to item 0, which is
        // selected.
        val path = guide.arrList[0].image!!
        assertTrue(path.startsWith(pictures.path))
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
        // The 64 by 48 JPEG is stored 48 wide and 64 high, turned a quarter.
        assertEquals(listOf(48, 64), listOf(size.outWidth, size.outHeight))
        // After a shot, the flash is switched off and the preview runs again, with the confirm
        // buttons replacing Shoot.
        assertFalse(guide.findViewById<View>(R.id.btnFlash).isSelected)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertTrue(shadowOf(camera).isPreviewing)
        assertTrue(guide.shown(R.id.stBtns) && !guide.shown(R.id.btnShoot))
        // Only a rotated width of 2000 or more is scaled, the longer side to 2000.
        val big = guide.compressImage(Bitmap.createBitmap(1500, 2500, Bitmap.Config.ARGB_8888))!!
        // Worked example: 1500 by 2500 turned is 2500 by 1500, and scaling by 0.8 gives 2000 by
        // 1200.
        assertEquals(listOf(2000, 1200), listOf(big.width, big.height))
    }

    @Test
    fun albumPicksLinkItemsAndItemListSelectsDeletesRetakesAndMovesOn() {
        val guide = open(1, """{"isLegitModel":true}""")
        guide.click(R.id.btnGallery)
        assertTrue(guide.shown(R.id.albumView) && !guide.shown(R.id.photoView))
        // The album lists an empty first entry, then photo3, photo2 and photo1.
        assertEquals(listOf("") + photos.reversed().map { it.path }, guide.arrGallery.map { it.asset })
        waitFor { guide.findViewById<android.widget.ImageView>(R.id.ivGallery).drawable != null }

        // Row 2 is photo2 (photos[1]). It fills the selected item 0, its row is marked with item
        // id 101, and the selection moves on.
        guide.pick(2)
        assertEquals(photos[1].path, guide.arrList[0].image)
        assertEquals(101, guide.arrGallery[2].image_id)
        assertEquals(1, guide.selected())
        // The same picture again is refused: a hint shows, item 1 stays empty, and the hint is
        // hidden after a second.
        guide.pick(2)
        assertTrue(guide.shown(R.id.tvHint1))
        assertNull(guide.arrList[1].image)
        idle(1000)
        assertFalse(guide.shown(R.id.tvHint1))

        val list = guide.findViewById<RecyclerView>(R.id.cvList)
        // Tapping list row 3 selects it; 500 ms lets the list finish scrolling it to the start.
        list.cell(3, R.id.vBackG).performClick()
        idle(500)
        assertEquals(3, guide.selected())
        assertEquals("시리얼", guide.text(R.id.tvShootCount))
        assertFalse(list.canScrollHorizontally(1)) // the selected item snapped to the start, as far as the list goes
        // Deleting item 0's photo clears it, unlinks its album row to -1 and selects item 0.
        list.cell(0, R.id.btnClose).performClick()
        assertNull(guide.arrList[0].image)
        assertEquals(-1, guide.arrGallery[2].image_id)
        assertEquals(0, guide.selected())
        // The deleted photo's load goes with it, so it can't land in the cell later.
        assertNull(list.cell(0, R.id.ivPhoto).getTag(R.id.glide_custom_view_target_tag))

        // Row 0 switches from the album to the camera view.
        guide.pick(0)
        assertTrue(guide.shown(R.id.photoView))
        guide.click(R.id.btnShoot)
        assertNotNull(guide.arrList[0].image)
        // Refresh throws the shot away; Next after a new shot moves the selection to item 1.
        guide.click(R.id.btnRefresh)
        assertNull(guide.arrList[0].image)
        guide.click(R.id.btnShoot)
        guide.click(R.id.btnNext)
        assertEquals(1, guide.selected())

        // Close returns no list to main.
        guide.binding.btnClose.performClick()
        assertTrue(guide.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).resultCode)
    }

    @Test
    fun typeFiveUsesShotsAndAlbumUpToTenPhotosAndUnlinksTappedRow() {
        // A type-5 guide with 8 photos already counted opens in the album view.
        val guide = open(2, """{"imageType":5,"imageCount":8,"viewMode":"ALBUM"}""")
        guide.pick(0)
        assertTrue(guide.shown(R.id.photoView))
        guide.click(R.id.btnShoot)
        val shot = guide.arrList[0].image!!
        assertEquals("사진 사용하기", guide.text(R.id.btnNext))
        assertFalse(guide.shown(R.id.btnDone))
        // Confirming a shot broadcasts a media scan of its file; after about 600 ms the album is
        // back.
        guide.click(R.id.btnNext)
        assertEquals(File(shot).toURI().path, shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!.path)
        idle(600)
        assertTrue(guide.shown(R.id.albumView))
        // The shot now leads the pictures at row 1, linked to item 201, and counts as the ninth of
        // ten.
        assertEquals(listOf("", shot) + photos.reversed().map { it.path }, guide.arrGallery.map { it.asset })
        assertEquals(201, guide.arrGallery[1].image_id)
        assertEquals(shot, guide.arrList[0].image)
        assertEquals(1, guide.selected())
        assertEquals("9 / 10", guide.text(R.id.tvShootCount))

        // Row 2 (photo3, which is photos[2]) fills item 1 and brings the count to 10 of 10.
        guide.pick(2)
        assertEquals(photos[2].path, guide.arrList[1].image)
        assertEquals("10 / 10", guide.text(R.id.tvShootCount))
        // At the limit, a further pick from row 3 is not linked.
        guide.pick(3)
        assertEquals(-1, guide.arrGallery[3].image_id)
        // In album view mode, row 0 keeps the album shown.
        guide.pick(0)
        assertTrue(guide.shown(R.id.albumView))
        // Picking a linked row again unlinks it and clears its item; the selection stays on item 1
        // and the count drops to 9.
        guide.pick(2)
        assertEquals(-1, guide.arrGallery[2].image_id)
        assertNull(guide.arrList[1].image)
        assertEquals(1, guide.selected())
        assertEquals("9 / 10", guide.text(R.id.tvShootCount))
    }

    @Test
    fun shotBeforeFirstAlbumLoadIsRowOneAndTenPhotoLimitIsTypeFiveOnly() {
        var guide = open(2, """{"imageType":5}""")
        // The shot is taken before the album has ever been opened.
        guide.click(R.id.btnShoot)
        val shot = guide.arrList[0].image!!
        guide.click(R.id.btnNext)
        idle(600)
        // The album loaded afterwards still lists the shot at row 1, linked to item 201.
        assertEquals(listOf("", shot) + photos.reversed().map { it.path }, guide.arrGallery.map { it.asset })
        assertEquals(201, guide.arrGallery[1].image_id)

        // A guide that is not type 5, even with imageCount 10, still takes a pick: row 1, the
        // earlier shot, fills item 0.
        guide = open(1, """{"isLegitModel":true,"imageCount":10}""")
        guide.click(R.id.btnGallery)
        guide.pick(1)
        assertEquals(shot, guide.arrList[0].image)
    }

    @Test
    fun unsavedShotIsNotAssignedAndClosingReleasesCamera() {
        val guide = open(2, "{}")
        val camera = guide.camera()
        // The camera's next file names are taken (by folders): the shot can't be written.
        System.currentTimeMillis().let { now -> for (t in now..now + 2000) File(pictures, "$t.jpg").mkdir() }
        // The save fails, and the camera must not be left stopped: the preview keeps running for
        // another shot.
        guide.click(R.id.btnShoot)
        assertNull(guide.arrList[0].image)
        assertEquals("사진을 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(camera).isPreviewing)
        guide.click(R.id.btnClose)
        // Close only finishes the guide; the controller then drives pause, stop and destroy, after
        // which the camera must be released.
        screen.pause().stop().destroy()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun serverErrorLeavesListEmptyAndPhotoTapsDoNothing() {
        // A path that the server does not serve makes the list request fail.
        System.setProperty(GUIDE_API_URL_SETTING, server.url + "missing/")
        val guide = launch(1, "{}")
        // Taps made before and after the failure must start nothing.
        guide.binding.ivPhoto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0))
        guide.binding.ivPhoto.performClick()
        waitFor { guide.text(R.id.btnSave) == "완료" } // the answer is in
        assertTrue(guide.arrList.isEmpty())
        assertNull(shadowOf(guide).nextStartedActivity)
    }

    @Test
    fun viewerShowsSampleAndPhoto() {
        val guide = open(1, """{"isLegitModel":true}""")
        // The thumbnail opens the viewer on the item's sample image, with its name and
        // description.
        guide.click(R.id.ivThumb)
        var intent = shadowOf(guide).nextStartedActivity
        assertEquals("https://photos.example/sample/101.jpg", intent.getStringExtra("uri"))
        var photo = Robolectric.buildActivity(ActivityPhoto::class.java, intent).setup().get()
        assertEquals("정면", photo.findViewById<TextView>(R.id.tvDesc01).text.toString())
        assertEquals("가방 정면 전체가 보이게 찍어주세요.", photo.findViewById<TextView>(R.id.tvDesc02).text.toString())

        // With no photo yet, a photo tap starts nothing; after a shot, it opens the viewer on the
        // file path.
        guide.binding.ivPhoto.performClick()
        assertNull(shadowOf(guide).nextStartedActivity)
        guide.click(R.id.btnShoot)
        guide.binding.ivPhoto.performClick()
        intent = shadowOf(guide).nextStartedActivity
        assertEquals(guide.arrList[0].image, intent.getStringExtra("imagePath"))
        photo = Robolectric.buildActivity(ActivityPhoto::class.java, intent).setup().get()
        assertEquals("정면", photo.findViewById<TextView>(R.id.tvName).text.toString())
        assertTrue(photo.findViewById<com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView>(R.id.image).hasImage())
    }

    @Test
    fun saveAsksForEssentialPhotosWithMissingCountThenReturnsList() {
        var guide = open(1, """{"isLegitModel":true}""")
        // With no page images, Save neither finishes nor shows a dialog.
        guide.click(R.id.btnSave)
        assertFalse(guide.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        guide = open(1, """{"isLegitModel":true,"images":[${url(101)},${url(102)}]}""")
        guide.click(R.id.btnSave)
        // With 101 and 102 filled, a dialog asks for the essential photos that are still missing.
        var dialog = ShadowDialog.getLatestDialog() as DialogEmotion
        assertEquals("감정사진을 등록하면\n감정을 받을 수 있어요!", dialog.findViewById<TextView>(R.id.tv_1).text.toString())
        // The first button keeps the guide open and selects an item to fill.
        dialog.findViewById<View>(R.id.btn_1).performClick()
        assertFalse(dialog.isShowing || guide.isFinishing)
        assertEquals(2, guide.selected())
        guide.click(R.id.btnSave)
        (ShadowDialog.getLatestDialog() as DialogEmotion).findViewById<View>(R.id.btn_2).performClick()
        // The second button saves anyway and returns all five items.
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
        assertEquals(5, shadowOf(guide).resultIntent.getParcelableArrayListExtra<MGuideInfo>("arrList")!!.size)

        guide = open(1, """{"isLegitModel":true,"images":[${url(101)},${url(103)}]}""")
        guide.click(R.id.btnSave)
        dialog = ShadowDialog.getLatestDialog() as DialogEmotion
        // With 101 and 103 filled, the message counts one more photo still needed.
        assertEquals("감정사진을 1장만 더 등록하면\n감정을 받을 수 있어요!", dialog.findViewById<TextView>(R.id.tv_1).text.toString())
        assertEquals("사진을 더 등록해보실래요?", dialog.findViewById<TextView>(R.id.tv_2).text.toString())
        dialog.findViewById<View>(R.id.btn_1).performClick()
        assertEquals(3, guide.selected())

        guide = open(1, """{"isLegitModel":true,"images":[${url(103)}]}""")
        guide.click(R.id.btnSave)
        // With only 103 filled, Save returns RESULT_OK at once, without a dialog.
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
    }

    @Test
    fun mainGetsListThenUploadsLocalPhotosInTurn() {
        // The executor override receives AsyncTask's inner runnable; its this$0 field is the
        // enclosing task, which is kept here instead of being run.
        val tasks = mutableListOf<ActivityCameraGuide.UploadAsyncTask>()
        // S3 can't be reached: keep each upload task as started, and finish it the way its transfer listener does.
        ShadowPausedAsyncTask.overrideExecutor { tasks += ReflectionHelpers.getField<AsyncTask<*, *, *>>(it, "this$0") as ActivityCameraGuide.UploadAsyncTask }
        // Without isLegitModel, the items are 101, 102 and 105, and startId 1 selects 102.
        val guide = open(1, """{"startId":1,"images":[${url(101)}]}""")
        guide.click(R.id.btnGallery)
        // Row 3, photo1 (photos[0]), fills item 102; then row 1, photo3 (photos[2]), fills item
        // 105.
        guide.pick(3)
        guide.pick(1)
        guide.click(R.id.btnSave)
        // Handing the guide's result to main makes it send the list to the page and start
        // uploading local photos one at a time.
        shadowOf(main).receiveResult(started, shadowOf(guide).resultCode, shadowOf(guide).resultIntent)
        fun e(id: Int, url: String) = """{"photoGuideId":$id,"imageUrl":"$url"}"""
        val sent = "[" + e(101, """https:\/\/photos.example\/p\/101.jpg""")
        // Before the uploads finish, the local items reach the page with empty URLs; the JSON
        // escapes slashes.
        assertEquals("javascript:getPhotoGuide($sent,${e(102, "")},${e(105, "")}])", shadowOf(web).lastLoadedUrl)
        assertEquals(1, tasks.size)
        // The key holds the user id, a run of digits and a three-digit number: 002 for item 102 at
        // index 1, and 003 for item 105 at index 2.
        assertTrue(tasks[0].keyFile.matches(Regex("post/10000_\\d+_002\\.jpg")))
        assertEquals(photos[0].path, tasks[0].jpgFile.path)
        // Finishing one upload starts the next; the second task does not exist before that.
        tasks[0].onUploaded()
        assertEquals(2, tasks.size)
        assertEquals(photos[2].path, tasks[1].jpgFile.path)
        tasks[1].onUploaded()
        val s3 = """https:\/\/media.shop.example\/post\/10000_T_"""
        // After the last upload, the page gets getPhotoGuideDone with the uploaded URLs. The
        // digits in the key vary, so they are replaced by T before comparing.
        assertEquals("javascript:getPhotoGuideDone($sent,${e(102, s3 + "002.jpg")},${e(105, s3 + "003.jpg")}])",
            shadowOf(web).lastLoadedUrl.replace(Regex("_\\d+_"), "_T_"))

        val noUpload = open(2, """{"images":[${url(201)}]}""")
        noUpload.click(R.id.btnSave)
        // A list with only server images skips uploading and calls getPhotoGuideDone at once, so
        // no task is added.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(noUpload).resultIntent)
        val only = "[" + e(201, """https:\/\/photos.example\/p\/201.jpg""") + "])"
        assertEquals("javascript:getPhotoGuideDone($only", shadowOf(web).lastLoadedUrl)
        assertEquals(2, tasks.size)

        // The guide's own "getCameraGuide" broadcast reaches the page through ActivityMain's receiver.
        noUpload.getCameraGuide(false)
        idle()
        assertEquals("javascript:getPhotoGuide($only", shadowOf(web).lastLoadedUrl)
        // true asks for the done call and false for the plain one, each carrying the last list.
        noUpload.getCameraGuide(true)
        idle()
        assertEquals("javascript:getPhotoGuideDone($only", shadowOf(web).lastLoadedUrl)
    }
}
