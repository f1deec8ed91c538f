/*
 * Draws an animated glowing robot face on a Compose Canvas and places it under full-screen touch
 * controls. GlowFace runs four looping float animations from one shared transition. On each frame
 * it reads the BotState to choose the eye height, the extra overlays and the mouth size.
 * PortraitFace draws the face first and stacks a close button, an optional latest-text line, a mic
 * button and a status hint on top. Taps only call the supplied callbacks, so the caller owns the
 * listening, connected and state values.
 */
package com.solvevex.phonebuddy

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * The "glow robot face" — pure Compose Canvas, zero assets.
 * Everything is procedural: two luminous rounded-bar eyes + a mouth bar,
 * drawn with soft radial haloes, and every state is literally different motion:
 *   IDLE       slow breathing; mouth near-closed
 *   LISTENING  eyes enlarge + "wave" pulse rings
 *   THINKING   eyes compress + a scan bright-spot sweeps left↔right
 *   SPEAKING   mouth opens, height driven by a fast lip-sync wave
 */
@Composable
fun GlowFace(state: BotState, modifier: Modifier = Modifier) {
    // A single colour is used for every bar and halo; the haloes change only its alpha.
    val glow = Color(0xFFFFB23F)
    // All four values share this transition and keep running in every state; the state only
    // decides which of them the drawing code reads.
    val inf = rememberInfiniteTransition(label = "face")

    // Reverses between 0.86 and 1 over 1.9 s each way; it scales the idle eye height and both
    // eye-halo alphas in every state.
    val breathe by inf.animateFloat(
        0.86f, 1f,
        animationSpec = infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath"
    )
    // Swings between 0.30 and 1 every 230 ms; only the SPEAKING mouth reads it.
    val lip by inf.animateFloat(
        0.30f, 1f,
        animationSpec = infiniteRepeatable(tween(230, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "wave"
    )
    // Linear easing keeps the THINKING spot moving at a constant speed, then it reverses direction
    // at each end.
    val scan by inf.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "scan"
    )
    // Restart, not Reverse: each ring grows from 0 to 1, then jumps back to 0 and grows again.
    val wave by inf.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "pulse"
    )

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        // Sizes scale by the shorter side, so the face keeps its proportions on any aspect ratio;
        // a 1080×2400 canvas gives unit 1080 and eyeW 205.2.
        val unit = min(w, h)

        val eyeW = unit * 0.19f
        // Only the fallback branch breathes; with unit 1080 an idle eye is 65.0 px tall at breathe
        // 0.86 and 75.6 px at 1, while THINKING flattens it to 32.4 px.
        val eyeH = when (state) {
            BotState.LISTENING -> unit * 0.13f
            BotState.THINKING  -> unit * 0.03f
            BotState.SPEAKING  -> unit * 0.075f
            else               -> unit * 0.07f * breathe
        }
        // Vertical positions use the full height h while sizes use unit, so on a tall screen the
        // features spread apart vertically without growing.
        val eyeY = h * 0.42f
        // The eye centres sit 0.235 unit either side of cx, so the gap between the two bars is
        // 0.47 − 0.19 = 0.28 unit.
        val spread = unit * 0.235f

        // ---- eyes ----
        for (side in intArrayOf(-1, 1)) {
            // side −1 draws the left eye and +1 the right.
            val ex = cx + side * spread
            // soft halo
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        glow.copy(alpha = 0.22f * breathe),
                        glow.copy(alpha = 0.06f * breathe),
                        glow.copy(alpha = 0f)
                    ),
                    center = Offset(ex, eyeY),
                    radius = eyeW * 1.75f
                ),
                radius = eyeW * 1.75f,
                center = Offset(ex, eyeY)
            )
            // bar
            drawRoundRect(
                color = glow,
                topLeft = Offset(ex - eyeW / 2f, eyeY - eyeH / 2f),
                size = Size(eyeW, eyeH),
                cornerRadius = CornerRadius(eyeH / 2f)
            )
            // The rings are drawn only in LISTENING, on top of each eye bar.
            if (state == BotState.LISTENING) {
                // two staggered wave rings expanding outward — "I'm all ears"
                for (i in 0..1) {
                    // The second ring is offset by half a cycle, so the two are always at
                    // different sizes; wave 0.7 gives p 0.7 and 0.2.
                    val p = (wave + i * 0.5f) % 1f
                    // Alpha falls linearly from 0.16 at p 0 to 0 at p 1, so a ring is invisible
                    // when it snaps back to the start.
                    val a = (1f - p) * 0.16f
                    // The ring grows from the bar's own size at p 0 to twice its size at p 1.
                    // Shifting topLeft by half the ring's size keeps it centred on the eye.
                    drawRoundRect(
                        color = glow.copy(alpha = a),
                        topLeft = Offset(ex - eyeW * 0.5f * (1f + p), eyeY - eyeH * 0.5f * (1f + p)),
                        size = Size(eyeW + eyeW * p, eyeH + eyeH * p),
                        cornerRadius = CornerRadius((eyeH + eyeH * p) / 2f),
                        style = Stroke(width = h * 0.004f)
                    )
                }
            }
        }

        // ---- THINKING scan: bright spot sweeping across both eyes ----
        if (state == BotState.THINKING) {
            // scan 0 places the spot at cx − 0.31 unit and scan 1 at cx + 0.31 unit, just past
            // both eye centres at ±0.235, so the sweep crosses both bars.
            val sx = cx + (scan - 0.5f) * unit * 0.62f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(glow.copy(alpha = 0.5f), glow.copy(alpha = 0f)),
                    center = Offset(sx, eyeY),
                    radius = unit * 0.1f
                ),
                radius = unit * 0.1f,
                center = Offset(sx, eyeY)
            )
        }

        // ---- mouth ----
        val mw = unit * if (state == BotState.SPEAKING) 0.15f else 0.1f
        // While speaking, the mouth height runs from 0.0315 unit (lip 0.30) to 0.063 unit (lip 1);
        // with unit 1080 that is about 34 to 68 px, against a resting 17.3 px.
        val mh = unit * when (state) {
            BotState.SPEAKING -> 0.018f + lip * 0.045f   // lip-syncing
            else              -> 0.016f                  // resting line
        }
        // The mouth sits at 66% of the height, below the eyes at 42%.
        val my = h * 0.66f
        // The halo radius is twice the mouth width, so it widens when SPEAKING switches to the
        // wider mouth.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(glow.copy(alpha = 0.16f), glow.copy(alpha = 0f)),
                center = Offset(cx, my), radius = mw * 2f
            ),
            radius = mw * 2f, center = Offset(cx, my)
        )
        // A corner radius of half the height gives fully rounded ends at every lip-sync height.
        drawRoundRect(
            color = glow.copy(alpha = 0.92f),
            topLeft = Offset(cx - mw / 2f, my - mh / 2f),
            size = Size(mw, mh),
            cornerRadius = CornerRadius(mh / 2f)
        )
    }
}

