/*
 * Sets up the app's Compose content, moves between seven screens by string route with one-second
 * cross-fades, and draws a background layer that cuts an image into jittered triangles, each
 * showing a swapped piece of the image. The activity passes its content to
 * ComposableSingletonsActivityMain.themedContent. AppNavigation gives every screen the same
 * NavController and viewMain. ShuffledImageLayer decodes a downsampled bitmap once per image id
 * and builds the shard mesh once per layer and size. A Canvas then draws the whole image and
 * repaints every shard clipped and shifted, all inside one layer blended with the given mode.
 */
package com.sydetia.socks5

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlin.random.Random

/**
 * The launcher: draws edge to edge and shows the themed root content with its dialog host.
 */
class ActivityMain : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is switched on before the content is set, so the first composition already
        // lays out under the system bars.
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsActivityMain.themedContent)
    }
}

@Composable
fun AppNavigation(view: viewMain) {
    // Remembered so the same controller, and its back stack, survives recomposition; each screen
    // receives it to navigate among the routes below.
    val navController = rememberNavController()
    
    // Custom fade transitions with 1 second duration
    NavHost(
        navController = navController,
        startDestination = "loading",
        enterTransition = { fadeIn(animationSpec = tween(1000)) },
        exitTransition = { fadeOut(animationSpec = tween(1000)) },
        popEnterTransition = { fadeIn(animationSpec = tween(1000)) },
        popExitTransition = { fadeOut(animationSpec = tween(1000)) }
    ) {
        composable("about") {
            ScreenAbout(navController, view)
        }
        composable("appfilter") {
            ScreenAppFilter(navController, view)
        }
        composable("custom") {
            ScreenCustom(navController, view)
        }
        composable("dashboard") {
            ScreenDashboard(navController, view)
        }
        composable("history") {
            ScreenHistory(navController, view)
        }
        composable("loading") {
            ScreenLoading(navController, view)
        }
        composable("servers") {
            ScreenServers(navController, view)
        }
    }
}

