/*
 * Extends a comparator with episode order as the tiebreaker when it reports equality.
 */
package br.garneza.player

internal class EpisodeThenComparator(
    private val previous: Comparator<Media>,
) : Comparator<Media> {
    override fun compare(first: Media, second: Media): Int =
        previous.compare(first, second).takeIf { it != 0 }
            ?: compareValues(first.episode, second.episode)
}
