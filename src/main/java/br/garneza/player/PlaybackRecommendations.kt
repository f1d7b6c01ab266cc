package br.garneza.player

// BR: Candidatos chegam ja ordenados. Filtra por tipo, coloca o mesmo grupo primeiro
// BR: e completa com os demais.
fun recommendationsForPlayback(
    current: Media,
    ranked: List<Media>,
    limit: Int = 12
): List<Media> {
    // Live matches only live.
    val candidates = ranked.filter {
        it.id != current.id &&
            it.episode == null &&
            when (current.kind) {
                "live" -> it.kind == "live"
                else -> it.kind != "live"
            }
    }
    val sameGroup = candidates.filter { it.group == current.group }
    val otherGroups = candidates.filter { it.group != current.group }
    // Same-group items lead, and each part keeps its ranked order. A negative limit returns an
    // empty list.
    return (sameGroup + otherGroups).take(limit.coerceAtLeast(0))
}
