/*
 * Checks runtime permissions against the application context and, from an activity, requests a
 * missing one, first showing a yes/no dialog with the rationale text when the platform reports
 * that a rationale should be shown.
 */
package sk.quabevan.aedict3.util.android

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import sk.quabevan.aedict3.AedictApp

fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(AedictApp.getApp(), permission) == PackageManager.PERMISSION_GRANTED

/**
 * Does nothing if the permission is already granted; otherwise the request is made either directly
 * or from the dialog's click listener, both with request code 25.
 */
fun FragmentActivity.nagForPermission(permission: String, rationale: String) {
  if (!hasPermission(permission)) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
      DialogUtils(this).showYesNoDialog(
              rationale,
              DialogInterface.OnClickListener { _, _ ->
                ActivityCompat.requestPermissions(this, arrayOf(permission), 25)
              }
      )
    } else {
      ActivityCompat.requestPermissions(this, arrayOf(permission), 25)
    }
  }
}
