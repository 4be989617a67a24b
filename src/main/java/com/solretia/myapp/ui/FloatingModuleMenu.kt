/*
 * Draws a handle on the right edge that opens a fan of module buttons along a circular arc, and
 * reports a tap on an accessible module through onNavigate. The arc's centre lies just past the
 * right edge of the screen. FloatingModuleMenu owns three state holders: the module list, the open
 * flag and the scroll angle. It fills the list from a background IO call keyed on deviceId and
 * passes the same holders to the scroll helper and to the backdrop's pointer handler. MenuHandle
 * reports wheel movement while open and a release while closed; scroll turns wheel deltas into a
 * wrapped fractional slot index, and the layout loop turns that index into angle, position, scale
 * and fade for each drawn slot.
 */
package com.solretia.myapp.ui

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solretia.myapp.OSIndigo
import com.solretia.myapp.solretiaGold

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// ── Konstansok ────────────────────────────────────────────────────────────────
private const val ITEM_SIZE   = 72f
/**
 * Distance in dp from the arc centre to each button centre; it is converted to pixels inside the
 * constraints block.
 */
private const val ARC_RADIUS  = 200f
/**
 * Arc width in degrees. Divided by 2 * HALF_VIS it gives about 21.67 degrees between neighbouring
 * slots; half of it (65) is the fully opaque zone; two thirds of it (about 86.67) is the angle
 * past which a slot is not drawn.
 */
private const val ARC_SPAN    = 130f
private const val HALF_VIS    = 3
private const val VISIBLE     = 7

val PremiumDarkGlass   = Color(0xEB232D4B)
val PremiumHighlight    = OSIndigo.copy(alpha = 0.3f)

private const val MODULES_URL =
    "https://modules.example/api/app/modules.php"

