/*
 * Prepares the Robolectric device that the guide tests run on, and supplies their pictures. setUp
 * grants the permissions and adds camera info for two ids. It then points PicturesProvider's
 * shared folder at the given directory and registers the provider under MediaStore's authority.
 * Every query lists that folder afresh, so pictures written after setUp still show. JpegCamera and
 * WebViewFileChooserParams are shadows that a test class lists in its config. JpegCamera's shots
 * come from the same jpeg encoder as the album pictures, in a different colour.
 */
package kr.co.ixbetor.android

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.WebChromeClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The parts of a phone that Robolectric lacks and the photo guide needs: granted permissions,
 * camera info for ids 0 and 1, and a MediaStore images provider over a folder of pictures.
 */
object Host {
    val permissions = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun setUp(pictures: File) {
        // Granting on the shadow application makes permission checks pass for all six entries; a
        // test can still deny one afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        for (id in 0..1) {
            // Both ids get info, so opening either succeeds: id 0 faces back and id 1 faces front.
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply {
                facing = if (id == 0) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
                orientation = 90
            })
        }
        // This must be set before any query: the provider reads this companion field on each
        // query, and a null folder gives an empty cursor.
        PicturesProvider.folder = pictures
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to
        // PicturesProvider.
        Robolectric.setupContentProvider(PicturesProvider::class.java, MediaStore.AUTHORITY)
    }

    /** Writes count JPEG pictures into folder, the newest last. */
    fun takePictures(folder: File, count: Int): List<File> = (1..count).map { i ->
        File(folder.apply { mkdirs() }, "photo$i.jpg").apply {
            // The red channel changes per picture, for example 40, 80 and 120 for i = 1 to 3, so
            // the files differ.
            writeBytes(jpeg(Color.rgb(40 * i % 256, 90, 160)))
            // Each picture is one second newer than the one before, so the provider's newest-first
            // order lists them in reverse.
            setLastModified(1_700_000_000_000L + i * 1000L)
        }
    }

    fun jpeg(color: Int): ByteArray {
        // A 64 by 48 bitmap of one colour, compressed as JPEG at quality 90, gives bytes that
        // decode to a real image.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}

/** The camera hands over a real JPEG, as a phone's does. */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        // The shutter callback runs first, then the JPEG callback, both synchronously and with a
        // null camera; the raw callback is never called.
        shutter?.onShutter()
        jpeg?.onPictureTaken(Host.jpeg(Color.rgb(200, 60, 60)), null)
    }
}

/** A phone's WebView answer to a file chooser result (Robolectric has no WebView provider): the picked URI, or null. */
@Implements(WebChromeClient.FileChooserParams::class)
class WebViewFileChooserParams {
    companion object {
        /**
         * This stands in for the static parseResult. Only RESULT_OK with an Intent carrying a data
         * URI gives a one-element array; any other result code, a null Intent or a null URI gives
         * null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** MediaStore's images table over the pictures of one folder, newest first. */
class PicturesProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Returns at most QUERY_ARG_LIMIT rows, with no limit when the argument is absent. There is
     * one row per jpg, jpeg or png file in folder, matched case-insensitively and ordered newest
     * lastModified first. For example, the three pictures from takePictures with a limit of 2 give
     * photo3, then photo2.
     */
    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: android.os.CancellationSignal?): Cursor {
        val limit = queryArgs?.getInt(ContentResolver.QUERY_ARG_LIMIT, Int.MAX_VALUE) ?: Int.MAX_VALUE
        // With no projection, the cursor has only the DATA column.
        val columns = projection ?: arrayOf(MediaStore.Images.ImageColumns.DATA)
        val cursor = MatrixCursor(columns)
        folder?.listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }
            ?.sortedByDescending { it.lastModified() }?.take(limit)
            ?.forEach { file ->
                cursor.addRow(columns.map {
                    when (it) {
                        MediaStore.Images.ImageColumns.DATA -> file.absolutePath
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME -> file.parentFile?.name
                        // DATE_MODIFIED is given in seconds; any other requested column is filled
                        // with null.
                        MediaStore.Images.ImageColumns.DATE_MODIFIED -> file.lastModified() / 1000
                        else -> null
                    }
                })
            }
        return cursor
    }

    /**
     * This older form drops selection, its args and sortOrder and passes no bundle, so it returns
     * every matching file, newest first.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        query(uri, projection, null, null)

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/image"
    /**
     * The provider is read-only: insert returns no URI, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Shared by every provider instance; it keeps its value across tests until Host.setUp sets
         * it again.
         */
        var folder: File? = null
    }
}
