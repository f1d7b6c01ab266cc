/*
 * Serializes the programmes to a JSON array stored under the owner's guide key.
 */
package br.garneza.player

internal fun CatalogStore.writeGuide(owner: String, nextProgrammes: List<Programme>) {
    vault.write(
        "guide-$owner",
        jsonArray(nextProgrammes.map { it.json() }).toString()
    )
}
