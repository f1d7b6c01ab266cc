package br.garneza.player

import kotlin.comparisons.compareValues

// Orders progress entries from most to least recently updated.
class RecentProgressComparator<K> : java.util.Comparator<Map.Entry<K, Progress>> {
    /**
     * Comparing b to a reverses the natural order; equal timestamps give zero.
     */
    override fun compare(a: Map.Entry<K, Progress>, b: Map.Entry<K, Progress>): Int =
        compareValues(b.value.updated, a.value.updated)
}