@Composable
fun ShuffledImageLayer(layerData: LayerData, blendMode: BlendMode) {
    val context = LocalContext.current

    // Load image optimized
    val bitmap = remember(layerData.imageId) {
        try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen first.
            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)
            
            // Calculate sample size
            var inSampleSize = 1
            // Example: a 4000x3000 image has halves 2000x1500; sample 1 passes, so it doubles to
            // 2; then 1000x750 fails on height, so it decodes at 2 to about 2000x1500. A 1000x600
            // image enters but halves to 500x300, so it stays at 1.
            if (options.outHeight > 800 || options.outWidth > 800) {
                val halfHeight: Int = options.outHeight / 2
                val halfWidth: Int = options.outWidth / 2
                while ((halfHeight / inSampleSize) >= 800 && (halfWidth / inSampleSize) >= 800) {
                    inSampleSize *= 2
                }
            }
            
            options.inSampleSize = inSampleSize
            options.inJustDecodeBounds = false
            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    } ?: return

    val colorFilter = ColorFilter.colorMatrix(ColorMatrix(layerData.matrix))

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val constraintWidthPx = with(density) { maxWidth.toPx() }
        val constraintHeightPx = with(density) { maxHeight.toPx() }

        // Zero-sized constraints would make the cell sizes below zero or meaningless, so nothing
        // is drawn until layout gives real space.
        if (constraintWidthPx <= 0f || constraintHeightPx <= 0f) return@BoxWithConstraints

        // Memoize shards (expensive path generation)
        val (shards, shuffledTargets) = remember(layerData, constraintWidthPx, constraintHeightPx) {
            // Both ranges are inclusive, giving 25 to 100 cells and, at two triangles per cell, 50
            // to 200 shards.
            val cols = (5..10).random()
            val rows = (5..10).random()
            val cellWidth = constraintWidthPx / cols
            val cellHeight = constraintHeightPx / rows

            // Border vertices stay on the box edges so the mesh covers it fully; interior ones
            // move by up to ±0.6 of a cell, e.g. ±60 px for a 100 px cell.
            val randomPoints = Array(cols + 1) { i ->
                Array(rows + 1) { j ->
                     val offsetX = if (i == 0 || i == cols) 0f else (Random.nextFloat() - 0.5f) * cellWidth * 1.2f
                     val offsetY = if (j == 0 || j == rows) 0f else (Random.nextFloat() - 0.5f) * cellHeight * 1.2f
                     Offset(i * cellWidth + offsetX, j * cellHeight + offsetY)
                }
            }

            val shardsList = ArrayList<GlassShardData>()
            // Every cell is split along its top-left to bottom-right diagonal; neighbouring cells
            // share vertices, so the triangles tile without gaps.
            for (i in 0 until cols) {
                for (j in 0 until rows) {
                    val tl = randomPoints[i][j]
                    val tr = randomPoints[i + 1][j]
                    val br = randomPoints[i + 1][j + 1]
                    val bl = randomPoints[i][j + 1]

                    val path1 = Path().apply {
                        moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); close()
                    }
                    // The stored centre is the triangle's centroid, the mean of its three corners.
                    shardsList.add(GlassShardData(Offset((tl.x + tr.x + br.x)/3, (tl.y + tr.y + br.y)/3), path1))

                    val path2 = Path().apply {
                        moveTo(tl.x, tl.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close()
                    }
                    shardsList.add(GlassShardData(Offset((tl.x + br.x + bl.x)/3, (tl.y + br.y + bl.y)/3), path2))
                }
            }

            // The shuffled index list is a permutation: shard i is paired with
            // shards[shuffledTargets[i]].
            shardsList to shardsList.indices.shuffled()
        }

        Canvas(modifier = Modifier.fillMaxSize()
            .scale(layerData.scaleX, layerData.scaleY)
            .drawWithContent {
                // Compose UI 1.7 has no blendMode on graphicsLayer: the same blend through a layer
                drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint().apply { this.blendMode = blendMode })
                // drawContent must sit between saveLayer and restore so the whole canvas below is
                // blended as one layer.
                drawContent()
                drawContext.canvas.restore()
            }) {
            try {
                val imageWidth = bitmap.width.toFloat()
                val imageHeight = bitmap.height.toFloat()
                
                val scaleX = constraintWidthPx / imageWidth
                val scaleY = constraintHeightPx / imageHeight
                // Taking the larger factor covers the box and crops the overflow. Example: a
                // 1080x1920 box and a 2000x1500 image give 0.54 and 1.28. Scale 1.28 yields
                // 2560x1920 and left -740, cropping equally on both sides.
                val scale = maxOf(scaleX, scaleY)
                
                val scaledWidth = imageWidth * scale
                val scaledHeight = imageHeight * scale
                val left = (constraintWidthPx - scaledWidth) / 2f
                val top = (constraintHeightPx - scaledHeight) / 2f

                val dstOffset = IntOffset(
                    x = left.toInt(),
                    y = top.toInt()
                )
                val dstSize = IntSize(
                    width = scaledWidth.toInt(),
                    height = scaledHeight.toInt()
                )
                
                // Draw the full image, then each shard shifted towards its shuffled counterpart
                drawImage(
                    image = bitmap,
                    srcOffset = IntOffset.Zero,
                    dstOffset = dstOffset,
                    dstSize = dstSize,
                    alpha = 0.85f,
                    colorFilter = colorFilter
                )

                for (i in shards.indices) {
                    val shard = shards[i]
                    val target = shards[shuffledTargets[i]]
                    // The clip is set before the translate, so the shard stays in place while the
                    // image inside it shifts by (dx, dy). The pixel at the shard's centre then
                    // comes from the target's centre. A shard paired with itself gets zero offset.
                    val dx = shard.center.x - target.center.x
                    val dy = shard.center.y - target.center.y
                    withTransform({
                        clipPath(shard.path)
                        translate(dx, dy)
                    }) {
                        drawImage(
                            image = bitmap,
                            dstOffset = dstOffset,
                            dstSize = dstSize,
                            colorFilter = colorFilter
                        )
                    }
                }
            } catch (_: Exception) {}
        }
    }
}
