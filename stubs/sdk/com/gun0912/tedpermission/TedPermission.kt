// Stand-in for TedPermission's old with(Context) API: checks the permissions for real and calls the
// listener; a denial shows the denied message.
package com.gun0912.tedpermission

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat

class TedPermission private constructor(private val context: Context) {
    private var listener: PermissionListener? = null
    private var deniedMessage: String? = null
    private var permissions: Array<out String> = emptyArray()

    fun setPermissionListener(listener: PermissionListener) = apply { this.listener = listener }

    fun setDeniedMessage(deniedMessage: String) = apply { this.deniedMessage = deniedMessage }

    fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions }

    /**
     * check only reads the grants already held and never asks the user, unlike TedPermission,
     * which requests missing permissions before it calls the listener.
     */
    fun check() {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) {
            listener?.onPermissionGranted()
        } else {
            deniedMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            listener?.onPermissionDenied(denied)
        }
    }

    companion object {
        fun with(context: Context) = TedPermission(context)
    }
}
