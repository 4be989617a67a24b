/*
 * Holds three fixed composable lambdas: a circular, gold-shadowed logo image and a thin
 * indeterminate progress bar for animated-visibility content, plus a bold text label for row
 * content. Because each is a val of an object, every lambda is built once and the same instance is
 * reused on every call.
 */
package com.solretia.myapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object `ComposableSingletons$MainActivityKt` {
  /**
   * The shadow comes before the clip, so it draws outside the circle instead of being cut off; the
   * border comes after the clip, so it traces the clipped edge.
   */
  internal val splashLogo: @Composable AnimatedVisibilityScope.() -> Unit = {
    Image(
      painter = painterResource(id = R.drawable.splash_logo),
      contentDescription = "Solretia Logo",
      modifier = Modifier
        .size(140.dp)
        .shadow(24.dp, CircleShape, ambientColor = solretiaGold, spotColor = solretiaGold)
        .clip(CircleShape)
        .border(1.dp, solretiaGold.copy(alpha = 0.5f), CircleShape),
    )
  }

  /**
   * No progress value is passed, so the bar animates indefinitely; its track is the same gold at
   * 20% alpha.
   */
  internal val splashProgress: @Composable AnimatedVisibilityScope.() -> Unit = {
    LinearProgressIndicator(
      modifier = Modifier.fillMaxWidth().height(3.dp),
      color = solretiaGold,
      trackColor = solretiaGold.copy(alpha = 0.2f),
    )
  }

  /**
   * The RowScope receiver means this can only be invoked inside row-scoped content.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Újrapróbálkozás", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Black))
  }
}
