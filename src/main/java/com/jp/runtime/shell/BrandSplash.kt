package com.jp.runtime.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import com.jp.runtime.shell.internal.ActiveComposer
import com.jp.runtime.shell.internal.AndroidBitmapHolder
import com.jp.runtime.shell.internal.ComposeModifier
import com.jp.runtime.shell.internal.ShellContentSlot

/** The brand splash of BrandSplashOverlayKt, composed from Kotlin. */
@Composable
internal fun BrandSplashOverlay(image: ShellContentSlot, modifier: Modifier) =
    BrandSplashOverlayKt.BrandSplashOverlay(image?.let(::AndroidBitmapHolder), ComposeModifier(modifier), ActiveComposer(currentComposer), 0, 0)

/** The host cover of BrandSplashOverlayKt, composed from Kotlin. */
@Composable
internal fun HostSplashCover(modifier: Modifier) =
    BrandSplashOverlayKt.HostSplashCover(ComposeModifier(modifier), ActiveComposer(currentComposer), 0, 0)
