/*
 * Tells a tap apart from a vertical drag on the arc menu. A press that is released before moving
 * more than 8 px on either axis sets isOpenState to false. A mostly vertical drag is consumed and
 * passed to scroll one y delta at a time. The outer loop never returns, so it runs until the
 * pointer-input coroutine is cancelled.
 */
package com.solretia.myapp.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal class ArcPointerLambda(
    private val isOpenState: MutableState<Boolean>,
    private val modulesState: MutableState<List<AppModule>>,
    private val arcScrollState: MutableFloatState
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            // With requireUnconsumed = false, a press that another handler already consumed still
            // starts a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            var prevX = down.position.x
            var prevY = down.position.y
            var isDragging = false

            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) {
                    // Felengedésnél: tap → zárjuk be a menüt
                    if (!isDragging) {
                        isOpenState.value = false
                    }
                    break
                }
                val dx = change.position.x - prevX
                val dy = change.position.y - prevY
                // Deltas are measured from the press or from the last scrolled position. For
                // example, a press at y=100 that moves to 105 gives dy 5 and stays a tap. Moving
                // on to 110 gives dy 10 > 8, so dragging starts, scroll gets 10 and prevY becomes
                // 110.
                if (!isDragging && (abs(dx) > 8f || abs(dy) > 8f)) {
                    isDragging = true
                }
                // Moves that are mostly horizontal are left unconsumed and do not update prevX or
                // prevY, so their offset keeps growing until a vertical step arrives.
                if (isDragging && abs(dy) > abs(dx)) {
                    change.consume()
                    scroll(modulesState, arcScrollState, dy)
                    prevX = change.position.x
                    prevY = change.position.y
                }
            }
        }
    }
}
