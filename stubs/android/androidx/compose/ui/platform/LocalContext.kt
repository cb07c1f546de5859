/*
 * Stand-in for Compose-for-Android's LocalContext, which Compose for desktop lacks. As on Android,
 * the host provides the Android Context of the composition.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
