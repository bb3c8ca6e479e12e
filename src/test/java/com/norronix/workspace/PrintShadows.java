// Stand-ins for two parts of Android that Robolectric's android-all lacks on a JVM, registered with
// @Config(shadows = {PrintShadows.Pdf.class, PrintShadows.Printer.class}):
// - android.graphics.pdf.PdfDocument's native side: each page is drawn into a bitmap, and writeTo writes
//   those bitmaps as the pages of a plain PDF (one Flate-compressed RGB image per page);
// - the print service behind android.print.PrintManager (the feature is absent): a print job is recorded.
package com.norronix.workspace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Two Robolectric shadows and one static field that the print shadow writes and tests read. The
 * PdfDocument shadow keeps one white ARGB bitmap per started page and hands out real Page objects
 * whose canvas draws into that bitmap. Only writeTo turns the collected bitmaps into PDF bytes, so
 * whatever was drawn on each page before writeTo is what ends up in the output. The PrintManager
 * shadow stores the job name instead of printing anything.
 */
public final class PrintShadows {
    /** Name of the last job handed to the print service, or null. */
    public static String lastPrintJob;

    private PrintShadows() {
    }

    @Implements(PrintManager.class)
    public static class Printer {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // The adapter and attributes are ignored, so no layout or write callbacks ever run.
            lastPrintJob = name;
            // Callers get no PrintJob object back and must not dereference the result.
            return null;
        }
    }

    @Implements(PdfDocument.class)
    public static class Pdf {
        /**
         * One bitmap per startPage call, in call order; writeTo emits them as PDF pages in the
         * same order.
         */
        private final List<Bitmap> pages = new ArrayList<>();
        @RealObject
        private PdfDocument real;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Page size in PDF units becomes the bitmap size in pixels, so a 595x842 page costs
            // 595*842 int pixels in memory.
            Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // Unpainted pixels must read as white: a transparent 0x00000000 pixel would come out
            // as black once writeTo drops the alpha byte.
            bitmap.eraseColor(0xFFFFFFFF);
            pages.add(bitmap);
            // The real Page takes its Canvas from here, so every draw call on page.getCanvas()
            // lands directly in the bitmap stored above.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Nothing to do, since the page's pixels already live in the pages list.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void close() {
            ((CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // Each page takes three objects starting at 3 (page, content, image), so two pages
            // give "3 0 R 6 0 R ".
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            write(pdf, "%PDF-1.4\n");
            // object() numbers objects by how many offsets exist, so the catalog must be written
            // first to become object 1 and the page tree second to become object 2.
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (int i = 0; i < pages.size(); i++) {
                Bitmap b = pages.get(i);
                // For page i the objects are n, n+1, n+2; page 0 uses 3, 4, 5 and page 1 uses 6,
                // 7, 8.
                int w = b.getWidth(), h = b.getHeight(), n = 3 + 3 * i;
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                        + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
                // The cm matrix scales the unit-square image up to the page, for example to 100 by
                // 50 for a 100x50 page.
                object(pdf, offsets, null, ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
                int[] px = new int[w * h];
                b.getPixels(px, 0, w, 0, 0, w, h);
                ByteArrayOutputStream rgb = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                    byte[] row = new byte[w * 3];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int p = px[y * w + x];
                            // Keeps bits 16-23, 8-15 and 0-7 of each ARGB pixel as red, green and
                            // blue; the alpha byte is dropped.
                            row[3 * x] = (byte) (p >> 16);
                            row[3 * x + 1] = (byte) (p >> 8);
                            row[3 * x + 2] = (byte) p;
                        }
                        // Rows go top to bottom, which matches the top-down row order of a PDF
                        // image.
                        z.write(row);
                    }
                }
                // The image object is written here rather than through object(), so its offset is
                // recorded by hand; at this point offsets.size() + 1 equals n + 2.
                offsets.add(pdf.size());
                // rgb.size() is read only after the try block has closed the deflater and flushed
                // its last compressed bytes, so /Length covers the whole stream.
                write(pdf, (n + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>\nstream\n");
                rgb.writeTo(pdf);
                write(pdf, "\nendstream\nendobj\n");
            }
            int xref = pdf.size();
            // The xref table lists object 0 as the free head, followed by one entry per written
            // object.
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            // Each entry is exactly 20 bytes: a ten-digit offset, the generation number, "n", and
            // a space plus newline.
            for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
            // startxref points at the byte where the "xref" keyword begins.
            write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        }

        /** Writes the next object: a dictionary, or a stream of the given bytes. */
        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
            // The offset is recorded before the header so it points at "N 0 obj".
            offsets.add(pdf.size());
            // The object number is the count of recorded offsets, so it is 1-based and follows
            // call order.
            write(pdf, offsets.size() + " 0 obj\n");
            if (stream == null) {
                write(pdf, dictionary + "\nendobj\n");
            } else {
                write(pdf, "<< /Length " + stream.length + " >>\nstream\n");
                pdf.write(stream);
                write(pdf, "\nendstream\nendobj\n");
            }
        }

        private static void write(ByteArrayOutputStream pdf, String text) {
            // Every piece of PDF syntax written here is ASCII, so the byte count equals the
            // character count and the offsets stay exact.
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            pdf.write(bytes, 0, bytes.length);
        }
    }
}
