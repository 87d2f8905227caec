package com.example.kyrowallet.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.kyrowallet.data.SessionManager

object SessionActivityHandler : PointerInputEventHandler {

    /**
     * Records activity once when pointer input starts; reads and consumes no events.
     */
    override suspend fun PointerInputScope.invoke() {
        SessionManager.updateActivity()
    }

}
