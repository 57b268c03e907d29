/*
 * Renders QR codes into bitmaps and composes them into two fixed-size printable layouts. bitmap
 * encodes the content with ZXing at error-correction level Q and a one-module margin, then copies
 * each matrix cell into an ARGB pixel array. sticker and businessCard each paint a dark
 * background, draw text using the shared paint helper and colour constants, and place a bitmap
 * result on a white rounded tile. Both layouts use absolute pixel coordinates, so sizes and
 * offsets depend on each other.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR bitmap plus branded sticker / business-card generation.
 * Uses ZXing for the QR matrix; draws text via android.graphics.
 */
object Qr {

    fun bitmap(content: String, size: Int, dark: Int = DARK, light: Int = LIGHT): Bitmap {
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q
        )
        // The writer scales the matrix to the requested width and height, so it can be read over
        // the full size by size grid; encoding failures propagate to the caller.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size) {
            // Row-major indexing: with size 1100, pixel (3, 2) lands at index 2203.
            pixels[y * size + x] = if (matrix.get(x, y)) dark else light
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    private val BRAND = 0xFF0A9CFF.toInt()
    private val CREAM = 0xFFF5F2EA.toInt()
    private val MUTED = 0xFF9A9A94.toInt()
    private val DARK = 0xFF121314.toInt()
    private val LIGHT = 0xFFFFFFFF.toInt()

    /**
     * Each call builds a new Paint. With the default CENTER alignment, the x passed to drawText is
     * the middle of the text.
     */
    private fun paint(color: Int, sizePx: Float, bold: Boolean = false, align: Paint.Align = Paint.Align.CENTER): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = sizePx
            textAlign = align
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    /** Tall "BOOK ME DIRECT" sticker with a large scannable QR. */
    fun sticker(url: String, name: String, lines: List<String>): Bitmap {
        val w = 1600; val h = 2200
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(DARK)

        // Header band in the brand colour, with the brand line.
        canvas.drawRoundRect(RectF(60f, 60f, w - 60f, 420f), 60f, 60f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BRAND })
        // drawText positions text by its baseline, not its top edge.
        canvas.drawText("BOOK ME DIRECT", w / 2f, 230f, paint(DARK, 120f, true))
        canvas.drawText("Cheaper than the big apps", w / 2f, 350f, paint(DARK, 70f))

        // QR block on a white tile.
        val qrSize = 1100
        // (1600 - 1100) / 2 - 40 = 210. The tile spans 210 to 1390, which leaves a 40 px white
        // border around the QR drawn at x = 250.
        val tileX = (w - qrSize) / 2 - 40
        val tileY = 500f
        canvas.drawRoundRect(RectF(tileX.toFloat(), tileY, tileX + qrSize + 80f, tileY + qrSize + 80f), 60f, 60f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LIGHT })
        canvas.drawBitmap(bitmap(url, qrSize), (w - qrSize) / 2f, tileY + 40f, null)

        // The first baseline is 500 + 1100 + 200 = 1800. The footer baseline stays fixed at 2200 -
        // 70 = 2130.
        var y = tileY + qrSize + 200f
        // A blank name draws nothing and does not advance y.
        if (name.isNotBlank()) { canvas.drawText(name, w / 2f, y, paint(CREAM, 110f, true)); y += 100f }
        for (l in lines) { canvas.drawText(l, w / 2f, y, paint(MUTED, 60f)); y += 76f }
        canvas.drawText("Scan with your phone camera · Izziii", w / 2f, h - 70f, paint(BRAND, 54f, true))
        return bmp
    }

    /** Business card: contact details left, QR right. */
    fun businessCard(url: String, name: String, lines: List<String>): Bitmap {
        val w = 1063; val h = 650
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(DARK)
        // Spine in the brand colour.
        canvas.drawRect(0f, 0f, 18f, h.toFloat(), Paint().apply { color = BRAND })

        // Left: details.
        canvas.drawText(name.ifBlank { "Your Izziii driver" }, 70f, 140f, paint(CREAM, 66f, true, Paint.Align.LEFT))
        canvas.drawText("Independent driver · book me direct", 70f, 200f, paint(BRAND, 34f, false, Paint.Align.LEFT))
        var y = 290f
        // Only the first five lines are drawn, at baselines 290 to 482.
        lines.take(5).forEach { canvas.drawText(it, 70f, y, paint(MUTED, 30f, false, Paint.Align.LEFT)); y += 48f }

        // Right: QR on a white tile.
        val qr = 360
        // 1063 - 360 - 70 = 633. The tile spans x 613 to 1013 and y 120 to 520, giving a 20 px
        // border around the QR.
        val qx = w - qr - 70f
        canvas.drawRoundRect(RectF(qx - 20f, 120f, qx + qr + 20f, 120f + qr + 40f), 28f, 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LIGHT })
        canvas.drawBitmap(bitmap(url, qr), qx, 140f, null)
        // Centred under the tile at baseline 580.
        canvas.drawText("Scan to book", qx + qr / 2f, 120f + qr + 100f, paint(CREAM, 30f, true))
        return bmp
    }
}