// ── Fő Menü Komponens ─────────────────────────────────────────────────────────
@Composable
fun FloatingModuleMenu(
    deviceId : String,
    onNavigate: (url: String) -> Unit
) {
    // Each holder is kept as an object as well as a delegated var, because the fetch, the scroll
    // helper and the arc pointer handler take the holder itself while the composable reads through
    // the delegate.
    val modulesState = remember { mutableStateOf<List<AppModule>>(emptyList()) }
    var modules     by modulesState
    val isOpenState  = remember { mutableStateOf(false) }
    var isOpen      by isOpenState
    val scrollState  = remember { mutableFloatStateOf(0f) }
    var scrollAngle  by scrollState
    val density      = LocalDensity.current

    // Keyed on deviceId, so a new device cancels the running call and starts another; the call
    // runs on the IO dispatcher and receives modulesState, the list the arc is drawn from.
    LaunchedEffect(deviceId) {
        withContext(Dispatchers.IO) { ModulesFetchLambda(deviceId, modulesState)() }
    }

    // Progress of opening, from 0 to 1; the medium-bouncy spring can overshoot. Every fade, scale
    // and visibility check below reads this value rather than isOpen, so elements keep animating
    // out after the flag drops.
    val openAnim by animateFloatAsState(
        targetValue   = if (isOpen) 1f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label         = "menuOpen"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        val arcRadiusPx = with(density) { ARC_RADIUS.dp.toPx() }

        // Háttér homályosítás / elnyomás, amikor nyitva van
        if (openAnim > 0.01f) {
            // The backdrop stays composed until the closing animation drops below 0.01, so it
            // keeps catching taps while fading out. ArcPointerHandler, built from the same three
            // holders, is installed as a second pointer block with the same keys.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(openAnim * 0.7f)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .pointerInput(isOpen, modules.size) {
                        // A tap closes the menu and also resets the scroll angle to 0, so the next
                        // opening starts at the first module; both pointer blocks restart when the
                        // open flag or the module count changes.
                        detectTapGestures {
                            // Kattintás bárhova zárja be, de nem vesz el görgetést
                            isOpen = false
                            scrollAngle = 0f
                        }
                    }
                    .pointerInput(isOpen, modules.size, ArcPointerHandler(isOpenState, modulesState, scrollState))
            )
        }

        // Modulok elrendezése íven
        if (modules.isNotEmpty() && openAnim > 0.01f) {
            // Example: on a 1080 px wide screen the centre sits at x = 1120, so with a 550 px
            // radius the middle slot lands at x = 570.
            val cxPx = wPx + 40f // Az ív középpontja kívül a képernyőn
            val cyPx = hPx / 2f
            val size = modules.size

            // Csak a látható 9 elemet rajzoljuk ki
            val currentIdx = scrollAngle.roundToInt()
            // The index wraps both ways: with 5 modules and currentIdx 0, i = -4 gives ((-4 % 5) +
            // 5) % 5 = 1. A scroll angle of 4.7 rounds to 5, which maps back to module 0. With
            // fewer modules than slots, a module may appear twice.
            for (i in -4..4) {
                val moduleIdx = ((currentIdx + i) % size + size) % size
                val mod = modules[moduleIdx]
                
                // Állapot-alapú animációk (Staggered bounce nyitáskor)
                val staggerDelay = (i + HALF_VIS) * 20
                // Slot i gets stiffness 100 + (i + 3) * 20, from 80 at i = -4 to 240 at i = 4. The
                // value adds 0 px to the radius when open and 100 px when closed, pushing buttons
                // outward as the menu shuts. The call precedes the cut-off below, so all nine
                // iterations make it in the same order on every recomposition; its state belongs
                // to the slot position, not to a module.
                val offsetAnim = animateFloatAsState(
                    targetValue = if (isOpen) 0f else 100f,
                    animationSpec = spring(
                        dampingRatio = 0.7f,
                        stiffness    = 100f + staggerDelay
                    )
                ).value

                // Pontos szög számítás a görgetés függvényében
                val relativeAngle = (i - (scrollAngle - scrollAngle.roundToInt())) * (ARC_SPAN / (HALF_VIS * 2))
                // Slots past about 86.67 degrees are skipped. Below that, alpha stays 1 up to 65
                // degrees and falls linearly to 0 at the cut-off; for example, 76 degrees gives 1
                // - 11 / 21.67 ≈ 0.49, which is then multiplied by openAnim.
                if (abs(relativeAngle) > ARC_SPAN * 2f / 3f) continue

                // Elhalványulás és méretezés a középponttól távolodva
                val itemAlpha = (1f - ((abs(relativeAngle) - ARC_SPAN/2f).coerceAtLeast(0f) / (ARC_SPAN/6f))).coerceIn(0f, 1f) * openAnim
                
                // Adding 180 degrees puts angle 0 directly left of the centre (cos = -1, sin = 0);
                // since sin(180 + a) = -sin a, positive angles move up the screen and negative
                // ones down.
                val rad = Math.toRadians(relativeAngle.toDouble() + 180.0)
                // The closing push offsetAnim is added in raw pixels, while the base radius was
                // converted from dp.
                val r = arcRadiusPx + offsetAnim
                
                val xPx = cxPx + r * cos(rad)
                val yPx = cyPx + r * sin(rad)

                // The pixel point is converted back to dp and shifted by half the item size, so
                // the box is centred on it. Scale falls linearly from 1 at angle 0 to 0.75 at the
                // cut-off, is multiplied by openAnim, and never drops below 0.01.
                Box(
                    modifier = Modifier
                        .offset(
                            x = with(density) { xPx.toFloat().toDp() } - (ITEM_SIZE/2).dp,
                            y = with(density) { yPx.toFloat().toDp() } - (ITEM_SIZE/2).dp
                        )
                        .size(ITEM_SIZE.dp)
                        .scale(((1f - (abs(relativeAngle) / (ARC_SPAN * 2f / 3f)) * 0.25f) * openAnim).coerceAtLeast(0.01f))
                        .alpha(itemAlpha),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Selecting any module closes the menu but keeps the scroll angle; onNavigate
                    // is called only for accessible modules, so a locked one just closes the menu.
                    ModuleButton(mod) {
                        isOpen = false
                        if (mod.accessible) onNavigate(mod.url)
                    }
                }
            }
        }

        // A Logikai Fogantyú (Handle)
        MenuHandle(
            isOpen = isOpen,
            openProgress = openAnim,
            onToggle = { 
                isOpen = !isOpen
            },
            onScroll = { delta -> scroll(modulesState, scrollState, delta) },
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}

