/*
 * Draws an animated robot face whose color, eye size and extra shapes depend on a BotState, and
 * maps each state to a short Chinese label. One infinite transition in RobotFace produces four
 * looping floats: breath, ring, spin and mouth. The draw lambda reads them with the state and
 * paints layers back to front: listening pulse, glow, outer ring, face, eyes, mouth bar, thinking
 * arc and antenna. Each size is a fraction of r, half the canvas's smaller side, so the face
 * scales with avatarSize.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun RobotFace(state: BotState, modifier: Modifier = Modifier, avatarSize: Dp = 132.dp) {
    // This when is used as a value and has no else, so a new BotState fails to compile until it
    // gets a color here. IDLE and THINKING share primary and differ only by the shapes drawn.
    val primary = when (state) {
        BotState.IDLE -> MaterialTheme.colorScheme.primary          // 待命: 主色呼吸
        BotState.LISTENING -> MaterialTheme.colorScheme.tertiary    // 在听: 辅色发光
        BotState.THINKING -> MaterialTheme.colorScheme.primary      // 运算中: 旋转弧
        BotState.SPEAKING -> MaterialTheme.colorScheme.error        // 汇报中: 警示红说话波形
    }
    val surface = MaterialTheme.colorScheme.surface
    // All four animations are created and keep running in every state; the draw code decides which
    // values it uses.
    val transition = rememberInfiniteTransition(label = "robot")
    val breath by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath"
    )
    // 光环: 由内向外扩散后重新开始
    val ring by transition.animateFloat(
        initialValue = 0.82f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "ring"
    )
    // 旋转弧起始角
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart),
        label = "spin"
    )
    // 说话时嘴型开合
    val mouth by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(240, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "mouth"
    )
    // The animated values are read inside this lambda, so each drawn frame uses their current
    // values.
    val onDraw: DrawScope.() -> Unit = {
        val r = size.minDimension / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)

        // 在听时的光环脉冲, 像系统正在接收输入
        if (state == BotState.LISTENING) {
            // This fades the ring as it grows: ring 0.82 gives pulse ≈ 0.52 (alpha ≈ 0.083), and
            // ring 1.12 gives pulse ≈ 0.27 (alpha ≈ 0.043).
            val pulse = 1.2f - ring / 1.2f
            drawCircle(primary.copy(alpha = 0.16f * pulse), r * ring, center)
        }
        // 随呼吸缩放的淡色光晕
        drawCircle(primary.copy(alpha = 0.10f), r * breath, center)
        // 外廓环
        drawCircle(primary.copy(alpha = 0.35f), r * 0.93f, center, style = Stroke(width = r * 0.045f))

        // 圆脸: 表面色填充 + 描边
        val face = r * 0.60f
        drawCircle(color = surface, radius = face, center = center)
        drawCircle(primary.copy(alpha = 0.6f), face, center, style = Stroke(width = r * 0.042f))

        // 两只圆眼, 大小随状态变化
        val eyeY = cy - face * 0.12f
        val eyeDx = face * 0.36f
        val eyeRad = when (state) {
            // With the default 132.dp avatar, r is 66.dp and face is 39.6.dp, so the eye radius is
            // about 8.3.dp listening, 5.1.dp thinking and 6.3.dp otherwise.
            BotState.LISTENING -> face * 0.21f   // 在听: 眼睛瞪大
            BotState.THINKING -> face * 0.13f    // 运算中: 眼睛聚焦收小
            else -> face * 0.16f
        }
        drawCircle(primary, eyeRad, Offset(cx - eyeDx, eyeY))
        drawCircle(primary, eyeRad, Offset(cx + eyeDx, eyeY))

        // 脸下方的嘴条: 汇报时变宽并随 mouth 开合, 其余状态保持静止
        val talking = state == BotState.SPEAKING
        val barW = face * (if (talking) 0.72f else 0.48f)
        val barH = face * 0.15f * (if (talking) mouth else 0.55f)
        drawRoundRect(
            color = primary.copy(alpha = 0.8f),
            topLeft = Offset(cx - barW / 2f, cy + face * 0.24f),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(barH / 2f)
        )

        // 运算中: 围脸的旋转弧
        if (state == BotState.THINKING) {
            // A bounding square of side 1.72r gives an arc radius of 0.86r, between the face edge
            // at 0.60r and the outer ring at 0.93r. The 100° sweep starts at spin, measured
            // clockwise from the 3 o'clock direction.
            drawArc(
                color = primary,
                startAngle = spin,
                sweepAngle = 100f,
                useCenter = false,
                topLeft = Offset(cx - r * 0.86f, cy - r * 0.86f),
                size = Size(r * 1.72f, r * 1.72f),
                style = Stroke(width = r * 0.06f, cap = StrokeCap.Round)
            )
        }

        // 待命/汇报时脸顶端的感知天线点, 待命缓动呼吸
        if (state == BotState.IDLE || state == BotState.SPEAKING) {
            // This is the top edge of the face circle; the stalk rises 0.28r from here and the
            // knob sits at its tip.
            val apexY = cy - face
            // 细感知吊杆
            drawLine(
                color = primary.copy(alpha = 0.7f),
                start = Offset(cx, apexY),
                end = Offset(cx, apexY - r * 0.28f),
                strokeWidth = r * 0.028f,
                cap = StrokeCap.Round
            )
            // The knob pulses with breath only when idle; while speaking it keeps radius 0.05r.
            drawCircle(
                color = primary,
                radius = r * 0.05f * (if (state == BotState.IDLE) breath else 1f),
                center = Offset(cx, apexY - r * 0.28f)
            )
        }
    }
    // Because r uses minDimension, the face stays circular even if the incoming modifier makes the
    // canvas non-square.
    Canvas(modifier = modifier.size(avatarSize), onDraw = onDraw)
}

/**
 * Returns a fixed Chinese label for each state, independent of theme and animation.
 */
fun botStateLabel(state: BotState): String = when (state) {
    BotState.IDLE -> "待命"
    BotState.LISTENING -> "在听"
    BotState.THINKING -> "运算中"
    BotState.SPEAKING -> "汇报中"
}
