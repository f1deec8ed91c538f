package com.solvevex.phonebuddy

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB, and the leading FF makes each fully opaque.
 */
private val BrandGreen = Color(0xFF2E7D32)
private val BrandGreenDark = Color(0xFF1B5E20)
private val BrandGreenContainer = Color(0xFFC8E6C9)