/** Full-screen immersive face + one-tap controls. */
@Composable
fun PortraitFace(state: BotState, latest: String, connected: Boolean, listening: Boolean, onMic: () -> Unit, onClose: () -> Unit) {
    // Children draw in order, so the face comes first and the controls are layered over it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // the face fills the whole screen — eyes look out at you
        GlowFace(state, Modifier.fillMaxSize())

        // top-left close button
        Box(
            Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp)
                .size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))
                .clickable { onClose() },
            contentAlignment = Alignment.Center
        ) { Text("×", color = Color.White.copy(alpha = 0.55f), fontSize = 20.sp) }

        // bottom zone: a faint latest line, the mic button and a status hint
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The spacer sits inside this branch, so a blank latest line leaves no gap above the
            // mic button.
            if (latest.isNotBlank()) {
                Text(
                    latest, color = Color.White.copy(alpha = 0.42f), fontSize = 13.sp,
                    textAlign = TextAlign.Center, lineHeight = 20.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(20.dp))
            }
            // The whole 64 dp circle is the tap target; only its fill and glyph reflect listening,
            // and onMic decides what a tap does.
            Box(
                Modifier.size(64.dp).clip(CircleShape)
                    .background(if (listening) Color(0xFFB86E12) else Color.White.copy(alpha = 0.07f))
                    .clickable { onMic() },
                contentAlignment = Alignment.Center
            ) {
                Text(if (listening) "…" else "🎤", fontSize = 26.sp,
                    color = Color.White.copy(alpha = if (listening) 0.95f else 0.55f))
            }
            Spacer(Modifier.height(10.dp))
            // The hint checks listening first, then a missing connection, and otherwise shows the
            // tap-to-speak prompt; so while listening, a disconnected state is not shown.
            Text(
                if (listening) "在听…说完停一下" else if (!connected) "没连上电脑" else "点一下说话",
                color = Color.White.copy(alpha = 0.32f), fontSize = 12.sp
            )
        }
    }
}
