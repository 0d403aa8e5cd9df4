/*
 * Simulates a fling on a scroll position clamped to 0..max. fling takes the axis component of a 2D
 * velocity and flips it when reverse is set. The default FlingBehavior then scrolls in decaying
 * steps through ScrollState's clamping scope and returns any unspent velocity, which fling flips
 * back into the result.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import kotlin.math.abs

internal suspend fun ScrollLogic.fling(available: VelocityVector): VelocityVector {
    var result = available
    scrollState.scroll {
        val flingScope = FlingScope(this@fling, this)
        val speed = reverseIfNeeded(if (orientation == ScrollAxis.Horizontal) available.x else available.y)
        val flung = reverseIfNeeded(flingBehavior.performFling(flingScope, speed))
        result = if (orientation == ScrollAxis.Horizontal) available.copy(x = flung) else available.copy(y = flung)
    }
    return result
}

internal enum class ScrollAxis { Horizontal, Vertical }

internal data class VelocityVector(val x: Float, val y: Float)

internal fun interface ScrollScope { fun scrollBy(pixels: Float): Float }

internal class ScrollState(private val max: Float) {
    var value = 0f

    /**
     * scrollBy consumes only what fits inside 0..max and returns that amount, so a shorter return
     * means an edge was hit.
     */
    suspend fun scroll(block: suspend ScrollScope.() -> Unit) = block { pixels -> pixels.coerceIn(-value, max - value).also { value += it } }
}

internal class FlingScope(val logic: ScrollLogic, scope: ScrollScope) : ScrollScope by scope

internal interface FlingBehavior {
    suspend fun performFling(scope: FlingScope, initialVelocity: Float): Float {
        var velocity = initialVelocity
        while (abs(velocity) >= 1) {
            val step = velocity / 60
            // Reaching an edge ends the fling and returns the unspent velocity; otherwise the
            // velocity decays by 10% per step until it is under 1, and 0 is returned.
            if (scope.scrollBy(step) != step) return velocity
            velocity *= 0.9f
        }
        return 0f
    }
}

internal class ScrollLogic(val scrollState: ScrollState, val orientation: ScrollAxis, private val reverse: Boolean = false) {
    val flingBehavior = object : FlingBehavior {}

    fun reverseIfNeeded(value: Float) = if (reverse) -value else value
}

fun main() = runBlocking {
    val state = ScrollState(1000f)
    // 3000 px/s gives 50 px steps that shrink by 0.9 each time, about 500 px in total, which stays
    // short of 1000, so the leftover y is 0.
    println("${ScrollLogic(state, ScrollAxis.Vertical).fling(VelocityVector(0f, 3000f))} at ${state.value}")
    val set = LinkedSetView(LinkedSetBacking())
    listOf("a", "b", "a", "c").forEach(set.backing::add)
    set.removeAll { it == "b" }
    println(set.toList())
}
