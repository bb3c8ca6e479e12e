/*
 * An adapter that shows page thumbnails with a single selected index and pushes page changes into
 * the list it was given. Pages are matched by key. updatePageImage updates or appends,
 * setSelectedPage selects by index or by key, and removePage deletes by key. Each of these calls
 * notifyDataSetChanged, so every visible row rebinds and picks up its highlight again. When
 * ConnectionManager.isCanWrite is true, a click on a row moves the selection and tells the
 * registered listener.
 */
package com.norronix.workspace.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.model.Page;

import java.io.File;
import java.util.List;

public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.PageViewHolder> {

    private final static String TAG = "PagesAdapter";

    private final Context context;
    /**
     * The caller's list is stored by reference, so the pages added and removed here also change
     * the caller's list.
     */
    private List<Page> pages;

    /**
     * Starts at 0, so the first page is highlighted until the selection is changed.
     */
    private int selectedPageIndex = 0;
    private PagesAdapterListener listener;

    // -------------------------------------------------------------------------
    // INTERFACE
    // -------------------------------------------------------------------------

    public interface PagesAdapterListener {
        void onPageSelected(Page page);
    }

    // -------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------

    public PagesAdapter(Context context, List<Page> pages) {
        this.context = context;
        this.pages = pages;
    }

    // -------------------------------------------------------------------------
    // SETTERS
    // -------------------------------------------------------------------------

    public void setListener(PagesAdapterListener listener) {
        this.listener = listener;
    }

    // -------------------------------------------------------------------------
    // PUBLIC
    // -------------------------------------------------------------------------

    public List<Page> getPages() {
        return pages;
    }

    /**
     * The loop does not break, so with duplicate keys the last match is updated. A null file gives
     * an empty path, which setPageImageFromPath skips, so that row shows no image. An unknown key
     * appends a new page at the end.
     */
    public void updatePageImage(String pageKey, File pageImageFile) {
        Page foundPage = null;
        for (Page page : pages) {
            if (page.getPageKey().equals(pageKey))
                foundPage = page;
        }

        if (foundPage != null) {
            String path = pageImageFile != null ? pageImageFile.getAbsolutePath() : "";
            foundPage.setImageUrl(path);
            Log.d(TAG, "Update page in adapter: " + foundPage + " - " + path);
        } else {
            String path = pageImageFile != null ? pageImageFile.getAbsolutePath() : "";
            Page newPage = new Page(pageKey, path);
            Log.d(TAG, "Create page in adapter: " + newPage + " - " + path);
            pages.add(newPage);
        }

        this.notifyDataSetChanged();
    }

    public void setSelectedPage(int pageIndex) {
        // An out-of-range index is ignored, keeping the old selection and skipping the refresh.
        if (pageIndex >= 0 && pageIndex < pages.size()) {
            this.selectedPageIndex = pageIndex;
            this.notifyDataSetChanged();
        }
    }

    /**
     * The first page with a matching key is selected. An unknown key changes nothing and triggers
     * no refresh.
     */
    public void setSelectedPage(String pageKey) {

        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getPageKey().equals(pageKey)) {
                this.selectedPageIndex = i;
                this.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * The last matching index wins. For keys [a, b, a], removing "a" deletes index 2 only.
     */
    public void removePage(String pageKey) {

        int pageIndex = -1;

        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getPageKey().equals(pageKey)) {
                pageIndex = i;
            }
        }

        if (pageIndex >= 0 && pageIndex < pages.size()) {
            Log.d(TAG, "Deleting page index: " + pageIndex);

            pages.remove(pageIndex);
            this.notifyDataSetChanged();
        }
    }

    // -------------------------------------------------------------------------
    // INHERITED
    // -------------------------------------------------------------------------

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_page, viewGroup, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder pageViewHolder, int position) {

        // The size check skips a bind for a position past the end of the list.
        if (position < pages.size()) {

            Page page = pages.get(position);

            if (page != null) {
                // Clearing first keeps a recycled row from showing another page's image when the
                // new path is empty or still loading.
                pageViewHolder.getPageImage().setImageDrawable(null);
                pageViewHolder.setPageImageFromPath(page.getImageUrl());

                Log.d(TAG, "onBindViewHolder position: " + position + " - key: " + page.getPageKey() + " - image: " + page.getImageUrl());

                pageViewHolder.markPageAsSelected(position == selectedPageIndex);

                // The selection comes from the holder's adapter position at click time, while the
                // listener receives the page captured at this bind.
                pageViewHolder.getPageContainer().setOnClickListener(v -> {

                    if (ConnectionManager.isCanWrite()) {

                        Log.d(TAG, "Clicked on view with adapter position: " + pageViewHolder.getAdapterPosition());

                        // A click on the row that is already selected does nothing, so the
                        // listener only hears about actual changes.
                        if (selectedPageIndex != pageViewHolder.getAdapterPosition()) {
                            selectedPageIndex = pageViewHolder.getAdapterPosition();
                            PagesAdapter.this.notifyDataSetChanged();

                            if (listener != null)
                                listener.onPageSelected(page);
                        }

                    }

                });

            }

        }

    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_page_container)
        RelativeLayout pageContainer;

        @BindView(R.id.item_page_image)
        ImageView pageImage;

        @BindView(R.id.item_page_selected_icon)
        ImageView pageSelectedIcon;

        public PageViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public RelativeLayout getPageContainer() {
            return pageContainer;
        }

        public ImageView getPageImage() {
            return pageImage;
        }

        /**
         * An empty or null path loads nothing and leaves whatever drawable the view already holds.
         */
        public void setPageImageFromPath(String path) {

            if (!TextUtils.isEmpty(path)) {
                Log.d(TAG, "Loading page image path: " + path);
                Glide.with(context).load(path).into(pageImage);
            } else {
                Log.d(TAG, "New page image path was null or empty");
            }

        }

        /**
         * Both branches set the background and the icon tint, so a recycled row never keeps the
         * other state's look.
         */
        public void markPageAsSelected(boolean selected) {
            if (selected) {
                pageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.item_page_selected_background));
                pageSelectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.item_page_selected));
            } else {
                pageContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.general_back));
                pageSelectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.item_page_not_selected));
            }
        }

    }

}
