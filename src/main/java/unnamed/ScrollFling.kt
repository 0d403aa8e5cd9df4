package unnamed

internal suspend fun ScrollLogic.fling(available: VelocityVector): VelocityVector {
    var result = available
    scrollState.scroll {
        val flingScope = FlingScope(this@fling, this)
        val behavior = flingBehavior
        val start = result
        // The behaviour sees only the velocity along the scroll axis, with direction normalised by
        // reverseIfNeeded.
        val speed = reverseIfNeeded(if (orientation == ScrollAxis.Horizontal) available.x else available.y)
        val flung = reverseIfNeeded(behavior.performFling(flingScope, speed))
        // The off-axis component is returned unchanged.
        result = if (orientation == ScrollAxis.Horizontal) start.copy(x = flung) else start.copy(y = flung)
    }
    return result
}
