package unnamed

internal fun LinkedSetIterator.elements(view: LinkedSetView): Iterator<Any?> = iterator {
    val links = view.backing.links
    var index = view.backing.head
    // Int.MAX_VALUE ends the chain; the next index sits in bits 31 to 61 of each link.
    while (index != Int.MAX_VALUE) {
        // The next index is read before yielding the current element.
        val next = ((links[index] shr 31) and 0x7fffffffL).toInt()
        current = index
        yield(view.backing.elements[index])
        index = next
    }
}
