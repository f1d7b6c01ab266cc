/*
 * Orders media by season alone, so equal seasons compare as 0.
 */
package br.garneza.player

internal class EpisodeSeasonComparator : Comparator<Media> {
    override fun compare(first: Media, second: Media): Int =
        compareValues(first.season, second.season)
}
