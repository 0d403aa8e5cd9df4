/*
 * Gates opening settings and exiting behind a numeric PIN kept as a salted SHA-256 hash in shared
 * preferences, with a stored failure count and a growing lockout. A UI calls openPin to show the
 * prompt, then submitPin, which takes loginMutex and starts login. login checks the format and any
 * lockout, verifies the hash on the IO dispatcher, and then either records a failure or re-salts
 * the stored record, resets the lockout and opens a five-minute unlock window. Every outcome is
 * published through the _ui state flow, and login's finally block releases the mutex that
 * submitPin took.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kiosklauncher.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern

/**
 * Must run only while loginMutex is held, because the finally block unlocks it; with submitPin's
 * tryLock, a submit made while a check is still running is dropped, not queued.
 */
fun PinLoginViewModel.login(pin: String) {
        viewModelScope.launch {
            try {
                // Input that is not 4 to 12 digits is ignored without an error and does not change
                // the attempt counter.
                if (!Pattern.compile("[0-9]{4,12}").matcher(pin).matches()) {
                    return@launch
                }
                val now = System.currentTimeMillis()
                val lockout = pinRepository.loadLockout()
                // The lockout is kept in wall-clock time because it is persisted across restarts;
                // for example, an untilMillis 10 s ahead gives remaining 10000 and a 10-second
                // countdown.
                val remaining = (lockout.untilMillis - now).coerceAtLeast(0)
                if (remaining > 0L) {
                    _ui.update {
                        it.copy(
                            error = countdownMessage(remaining)
                        )
                    }
                    return@launch
                }
                val pinRecord = pinRepository.settings.first().pinRecord
                val matches = withContext(Dispatchers.IO) { pinRecord.matches(pin) }
                if (!matches) {
                    val attempts = lockout.attempts
                    val nextAttempts = attempts + 1
                    val nextLockout =
                        if (attempts <= 2) {
                            Lockout(nextAttempts, 0L)
                        } else {
                            // The wait doubles from 30 s with every further failure, up to 15 min.
                            val backoff =
                                (30_000L shl (attempts - 3).coerceAtMost(16)).coerceAtMost(900_000L)
                            Lockout(nextAttempts, backoff + now)
                        }
                    pinRepository.saveLockout(nextLockout)
                    // wait is zero for the first three failures, so those show the plain
                    // incorrect-PIN text rather than a countdown.
                    val wait = (nextLockout.untilMillis - now).coerceAtLeast(0)
                    _ui.update {
                        it.copy(
                            error = if (wait > 0L) countdownMessage(wait) else message(R.string.rt_incorrect_pin)
                        )
                    }
                    return@launch
                }
                // If the prompt closed while the hash was being checked, a correct PIN does
                // nothing and leaves the failure count as it was.
                if (!_ui.value.pinPromptOpen) {
                    return@launch
                }
                // Stores a fresh salted hash of the same PIN, so the salt changes after every
                // successful login.
                pinRepository.clearVerification(pin, pinRecord)
                pinRepository.saveLockout(Lockout.NONE)
                // The unlock window uses elapsedRealtime and is held only in memory; cancelling
                // the old timer leaves only the newest window's expiry running.
                unlockedUntil = SystemClock.elapsedRealtime() + 300_000L
                unlockTimeoutJob?.cancel()
                unlockTimeoutJob = viewModelScope.launch { expireUnlock() }
                _ui.update {
                    when (it.pinPurpose) {
                        PinPurpose.SETTINGS -> it.copy(pinPromptOpen = false, error = null, settingsOpened = true)
                        PinPurpose.EXIT -> it.copy(exitRequested = true, pinPromptOpen = false, error = null)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cleared viewModelScope is not shown as a
                // storage error; any other failure, including a malformed stored record, becomes
                // that message.
                if (e is CancellationException) throw e
                _ui.update {
                    it.copy(
                        error = message(R.string.rt_pin_storage)
                    )
                }
            } finally {
                loginMutex.unlock()
            }
        }
    }

enum class PinPurpose { SETTINGS, EXIT }

data class PinUiState(
    val pinPromptOpen: Boolean = false,
    val pinPurpose: PinPurpose = PinPurpose.SETTINGS,
    val error: String? = null,
    val settingsOpened: Boolean = false,
    val exitRequested: Boolean = false,
)

data class Lockout(val attempts: Int, val untilMillis: Long) {
    companion object { val NONE = Lockout(0, 0L) }
}

class PinLoginViewModel(private val context: Context) : ViewModel() {
    val pinRepository = PinRepository(context)
    val _ui = MutableStateFlow(PinUiState())
    val loginMutex = Mutex()
    var unlockedUntil = 0L
    var unlockTimeoutJob: Job? = null

    fun message(id: Int) = context.getString(id)

    /**
     * Rounds up to whole seconds: 1 ms shows 1, and 30000 ms shows 30.
     */
    fun countdownMessage(remainingMillis: Long) = context.getString(R.string.rt_pin_countdown, (remainingMillis + 999) / 1000)

    suspend fun expireUnlock() {
        // Sleeps until unlockedUntil; a newer unlock cancels this job first, so it cannot close
        // settings early.
        delay(unlockedUntil - SystemClock.elapsedRealtime())
        _ui.update { it.copy(settingsOpened = false) }
    }

    fun openPin(purpose: PinPurpose) = _ui.update { it.copy(pinPromptOpen = true, pinPurpose = purpose, error = null) }

    fun submitPin(pin: String) {
        if (loginMutex.tryLock()) login(pin)
    }
}

class PinRecord(private val record: String) {
    /**
     * The stored form is salt:hex, and hashing the PIN with the stored salt rebuilds that form for
     * a whole-string comparison. A record with no colon fails the destructuring and throws.
     */
    fun matches(pin: String) = record.split(":").let { (salt, hash) -> saltedHash(pin, salt) == "$salt:$hash" }
}

/**
 * Without a salt argument, each call draws a random UUID, whose text has no colon. The result is
 * the salt, a colon, and 64 lowercase hex characters.
 */
fun saltedHash(pin: String, salt: String = "${UUID.randomUUID()}") =
    "$salt:" + MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).joinToString("") { "%02x".format(it) }

class PinSettings(val pinRecord: PinRecord)

class PinRepository(context: Context) {
    private val prefs = context.getSharedPreferences("pin", 0)

    /**
     * A single-value flow that is read fresh on each access; with no stored record it falls back
     * to a newly salted hash of a built-in PIN.
     */
    val settings get() = flowOf(PinSettings(PinRecord(prefs.getString("record", null) ?: saltedHash("1234"))))

    fun loadLockout() = Lockout(prefs.getInt("attempts", 0), prefs.getLong("until", 0L))

    fun saveLockout(lockout: Lockout) = prefs.edit().putInt("attempts", lockout.attempts).putLong("until", lockout.untilMillis).apply()

    fun clearVerification(pin: String, record: PinRecord) = prefs.edit().putString("record", saltedHash(pin)).apply()
}
