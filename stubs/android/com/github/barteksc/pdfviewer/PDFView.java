// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.PDFView (the fork, with
// Configurator.onUserPageChange and jumpTo(int, String), is not published; the pdfium it draws with can't
// load on a JVM). load() reads the page count and page sizes through PdfiumCore, as the viewer does, and
// calls the listeners on the main thread; paging works; each page is drawn as a plain white sheet fitted
// by the FitPolicy. No zoom or swipe gestures.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.listener.OnUserPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

public class PDFView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint pagePaint = new Paint();
    private final PdfiumCore pdfiumCore;
    private Configurator configurator;
    private PdfDocument document;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pdfiumCore = new PdfiumCore(context);
        pagePaint.setColor(Color.WHITE);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void resetZoom() {
        // this view never zooms: it is always at its minimum zoom, so only a redraw is left to do
        invalidate();
    }

    /**
     * withAnimation is ignored here and the page changes at once; the library animates the move
     * when it is true.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (showPage(page) && configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    /** The fork's jump asked for by another user: reported to onUserPageChange with that user. */
    public void jumpTo(int page, String user) {
        if (!showPage(page)) {
            return;
        }
        if (configurator.onUserPageChangeListener != null) {
            configurator.onUserPageChangeListener.onPageChanged(currentPage, pageCount, user);
        } else if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    private boolean showPage(int page) {
        if (document == null) {
            return false;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
        return true;
    }

    private void load(Configurator config) {
        configurator = config;
        document = null;
        pageCount = 0;
        currentPage = 0;
        PdfDocument loaded = null;
        Throwable error = null;
        try {
            // The file is opened and every page walked on the calling thread, with only the
            // callbacks posted; the library decodes in a background task instead, so its load()
            // returns before the document is read.
            loaded = pdfiumCore.newDocument(ParcelFileDescriptor.open(config.file, ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < pdfiumCore.getPageCount(loaded); i++) {
                pdfiumCore.openPage(loaded, i);
            }
        } catch (Exception e) {
            error = e;
        }
        final PdfDocument result = loaded;
        final Throwable failure = error;
        mainHandler.post(() -> {
            if (configurator != config) {
                return;
            }
            if (failure != null) {
                if (config.onErrorListener != null) {
                    config.onErrorListener.onError(failure);
                } else {
                    Log.e("PDFView", "load pdf error", failure);
                }
                return;
            }
            document = result;
            pageCount = pdfiumCore.getPageCount(result);
            if (config.onLoadCompleteListener != null) {
                config.onLoadCompleteListener.loadComplete(pageCount);
            }
            jumpTo(0, false);
            if (config.onRenderListener != null) {
                config.onRenderListener.onInitiallyRendered(pageCount);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float pageWidth = Math.max(1, pdfiumCore.getPageWidthPoint(document, currentPage));
        float pageHeight = Math.max(1, pdfiumCore.getPageHeightPoint(document, currentPage));
        float scaleWidth = getWidth() / pageWidth;
        float scaleHeight = getHeight() / pageHeight;
        float scale = configurator.pageFitPolicy == FitPolicy.WIDTH ? scaleWidth
                : configurator.pageFitPolicy == FitPolicy.HEIGHT ? scaleHeight : Math.min(scaleWidth, scaleHeight);
        float left = (getWidth() - pageWidth * scale) / 2;
        float top = (getHeight() - pageHeight * scale) / 2;
        canvas.drawRect(left, top, left + pageWidth * scale, top + pageHeight * scale, pagePaint);
    }

    public class Configurator {
        private final File file;
        /**
         * These settings, from swipeHorizontal to enableAnnotationRendering, are stored but never
         * read in this stub, whereas the library applies them to layout, drawing and gestures.
         */
        private boolean swipeHorizontal;
        private boolean enableDoubletap = true;
        private boolean enableSwipe = true;
        private boolean autoSpacing;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        private boolean pageSnap;
        private boolean pageFling;
        private boolean enableAntialiasing = true;
        private boolean enableAnnotationRendering;
        private OnUserPageChangeListener onUserPageChangeListener;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            this.pageFling = pageFling;
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            this.enableAntialiasing = enableAntialiasing;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            this.enableAnnotationRendering = enableAnnotationRendering;
            return this;
        }

        public Configurator onUserPageChange(OnUserPageChangeListener onUserPageChangeListener) {
            this.onUserPageChangeListener = onUserPageChangeListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