/**
 * Moves the arc by delta: 120 units a slot, the angle kept in [0, size); nothing without modules.
 */
internal fun scroll(modulesState: MutableState<List<AppModule>>, arcScrollState: MutableFloatState, delta: Float) {
    val s = modulesState.value.size.toFloat()
    if (s == 0f) return
    val angle = arcScrollState.floatValue + delta / 120f
    // The double modulo wraps negatives too: with 5 modules, 0.5 minus 240 / 120 gives -1.5, which
    // becomes (-1.5 % 5 + 5) % 5 = 3.5, and 4.9 plus one slot becomes 0.9.
    arcScrollState.floatValue = (angle % s + s) % s
}

// ── Modul Gomb ────────────────────────────────────────────────────────────────
@Composable
fun ModuleButton(module: AppModule, onClick: () -> Unit) {
    // Bobs each button between -3 and 3 dp vertically, 2.5 s each way, reversing without end;
    // every button runs its own transition.
    val infiniteFloat = rememberInfiniteTransition()
    val yOffset by infiniteFloat.animateFloat(
        initialValue = -3f,
        targetValue  = 3f,
        animationSpec = infiniteRepeatable(
            animation  = tween(2500, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "float"
    )

    // Locked modules get a flat grey fill (a gradient of two equal colours) and a faint grey
    // border instead of the gold-tinted ones.
    val bgBrush = if (module.accessible)
        Brush.radialGradient(colors = listOf(PremiumDarkGlass, Color(0xFF151B2E)))
    else
        Brush.linearGradient(listOf(Color(0xFF2A2A2A), Color(0xFF2A2A2A)))

    val borderBrush = if (module.accessible)
        Brush.linearGradient(listOf(solretiaGold.copy(alpha = 0.7f), PremiumHighlight))
    else
        Brush.linearGradient(listOf(Color.Gray.copy(alpha = 0.3f), Color.Gray.copy(alpha = 0.3f)))

    // The bob offset comes before shadow, clip, background and border, so they all move together;
    // the clip keeps the fill inside the circle.
    val modifier = Modifier
        .size(ITEM_SIZE.dp)
        .offset(y = yOffset.dp)
        .shadow(
            elevation  = 12.dp,
            shape      = CircleShape,
            spotColor  = solretiaGold.copy(alpha = 0.3f)
        )
        .clip(CircleShape)
        .background(brush = bgBrush)
        .border(1.2.dp, brush = borderBrush, shape = CircleShape)

    // Remembered so the same source survives recompositions; with indication set to null, the
    // click shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication        = null,
            onClick           = onClick
        ),
        contentAlignment = Alignment.Center
    ) {
        // Külső finom ragyogás
        Box(
            modifier = Modifier
                .fillMaxSize()
                .blur(15.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(solretiaGold.copy(alpha = 0.1f), Color.Transparent)
                    ),
                    shape = CircleShape
                )
        )

        // Emoji first, then a label of at most two lines cut with an ellipsis, then a lock glyph
        // shown only for inaccessible modules, whose label is also dimmed to half opacity.
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Emoji
            Text(
                text     = module.emoji,
                fontSize = 24.sp
            )
            
            // Címke (Sor toréssel is)
            Text(
                text = module.label,
                style = TextStyle(
                    color      = if (module.accessible) Color.White else Color.White.copy(alpha = 0.5f),
                    fontSize   = 8.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign  = TextAlign.Center,
                    lineHeight = 9.sp,
                    shadow     = Shadow(
                        color      = Color.Black,
                        offset     = Offset(1f, 1f),
                        blurRadius = 4f
                    )
                ),
                overflow   = TextOverflow.Ellipsis,
                maxLines   = 2
            )

            if (!module.accessible) {
                Text(
                    text     = "🔒",
                    fontSize = 8.sp
                )
            }
        }
    }
}

