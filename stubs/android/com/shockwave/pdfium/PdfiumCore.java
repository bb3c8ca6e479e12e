// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfiumCore (its native pdfium can't load on a JVM).
// newDocument() reads the PDF's page tree from the file's bytes (objects, also inside compressed object
// streams): the pages in order, each with its /MediaBox (inherited from /Pages parents, US Letter if
// none) turned by its /Rotate. Nothing is rendered.
package com.shockwave.pdfium;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+(-?\\d+)");
    private static final float[] LETTER = {612, 792};

    /**
     * The context is ignored here, while PdfiumAndroid's constructor reads the screen density from
     * it.
     */
    public PdfiumCore(Context context) {
    }

    /**
     * Unlike PdfiumAndroid, no native document is opened: the whole file is read into memory from
     * offset 0, and only page sizes are taken from its text, so page counts and sizes can be asked
     * for but nothing can be rendered.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        in.getChannel().position(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        int header = pdf.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("File is not a PDF");
        }
        List<float[]> pages = readPages(pdf);
        if (pages.isEmpty()) {
            throw new IOException("No pages found in the PDF");
        }
        return new PdfDocument(fd, pages);
    }

    /**
     * The count is the number of page sizes parsed by newDocument, not a figure asked of pdfium.
     */
    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    /**
     * Unlike PdfiumAndroid, which returns the pointer of the native page it opens, this only
     * records the index as opened and returns pageIndex + 1, a nonzero number that refers to no
     * page in memory.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageSizes.size()) {
            throw new IllegalArgumentException("Page index out of range: " + pageIndex);
        }
        doc.openedPages.add(pageIndex);
        return pageIndex + 1;
    }

    /** Like pdfium's: 0 for a page that was not opened. */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) doc.pageSizes.get(index)[0] : 0;
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) doc.pageSizes.get(index)[1] : 0;
    }

    /** Like pdfium's: releases the document and closes its file. */
    public void closeDocument(PdfDocument doc) {
        doc.openedPages.clear();
        try {
            doc.parcelFileDescriptor.close();
        } catch (IOException ignore) {
        }
    }

    private static List<float[]> readPages(String pdf) {
        Map<String, String> objects = new HashMap<>();
        List<String> inFileOrder = new ArrayList<>();
        readObjects(pdf, objects, inFileOrder);
        for (String body : new ArrayList<>(objects.values())) {
            if (body.contains("/ObjStm")) {
                readObjectStream(body, objects, inFileOrder);
            }
        }
        List<float[]> pages = new ArrayList<>();
        Matcher root = ROOT.matcher(pdf);
        String catalog = null;
        while (root.find()) {
            catalog = objects.get(root.group(1));
        }
        Matcher pagesRef = PAGES_REF.matcher(catalog != null ? catalog : "");
        if (pagesRef.find()) {
            walk(objects, pagesRef.group(1), null, 0, pages, new HashSet<>());
        }
        if (pages.isEmpty()) {
            // no usable page tree: the page objects in the order the file holds them
            for (String body : inFileOrder) {
                if (PAGE.matcher(body).find()) {
                    addPage(body, null, 0, pages);
                }
            }
        }
        return pages;
    }

    private static void readObjects(String text, Map<String, String> objects, List<String> inFileOrder) {
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            inFileOrder.add(object.group(2));
        }
    }

    /** Objects packed in a compressed object stream: "num offset ..." pairs, then the objects from /First. */
    private static void readObjectStream(String body, Map<String, String> objects, List<String> inFileOrder) {
        int start = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        Matcher first = Pattern.compile("/First\\s+(\\d+)").matcher(body);
        if (start < 0 || end < start || !first.find() || !body.contains("/FlateDecode")) {
            return;
        }
        start += body.startsWith("\r\n", start + 6) ? 8 : 7;
        Inflater inflater = new Inflater();
        inflater.setInput(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return;
        } finally {
            inflater.end();
        }
        String data = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        int firstOffset = Integer.parseInt(first.group(1));
        if (firstOffset > data.length()) {
            return;
        }
        String[] header = data.substring(0, firstOffset).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length; i += 2) {
            int from = firstOffset + Integer.parseInt(header[i + 1]);
            int to = i + 3 < header.length ? firstOffset + Integer.parseInt(header[i + 3]) : data.length();
            if (from <= to && to <= data.length()) {
                objects.put(header[i], data.substring(from, to));
                inFileOrder.add(data.substring(from, to));
            }
        }
    }

    private static void walk(Map<String, String> objects, String ref, float[] box, int rotate, List<float[]> pages, Set<String> seen) {
        String node = objects.get(ref);
        if (node == null || !seen.add(ref)) {
            return;
        }
        if (PAGES.matcher(node).find()) {
            float[] own = mediaBox(node);
            Matcher r = ROTATE.matcher(node);
            int ownRotate = r.find() ? Integer.parseInt(r.group(1)) : rotate;
            Matcher kids = KIDS.matcher(node);
            if (kids.find()) {
                Matcher kid = REF.matcher(kids.group(1));
                while (kid.find()) {
                    walk(objects, kid.group(1), own != null ? own : box, ownRotate, pages, seen);
                }
            }
        } else if (PAGE.matcher(node).find()) {
            addPage(node, box, rotate, pages);
        }
    }

    private static void addPage(String page, float[] inheritedBox, int inheritedRotate, List<float[]> pages) {
        float[] box = mediaBox(page);
        if (box == null) {
            box = inheritedBox != null ? inheritedBox : LETTER;
        }
        Matcher r = ROTATE.matcher(page);
        int rotate = r.find() ? Integer.parseInt(r.group(1)) : inheritedRotate;
        pages.add(Math.abs(rotate / 90) % 2 == 1 ? new float[]{box[1], box[0]} : box);
    }

    /** {width, height} of the dictionary's own /MediaBox, or null. */
    private static float[] mediaBox(String dictionary) {
        Matcher box = MEDIA_BOX.matcher(dictionary);
        if (!box.find()) {
            return null;
        }
        Matcher number = NUMBER.matcher(box.group(1));
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) {
            if (!number.find()) {
                return null;
            }
            v[i] = Float.parseFloat(number.group());
        }
        return new float[]{Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1])};
    }
}
