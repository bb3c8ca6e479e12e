/*
 * A RecyclerView adapter that lists MeetingDocument entries as named thumbnails that can be
 * dragged. Each bind reads the static state in ConnectionManager. When offline, the fileId is
 * treated as a local file path. When online, it is appended to the server URL and fetched with a
 * bearer Authorization header. Beside the visible image load, a second Glide load fetches the same
 * source as a file and decodes only its bounds, storing width and height on the document. Touching
 * a thumbnail places the document in the SessionManager singleton before the drag starts, so a
 * drop target can read it from there.
 */
package com.norronix.workspace.ui.adapters;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.utils.LogUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileManagerAdapter extends RecyclerView.Adapter<FileManagerAdapter.FileManagerViewHolder>{

    private static final String TAG = "FileManagerA";

    private final Context context;
    private final List<MeetingDocument> list;

    public FileManagerAdapter(Context context, List<MeetingDocument> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public FileManagerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new FileManagerViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_filemanager, viewGroup, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final FileManagerViewHolder holder, int i) {
        final MeetingDocument meetingDocument = list.get(i);
        LogUtil.d(TAG, meetingDocument.toString());
        // Clearing both drawable and bitmap keeps a recycled row from showing the previous
        // document's image while the new load runs.
        holder.imageFileManagerItem.setImageDrawable(null);
        holder.imageFileManagerItem.setImageBitmap(null);
        holder.textNameFileManagerItem.setText(list.get(i).getName());

        String fileId = meetingDocument.getFileId();

        // The token is read on each bind, so a row bound after a token change sends the new one.
        // The default locale has no effect on a plain %s.
        String authToken = String.format(Locale.getDefault(),"Bearer %s", ConnectionManager.getCurrentAuthToken());

        // The same drive icon is shown while loading and when the load fails.
        RequestOptions glideOptions = new RequestOptions()
                .placeholder(R.drawable.ic_google_drive)
                .error(R.drawable.ic_google_drive)
                .priority(Priority.HIGH);

        // The mode is chosen per bind, so rows bound at different times can use different sources.
        if (ConnectionManager.isOffline()) {
            // In offline mode the fileId is used directly as a filesystem path.
            File file = new File(fileId);
            LogUtil.d(TAG, "OFFLINE, LOADING FILE: " + file.getAbsolutePath());
            Glide.with(context).load(file).apply(glideOptions).into(holder.imageFileManagerItem);

            // A second request fetches the same file only to read its pixel size, which is written
            // back into the bound document, even if the row shows another one by then.
            Glide.with(context)
                    .asFile()
                    .load(file)
                    .into(new SimpleTarget<File>(){
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {

                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, only the dimensions are read into
                            // outWidth and outHeight, and no pixel memory is allocated.
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(resource.getAbsolutePath(), bmOptions);
                            int photoW = bmOptions.outWidth;
                            int photoH = bmOptions.outHeight;

                            // A failed bounds decode leaves the size non-positive, so these checks
                            // keep any width and height the document already had.
                            if(photoW > 0){
                                meetingDocument.setWidth(photoW);
                            }
                            if(photoH > 0){
                                meetingDocument.setHeight(photoH);
                            }

                        }
                    });

        } else {

            // The base URL is joined by plain concatenation, giving base + "api/files/" + fileId,
            // so the base must already end with a path separator.
            String url = ConnectionManager.getCurrentUrl() + "api/files/" + fileId;

            LogUtil.d(TAG, "ONLINE, LOADING URL: " + url);

            // The header is attached to the GlideUrl, so both requests below carry the same
            // Authorization value.
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Authorization", authToken)
                    .build());

            Glide.with(context)
                    .load(glideUrl)
                    .apply(glideOptions)
                    .into(holder.imageFileManagerItem);

            Glide.with(context)
                    .asFile()
                    .load(glideUrl)
                    .into(new SimpleTarget<File>(){
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {

                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(resource.getAbsolutePath(), bmOptions);
                            int photoW = bmOptions.outWidth;
                            int photoH = bmOptions.outHeight;

                            if(photoW > 0){
                                meetingDocument.setWidth(photoW);
                            }
                            if(photoH > 0){
                                meetingDocument.setHeight(photoH);
                            }

                        }

                        // Only this online file request logs failures, and a failure leaves the
                        // document's dimensions unchanged.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            LogUtil.d("FileManagerAdapter", "Error: " + errorDrawable);
                        }
                    });

        }

        // The listener is replaced on every bind, so it always captures the document bound to this
        // row.
        holder.imageFileManagerItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean onHandle = false;
                // Only ACTION_DOWN is consumed and starts the drag, so every other action returns
                // false.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The clip data is empty. The drag carries the view as its local state, and
                    // the document travels through SessionManager.
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    // This must run before startDrag so that drag listeners can already find the
                    // document.
                    SessionManager.getInstance().setMeetingDocument(meetingDocument);
                    view.startDrag(data, shadowBuilder, view, 0);
                    onHandle = true;
                }
                return onHandle;
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the name and image views once per inflated row, so binds only reassign their
     * contents.
     */
    class FileManagerViewHolder extends RecyclerView.ViewHolder {
        public TextView textNameFileManagerItem;
        public ImageView imageFileManagerItem;

        FileManagerViewHolder(View itemView) {
            super(itemView);
            textNameFileManagerItem = itemView.findViewById(R.id.textNameFileManagerItem);
            imageFileManagerItem = itemView.findViewById(R.id.imageFileManagerItem);
        }
    }
}
