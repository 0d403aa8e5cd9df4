/*
 * Keeps distinct values in insertion order as a doubly linked chain threaded through parallel
 * arrays. Each view hands out iterators that walk the chain lazily and record the index they last
 * yielded, so remove() unlinks that slot. Unlinked elements stay in the arrays but are no longer
 * reached.
 */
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

internal class LinkedSetBacking {
    var elements = arrayOf<Any?>()
    var links = longArrayOf()
    var head = Int.MAX_VALUE
    private var tail = Int.MAX_VALUE

    private fun link(from: Int, to: Int) {
        // Rewires one edge by setting the next bits of from and the previous bits of to; when
        // either end is Int.MAX_VALUE, head or tail is updated instead.
        if (from == Int.MAX_VALUE) head = to else links[from] = links[from] and 0x7fffffffL or (to.toLong() shl 31)
        if (to == Int.MAX_VALUE) tail = from else links[to] = links[to] shr 31 shl 31 or from.toLong()
    }

    fun add(element: Any?): Boolean {
        // Membership is checked by walking the chain, so a value that was removed can be added
        // again as a new slot.
        if (element in LinkedSetView(this)) return false
        elements += element
        links += 0L
        link(tail, elements.size - 1)
        link(elements.size - 1, Int.MAX_VALUE)
        return true
    }

    /**
     * Joins the slot's previous and next neighbours, read from its low and high bits, and leaves
     * the slot's own link unchanged.
     */
    fun removeAt(index: Int) = link(links[index].toInt() and Int.MAX_VALUE, (links[index] shr 31).toInt())
}

internal class LinkedSetView(val backing: LinkedSetBacking) : MutableIterable<Any?> {
    override fun iterator() = LinkedSetIterator(this)
}

internal class LinkedSetIterator(val view: LinkedSetView) : MutableIterator<Any?> {
    var current = Int.MAX_VALUE
    private val walk = elements(view)

    override fun hasNext() = walk.hasNext()

    override fun next() = walk.next()

    override fun remove() = view.backing.removeAt(current)
}
