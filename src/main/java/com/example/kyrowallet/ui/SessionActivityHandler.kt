package com.example.kyrowallet.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.kyrowallet.data.SessionManager

object SessionActivityHandler : PointerInputEventHandler {

    /**
     * Records activity on every pointer event for as long as input is observed; consumes no events.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent()
                SessionManager.updateActivity()
            }
        }
    }

}
