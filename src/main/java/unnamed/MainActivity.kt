/*
 * Builds a screen with one button per PinPurpose and a PIN field, and forwards clicks and the
 * entered PIN to the view model. It reacts to the view model's UI state by showing errors, opening
 * system settings or closing.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.*
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = PinLoginViewModel(this)
        val pin = EditText(this)
        pin.setOnEditorActionListener { _, _, _ -> viewModel.submitPin("${pin.text}"); true }
        setContentView(LinearLayout(this).apply {
            for (purpose in PinPurpose.entries) addView(Button(context).apply { text = purpose.name; setOnClickListener { viewModel.openPin(purpose) } })
            addView(pin)
        })
        var settingsOpened = false
        viewModel.viewModelScope.launch {
            viewModel._ui.collect {
                pin.error = it.error
                // Settings open only when the flag turns from false to true, so a later state that
                // still has the flag set starts nothing again.
                if (it.settingsOpened && !settingsOpened) startActivity(Intent(Settings.ACTION_SETTINGS))
                settingsOpened = it.settingsOpened
                if (it.exitRequested) finish()
            }
        }
    }
}
