package br.garneza.player

/**
 * Área lógica de 1920×1080 escalada para caber na tela, com painel e QR limitados a ela.
 */
internal class TVViewport(w: Float, h: Float) {
    /**
     * For example, 2560×1080 gives scale 1 and width 2560; zero sizes become 1, so scale stays
     * positive.
     */
    val scale = minOf(w.coerceAtLeast(1f) / 1920f, h.coerceAtLeast(1f) / 1080f)
    val width = w.coerceAtLeast(1f) / scale
    val height = h.coerceAtLeast(1f) / scale
    // Painel com tamanho máximo e margem de 96 em cada dimensão.
    val panelWidth = minOf(1_180f, width - 96f)
    val panelHeight = minOf(760f, height - 96f)
    // QR limitado pela largura e pela altura disponível do painel.
    val qrSide = minOf(400f, panelWidth * 0.4f, panelHeight - 180f)
}
