/*
 * Stand-in for Compose-for-Android's AndroidView, which Compose for desktop lacks. The view is made
 * once from LocalContext, measured to size the slot, updated after each recomposition and released
 * when it leaves the composition. It is not drawn: there is no Android renderer here.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
    SideEffect { update(view) }
    Layout(modifier = modifier) { _, constraints ->
        view.measure(
            spec(constraints.maxWidth, constraints.hasBoundedWidth),
            spec(constraints.maxHeight, constraints.hasBoundedHeight),
        )
        layout(
            view.measuredWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            view.measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight),
        ) {}
    }
}

private fun spec(max: Int, bounded: Boolean): Int =
    if (bounded) View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
    else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
