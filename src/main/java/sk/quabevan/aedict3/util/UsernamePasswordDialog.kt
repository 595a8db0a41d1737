/*
 * Shows an alert dialog with a username field and a masked password field, and passes the entered
 * pair to onChanged when Login is pressed. The dialog is built and shown in the constructor, so
 * both views exist before usernamePassword is read or set. UsernamePassword.create decides whether
 * the input is acceptable, and a null result keeps the dialog open with a toast.
 */
package sk.quabevan.aedict3.util

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.verticalLayout
import sk.quabevan.aedict3.util.android.Snack

class UsernamePasswordDialog(context: Activity, title: String, private val onChanged: (UsernamePassword) -> Unit) {
    var usernamePassword: UsernamePassword?
        get() = UsernamePassword.create(
            usernameView.text.toString(),
            passwordView.text.toString()
        )
        set(value) {
            // A null value clears both fields.
            usernameView.setText(value?.username ?: "")
            passwordView.setText(value?.password ?: "")
        }
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText

    init {
        context.alert(
            "",
            title
        ) {
            customView {
                verticalLayout {
                    usernameView = editText()
                    passwordView = editText { this.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
                }
            }

            positiveButton("Login") {
                // The getter is read once into a local value, so the null check and the callback
                // see the same value.
                val usernamePassword = usernamePassword
                if (usernamePassword == null) {
                    Snack.toast("Please provide username and password")
                } else {
                    it.dismiss()
                    onChanged(usernamePassword)
                }
            }

            negativeButton(android.R.string.cancel) { it.dismiss() }
        }.show()
    }
}
