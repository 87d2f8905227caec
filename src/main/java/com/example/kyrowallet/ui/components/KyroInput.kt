/*
 * Renders a controlled, single-line Material 3 text field on a dark palette. The caller holds the
 * text in value and must pass each edit from onValueChange back in, or typed characters will not
 * appear.
 */
package com.example.kyrowallet.ui.components

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun KyroInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String
) {
    // Focus changes only the cursor-adjacent indicator color; container and text colors are
    // identical in both states.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier,
        placeholder = {
            Text(
                placeholder,
                color = Color(0xFF888888)
            )
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color(0xFF111111),
            unfocusedContainerColor = Color(0xFF111111),
            cursorColor = Color.White,
            focusedIndicatorColor = Color.White,
            unfocusedIndicatorColor = Color(0xFF333333)
        )
    )
}
