// The host's part, not app logic: Robolectric has no native PDF writer, so this shadow stands in
// for android.graphics.pdf.PdfDocument's natives. It keeps the text that each page's canvas draws
// and writes it as a plain PDF (Helvetica, WinAnsi text, one text object per drawText call).
package fi.galrenex.standin

import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Keeps the drawText calls of each finished page and, on writeTo, lays them out as a minimal PDF
 * with one Helvetica font and one content stream per page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var document: PdfDocument
    private val pages = mutableListOf<String>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    /** Keeps the page's drawn text as a PDF content stream, then finishes the page as Android does. */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        val height = page.info.pageHeight
        pages += (0 until canvas.textHistoryCount).joinToString("\n") { index ->
            val text = canvas.getDrawnTextEvent(index)
            val escaped = text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            "BT /F1 ${text.paint.textSize} Tf ${text.x} ${height - text.y} Td ($escaped) Tj ET"
        }
        reflector(DocumentReflector::class.java, document).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        val info = document.pages.firstOrNull()
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        // Every page's MediaBox takes the first page's size here, whereas Android gives each page
        // its own PageInfo size; shapes and bitmaps are dropped as well, unlike Android, which
        // renders them.
        pages.forEach { content ->
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info?.pageWidth} ${info?.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size + 2} 0 R >>"
            objects += "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream"
        }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        pdf.write("%PDF-1.4\n".toByteArray())
        objects.forEachIndexed { index, body ->
            offsets += pdf.size()
            pdf.write("${index + 1} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        val xref = pdf.size()
        pdf.write(
            ("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray(),
        )
        pdf.writeTo(out)
    }

    @ForType(PdfDocument::class)
    private interface DocumentReflector {
        @Direct
        fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(nativeDocument: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }
}
