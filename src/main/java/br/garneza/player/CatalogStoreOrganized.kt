/*
 * Applies per-id custom overrides to a catalog, then organizes the result with the parser.
 */
package br.garneza.player

internal fun CatalogStore.organizeLibrary(
    catalog: List<Media>,
    custom: Map<String, Media>
): List<Media> = CatalogParser.organize(catalog.map { custom[it.id] ?: it })
