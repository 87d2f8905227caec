/*
 * Holds one prebuilt composable lambda per fixed text label, so each label's content is created
 * once and reused rather than rebuilt on every recomposition. Each entry wraps a Text call in
 * composableLambdaInstance with its own integer key and tracked = false. The result is then cast
 * to a plain function type taking a Composer and an Int. The entries without a receiver suit plain
 * content slots, while the RowScope ones suit row-shaped slots such as button content. None of the
 * blocks read state.
 */
package com.example.kyrowallet.ui.send

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared, state-free composable slot contents used by SendScreen.
internal object ComposableSingletonsSendScreen {
  /**
   * tracked = false fits here because the block reads no state, so there is nothing for
   * recomposition to follow.
   */
  internal val assetLabel: (Composer, Int) -> Unit = composableLambdaInstance(
      key = -334000790,
      tracked = false,
      block = @Composable {
        Text(text = "Asset")
      }
  ) as (Composer, Int) -> Unit

  internal val recipientAddressLabel: (Composer, Int) -> Unit = composableLambdaInstance(
      key = -953428288,
      tracked = false,
      block = @Composable {
        Text(text = "Recipient Address")
      }
  ) as (Composer, Int) -> Unit

  /**
   * The RowScope argument is ignored; it is there only so the lambda matches a row slot's receiver
   * type.
   */
  internal val pasteLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = 826868196,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "Paste")
      }
  ) as (RowScope, Composer, Int) -> Unit

  internal val qrLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = -193158501,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "QR")
      }
  ) as (RowScope, Composer, Int) -> Unit

  internal val maxLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = -902988311,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "MAX")
      }
  ) as (RowScope, Composer, Int) -> Unit

  internal val sendLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = -322278998,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "Send")
      }
  ) as (RowScope, Composer, Int) -> Unit

  internal val cancelLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = -892945304,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "Cancel")
      }
  ) as (RowScope, Composer, Int) -> Unit

  internal val historyLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = 1052460561,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "History")
      }
  ) as (RowScope, Composer, Int) -> Unit

  /**
   * Only this label sets its own color, white, instead of inheriting the slot's content color.
   */
  internal val closeLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
      key = -2008972732,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(text = "Close", color = Color.White)
      }
  ) as (RowScope, Composer, Int) -> Unit
}
