/*
 * Builds a report with the Aedict Online username when credentials are set, the storage type in
 * bold, each user data file's path and their total size, then shows it in an info dialog.
 */
package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.ConfigActivity
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.SpanStringBuilder

/**
 * Displays information about the user data stored on the device
 *
 * @see ConfigActivity
 */
object UserDataInfoDialog {
    @JvmStatic
    fun show(activity: ConfigActivity) {
        val message = SpanStringBuilder(activity)
        val userpass = AedictApp.config.aedictOnlineUserPass
        if (userpass != null) {
            message.append("Aedict Online user: ${userpass.username}\n\n")
        }
        message.append("Your data is stored as ")
        message.append("${AedictApp.config.userDataStorageType}\n\n", message.bold())
        message.append("Your data is stored in your phone in the following locations:\n")
        val files = AedictApp.userData.files
        for (file in files) {
            message.append(file.absolutePath).append("\n")
        }
        message.append("\n")
        // Sizes are summed as Int and integer-divided by 1024, so files of 1500 and 600 bytes give
        // 2100 / 1024 = 2 kb, rounded down.
        message.append("Total file size: ${files.fold(0) { a, f -> a + f.length().toInt() } / 1024}kb")
        DialogUtils(activity).showInfoDialog("User Data Report", message)
    }
}
