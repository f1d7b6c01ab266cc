/*
 * Organizes a disk snapshot's items into media, parsing a null snapshot as no items.
 */
package br.garneza.player

internal fun CatalogStore.loadNamespace(snapshot: CatalogDiskSnapshot?): List<Media> =
    CatalogParser.organize(snapshot?.items ?: emptyList())
