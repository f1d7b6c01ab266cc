package br.garneza.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val ink = Color(0xFF080B10)
val panel = Color(0xFF161B24)
val cream = Color(0xFFF4EFE4)
val lime = Color(0xFFC8F04A)
val muted = Color(0xFF8C94A3)
@get:JvmName("getInkAlias") val Ink = ink
@get:JvmName("getCreamAlias") val Cream = cream
@get:JvmName("getLimeAlias") val Lime = lime
@get:JvmName("getMutedAlias") val Muted = muted
val CornflowerBlue = Color(0xFF6495ED)
val Blue = Color(0xFF0000FF)
val Black = Color.Black
val White = Color.White

/** Text size in sp, a half larger on TV where the screen is read from the sofa. */
fun uiTextSize(size: Int): TextUnit = if (BuildConfig.TV == true) (size * 1.5f).sp else size.sp
