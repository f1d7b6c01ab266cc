/*
 * Holds a catalog as stored on disk: free-form metadata plus decoded media items.
 */
package br.garneza.player

import org.json.JSONObject

data class CatalogDiskSnapshot(val metadata: JSONObject, val items: List<Media>)
