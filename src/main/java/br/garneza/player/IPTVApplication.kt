/*
 * Supplies the app-wide Coil image loader, adding SVG and animated image decoding plus a 180 ms
 * crossfade.
 */
package br.garneza.player

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder

class IPTVApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            add(SvgDecoder.Factory())
            // Android 9 (API 28) and later use the ImageDecoder-based decoder; earlier versions
            // use GifDecoder.
            add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory() else GifDecoder.Factory())
        }
        .crossfade(180)
        .build()
}
