/*
 * Checks the path from the PIN screen to system settings under Robolectric, the velocity left
 * after a fling, and that the linked set keeps insertion order when entries are removed during
 * iteration.
 */
package unnamed

import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @Test
    fun launcherOpensSettingsWithDefaultPin() {
        val activity = setupActivity(MainActivity::class.java)
        val views = shadowOf(activity).contentView as ViewGroup
        views.getChildAt(0).performClick()
        (views.getChildAt(2) as TextView).apply { text = "1234" }.onEditorAction(0)
        // Alternates short sleeps with draining the main looper so that pending coroutine and
        // main-thread work can run before the assertion.
        repeat(50) { Thread.sleep(9); idleMainLooper() }
        assertEquals("android.settings.SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun flingStopsAtTheEdgeWithTheVelocityLeft() = runBlocking {
        assertEquals(VelocityVector(7f, 540f), ScrollLogic(ScrollState(10f), ScrollAxis.Vertical).fling(VelocityVector(7f, 600f)))
    }

    @Test
    fun setKeepsInsertionOrderThroughRemovals() {
        val set = LinkedSetView(LinkedSetBacking())
        // The second "a" is rejected as a duplicate, which leaves slots a, b and c; removeAll then
        // unlinks a through the iterator, so head moves to b.
        listOf("a", "b", "a", "c").forEach(set.backing::add)
        set.removeAll { it == "a" }
        assertEquals(listOf("b", "c"), set.toList())
    }
}