// ── Fogantyú ──────────────────────────────────────────────────────────────────
@Composable
fun MenuHandle(
    isOpen: Boolean,
    openProgress: Float,
    onToggle: () -> Unit,
    onScroll: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // The arrow glyph is turned 180 degrees while closed and shown unturned when open.
    val rotation by animateFloatAsState(
        targetValue = if (isOpen) 0f else 180f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
    )

    // Slides the handle 295 px left when open; IntOffset is in pixels, so the distance on screen
    // in dp depends on density.
    val xTranslation by animateIntOffsetAsState(
        targetValue = if (isOpen) IntOffset(-295, 0) else IntOffset(0, 0),
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 200f)
    )

    val infiniteTransition = rememberInfiniteTransition()
    // Scale pulses between 1 and 1.08, 1.5 s each way; it is applied only while closed.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue  = 1.08f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1500, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    Box(
        modifier = modifier
            .offset { xTranslation }
            .scale(if (!isOpen) pulseScale else 1f)
            .pointerInput(isOpen) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // While open, a wheel event passes the vertical delta of its first change
                        // to onScroll and is consumed. While closed, a pointer release opens the
                        // menu. A release while open does nothing here, so closing comes from the
                        // backdrop tap or a module click.
                        if (event.type == PointerEventType.Scroll && isOpen) {
                            val delta = event.changes.first().scrollDelta.y
                            onScroll(delta)
                            event.changes.forEach { it.consume() }
                        } else if (event.type == PointerEventType.Release && !isOpen) {
                            onToggle()
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Háttér glow
        Box(
            modifier = Modifier
                .width(if (isOpen) 64.dp else 30.dp)
                .height(if (isOpen) 64.dp else 80.dp)
                .blur(20.dp)
                .background(
                    brush = Brush.radialGradient(listOf(solretiaGold.copy(alpha = 0.4f * (1f - openProgress)), Color.Transparent)),
                    shape = RoundedCornerShape(if (isOpen) 32.dp else 16.dp)
                )
        )

        // Closed, the handle is a 30 x 80 dp pill with 16 dp corners; open, it is a 64 dp square
        // with 32 dp corners, which makes it a circle. The glow behind it uses the same sizes and
        // fades out as openProgress grows.
        Box(
            modifier = Modifier
                .size(if (isOpen) 64.dp else 30.dp, if (isOpen) 64.dp else 80.dp)
                .clip(RoundedCornerShape(if (isOpen) 32.dp else 16.dp))
                .background(brush = Brush.verticalGradient(listOf(PremiumDarkGlass, Color(0xFF151B2E))))
                .border(1.5.dp, brush = Brush.linearGradient(listOf(solretiaGold.copy(alpha = 0.8f), Color.White.copy(alpha = 0.2f))), shape = RoundedCornerShape(if (isOpen) 32.dp else 16.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "‹",
                modifier = Modifier.graphicsLayer { rotationZ = rotation },
                style = TextStyle(
                    color = solretiaGold,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    shadow = Shadow(
                        color = solretiaGold.copy(alpha = 0.8f),
                        blurRadius = 10f
                    )
                )
            )
        }

        // Notification dot
        if (!isOpen) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-3).dp, y = 6.dp)
                    .size(9.dp)
                    .alpha(1f - openProgress)
                    .clip(CircleShape)
                    .background(solretiaGold)
                    .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
            )
        }
    }
}
