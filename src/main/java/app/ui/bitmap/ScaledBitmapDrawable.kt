/*
 * Draws one bitmap inside the drawable's bounds, scaled by one of four modes and placed by a
 * horizontal and a vertical alignment. Each setter and onBoundsChange stores its value, marks the
 * cached geometry dirty and requests a redraw. draw then recomputes the scale factors and offsets
 * only when dirty, and applies them as canvas transforms. With no bitmap, or one with a zero width
 * or height, draw skips the geometry and paints the bitmap, if any, unscaled at the canvas origin.
 */
package app.ui.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

class ScaledBitmapDrawable : Drawable() {
  private var bitmap: Bitmap? = null
  /**
   * Starts false, but setBitmap sets it, so the first draw with a real bitmap always computes the
   * geometry.
   */
  private var dirty = false
  /**
   * Offsets are in bitmap pixels, because draw applies them after scaling.
   */
  private var translateX = 0f
  private var translateY = 0f
  private var scaleType = ScaleType.NO_SCALE
  private var horizontalAlign = HorizontalAlign.LEFT
  private var verticalAlign = VerticalAlign.TOP

  private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  /**
   * Stays the identity matrix in this class, so all placement comes from the canvas transforms in
   * draw.
   */
  private var matrix: Matrix = Matrix()

  private var scaleX = 1f
  private var scaleY = 1f

  override fun setAlpha(value: Int) {
    paint.alpha = value
    invalidateSelf()
  }

  override fun getOpacity(): Int {
    // Always reported as translucent, whatever the alpha or the bitmap's pixels.
    return PixelFormat.TRANSLUCENT
  }

  fun setBitmap(bitmap: Bitmap) {
    this.bitmap = bitmap
    dirty = true
    invalidateSelf()
  }

  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    dirty = true
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
  }

  enum class ScaleType {
    NO_SCALE,
    FIT,
    FILL,
    STRETCH
  }

  fun setScaleType(scaleType: ScaleType) {
    this.scaleType = scaleType
    dirty = true
    invalidateSelf()
  }

  fun setHorizontalAlign(horizontalAlign: HorizontalAlign) {
    this.horizontalAlign = horizontalAlign
    dirty = true
    invalidateSelf()
  }

  fun setVerticalAlign(verticalAlign: VerticalAlign) {
    this.verticalAlign = verticalAlign
    dirty = true
    invalidateSelf()
  }

  enum class HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT
  }

  enum class VerticalAlign {
    TOP, CENTER, BOTTOM
  }

  override fun draw(canvas: Canvas) {
    canvas.save()

    val width = bitmap?.width ?: 0
    val height = bitmap?.height ?: 0

    // A null bitmap also lands here, because both sizes fall back to 0.
    if (height <= 0 || width <= 0) {
      bitmap?.let { bmp ->
        canvas.drawBitmap(bmp, matrix, paint)
      }
      canvas.restore()
      return
    }

    // Recompute scale and offset only after the bitmap, bounds, scale type or alignment changed
    if (dirty) {
      // The scale and offset are cached until a setter or onBoundsChange sets dirty, so most
      // draws skip this arithmetic.
      val boundsWidth = bounds.width().toFloat()
      val boundsHeight = bounds.height().toFloat()

      // Example: a 400x200 bounds and a 100x100 bitmap give 4 and 2 here.
      scaleX = boundsWidth / width
      scaleY = boundsHeight / height

      when (scaleType) {
        ScaleType.FILL -> {
          // Using the larger factor covers the bounds on both axes and lets the other axis
          // overflow.
          scaleX = max(scaleX, scaleY)
          scaleY = scaleX
        }
        ScaleType.FIT -> {
          scaleX = min(scaleX, scaleY)
          scaleY = scaleX
        }
        ScaleType.NO_SCALE -> {
          scaleX = 1f
          scaleY = 1f
        }
        ScaleType.STRETCH -> {
          // Nothing because scaleX and scaleY were set at top of block
        }
      }

      val scaledWidth = width * scaleX
      val scaledHeight = height * scaleY

      translateX = when (horizontalAlign) {
        HorizontalAlign.LEFT -> 0f
        // Continuing the example with FIT, the factor is 2 and the scaled width is 200, so
        // (400-200)/2/2 = 50 bitmap pixels, which is 100 screen pixels.
        HorizontalAlign.CENTER -> (boundsWidth - scaledWidth) / 2 / scaleX
        // Under FILL the scaled size exceeds the bounds, so this offset is negative and pushes the
        // overflow off the left edge.
        HorizontalAlign.RIGHT -> (boundsWidth - scaledWidth) / scaleX
      }

      translateY = when (verticalAlign) {
        VerticalAlign.TOP -> 0f
        VerticalAlign.CENTER -> (boundsHeight - scaledHeight) / 2 / scaleY
        VerticalAlign.BOTTOM -> (boundsHeight - scaledHeight) / scaleY
      }

      dirty = false
    }

    // The bounds' origin comes first; scale must come before translate, or the offsets above
    // would be wrong.
    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
    canvas.scale(scaleX, scaleY)
    canvas.translate(translateX, translateY)
    bitmap?.let { bmp ->
      canvas.drawBitmap(bmp, matrix, paint)
    }
    canvas.restore()
  }

}
