/*
 * Installs the arc menu's gesture logic as a Compose pointer input handler. Each time the
 * pointer-input coroutine starts, it opens one pointer event scope and runs ArcPointerLambda's
 * loop inside it with the same three state holders.
 */
package com.solretia.myapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ArcPointerHandler(
    private val isOpenState: MutableState<Boolean>,
    private val modulesState: MutableState<List<AppModule>>,
    private val arcScrollState: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            with(ArcPointerLambda(isOpenState, modulesState, arcScrollState)) {
                this@awaitPointerEventScope.invoke()
            }
        }
    }
}
