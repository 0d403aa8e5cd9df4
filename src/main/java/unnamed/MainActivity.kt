package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType.*
import android.widget.*
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.*

class MainActivity : Activity() {
    private val viewModel by lazy { PinLoginViewModel(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pin = EditText(this)
        pin.inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD
        pin.setOnEditorActionListener { _, _, _ -> viewModel.submitPin("${pin.text}").let { true } }
        setContentView(LinearLayout(this).apply {
            for (purpose in PinPurpose.values()) addView(Button(context).apply { text = purpose.name; setOnClickListener { viewModel.openPin(purpose) } })
            addView(pin)
        })
        var settingsOpened = false
        viewModel.viewModelScope.launch {
            viewModel.ui.collect {
                pin.error = it.error
                if (it.settingsOpened && !settingsOpened) startActivity(Intent(Settings.ACTION_SETTINGS))
                settingsOpened = it.settingsOpened
                if (it.exitRequested) finish()
            }
        }
    }

    override fun onDestroy() {
        viewModel.viewModelScope.cancel()
        super.onDestroy()
    }
}
