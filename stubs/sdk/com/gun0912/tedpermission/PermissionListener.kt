// Stand-in for TedPermission's old with(Context) API (not in any served version): the answer to a check.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied(deniedPermissions: List<String>)
}
