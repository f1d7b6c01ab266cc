package br.garneza.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val ink = Color(0xFF080B10)
val panel = Color(0xFF161B24)
val cream = Color(0xFFF4EFE4)
val lime = Color(0xFFC8F04A)
val muted = Color(0xFF8C94A3)
val CornflowerBlue = Color(0xFF6495ED)

/** Text size in sp, a half larger on TV where the screen is read from the sofa. */
fun uiTextSize(size: Int): TextUnit = if (BuildConfig.TV) (size * 1.5f).sp else size.sp
