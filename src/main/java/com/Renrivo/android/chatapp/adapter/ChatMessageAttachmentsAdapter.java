/*
 * Shows the attachments of one chat message as list rows, read through a cursor from the
 * attachment database for a conversation, message id and client message id. bindView fills each
 * row, clears a stored local path whose file is gone, and picks a thumbnail: a downscaled photo
 * from the local file, a blurred copy of the stored base64 preview when the file is absent, or a
 * video frame. Thumbnails are cached per attachment id in two maps that live as long as the
 * adapter. A tap opens the local file with a viewing intent, or else downloads it through
 * AttachmentLoader, writes the path back to the database and requeries with swapCursor. The
 * row-to-id map filled in bindView is what onItemClick reads, so a row must be bound before it is
 * tapped.
 */
package com.renrivo.android.chatapp.adapter;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.shared.helper.StringHelper;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.AttachmentLoader;
import com.renrivo.android.chatapp.fragment.ChatMessagesFragment;
import com.renrivo.android.chatapp.util.SharingHelper;
import com.renrivo.utilities.logger.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as its own item click listener: while a download runs it removes itself from the ListView
 * and puts itself back when the download ends or fails, so further taps are ignored until then.
 */
public class ChatMessageAttachmentsAdapter extends ChatBaseCursorAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = ChatMessageAttachmentsAdapter.class.getName();

    /**
     * Used as a divisor, not a radius: the corner radius is the shorter side divided by this, so a
     * 192-pixel thumbnail gets 19.2-pixel corners.
     */
    private static final float THUMBNAIL_RADIUS = 10f;
    /** Side in pixels of a kept photo thumbnail: the 48dp icon on the densest screens. */
    private static final int THUMBNAIL_SIZE = 192;

    private LayoutInflater m_inflater;

    private Conversation m_conversation;
    /**
     * Rounded thumbnails built from local files, photos and video frames alike, keyed by
     * attachment id. A null value records a failed build; the photo path reuses it, while the
     * video path retries.
     */
    private HashMap<String, Drawable> m_thumbnailMap;
    /**
     * Blurred previews decoded from the base64 column, keyed by attachment id; null is cached when
     * decoding fails or the API level is below 17, so these are never retried.
     */
    private HashMap<String, Drawable> m_blurThumbnailMap;
    /**
     * Last attachment id bound to each row view; a recycled view replaces its entry, so there is
     * one entry per row view ever bound.
     */
    private Map<View, String> m_attachmentIdsByView = new HashMap<>();

    private String m_messageID;
    private String m_messageClientID;

    private ChatMessagesFragment m_fragment;

    /**
     * Creates the caches before swapCursor, which runs last, once the conversation and message ids
     * that getDataCursor reads have been assigned.
     */
    public ChatMessageAttachmentsAdapter(Context context, Conversation conversation, String messageID, String messageClientID, ChatMessagesFragment fragment) {
        super(context);
        m_inflater = LayoutInflater.from(getContext());
        m_conversation = conversation;
        m_messageID = messageID;
        m_messageClientID = messageClientID;
        m_fragment = fragment;
        m_thumbnailMap = new HashMap<>();
        m_blurThumbnailMap = new HashMap<>();
        this.swapCursor();
    }

    /**
     * Fills a row from the current cursor row: it sets the name, formatted size and extension,
     * styles the row as downloaded or not, then chooses a thumbnail in priority order: base64
     * preview present, then a local video, then the default icon.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String attachmentID = cursor.getString(cursor.getColumnIndex("attachmentid"));   //attachment id

        // Stored before anything else so onItemClick can map the tapped view back to this
        // attachment.
        m_attachmentIdsByView.put(view, attachmentID);

        //get the cachecontainer / viewmodel
        ViewModel cacheContainer = (ViewModel) view.getTag();

        //get the data columns to display
        String attachmentName = cursor.getString(cursor.getColumnIndex("name"));
        String attachmentSizeString = cursor.getString(cursor.getColumnIndex("size"));
        String attachmentLocalPath = cursor.getString(cursor.getColumnIndex("localpath"));
        String thumbnailbase64 = cursor.getString(cursor.getColumnIndex("thumbnaildata"));

        //file extension of the attachment name, empty if there is none
        String extension = "";

        // Takes the text after the last dot: "report.final.pdf" gives "pdf", while "README" and
        // "archive." both give an empty extension.
        int i = attachmentName.lastIndexOf('.');
        if (i >= 0) {
            extension = attachmentName.substring(i + 1);
        }

        //get file info of local file
        String mimeType = null;
        // Stays 0 if the size column is null or not a number, e.g. "2048" parses to 2048 but "abc"
        // leaves 0.
        int attachmentSize = 0;
        try {
            // A failed parse throws before the mime lookup runs, leaving mimeType null, so such a
            // row can never take the video branch.
            attachmentSize = Integer.parseInt(attachmentSizeString);
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachmentLocalPath);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(fileExtension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //if local file doesnt exist, make sure db doesnt
        // have a localfile path set
        if (attachmentLocalPath != null && attachmentLocalPath.length() > 0) {
            File localFile = new File(attachmentLocalPath);
            if (!localFile.exists()) {
                // Rebuilds an Attachment from this cursor row and saves it without a path; the
                // open cursor still holds the old path, which is why the local variable is cleared
                // as well.
                Attachment attachment = DBAttachmentManager.getINSTANCE().fillCursor(cursor);
                attachment.setLocalPath(null);
                DBAttachmentManager.getINSTANCE().add(attachment);

                attachmentLocalPath =null;
            }
        }


        //initialize ui elements
        if (attachmentLocalPath != null && attachmentLocalPath.length() > 0 && new File(attachmentLocalPath).exists()) {//localfile exist
            //set attachment size string length loaded view
            cacheContainer.rlAttachmentSize.setVisibility(View.GONE);
            cacheContainer.tvAttachmentSizeLoaded.setVisibility(View.VISIBLE);
            cacheContainer.tvAttachmentFilename.setTextColor(Color.BLACK);
            cacheContainer.ivAttachmentIcon.setColorFilter(null);
        } else {
            //set attachment size string length not loaded view
            cacheContainer.rlAttachmentSize.setVisibility(View.VISIBLE);
            cacheContainer.tvAttachmentSizeLoaded.setVisibility(View.GONE);
            cacheContainer.tvAttachmentFilename.setTextColor(Color.LTGRAY);
            cacheContainer.ivAttachmentIcon.setColorFilter(Color.argb(100, 255, 255, 255));

        }
        // One formatted string feeds both size labels, only one of which is visible depending on
        // download state.
        String attachmentSizeFormatted = StringHelper.getDataSizeString(attachmentSize);
        cacheContainer.tvAttachmentFilename.setText(attachmentName);
        cacheContainer.tvAttachmentSizeLoaded.setText(attachmentSizeFormatted);
        cacheContainer.tvAttachmentSizeUnloaded.setText(attachmentSizeFormatted);
        cacheContainer.tvAttachmentFiletype.setText(extension);

        Drawable thumbnailDrawable;
        // A preview must have at least two characters to count; with a preview the local file
        // decides between a sharp and a blurred thumbnail.
        if (thumbnailbase64 != null && thumbnailbase64.length() > 1) {
            if (attachmentLocalPath != null && attachmentLocalPath.length() > 0 && new File(attachmentLocalPath).exists()) {//localfile exist
                // A hit also covers a cached null, which then falls to the default icon without
                // decoding again.
                if (m_thumbnailMap.containsKey(attachmentID)) {
                    thumbnailDrawable = m_thumbnailMap.get(attachmentID);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each side, e.g. a 4000x3000 photo loads as 1000x750
                    // before being cut to 192x192.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(attachmentLocalPath, options);
                    if (bitmap != null) {
                        // Only a square thumbnail is kept, cut from the center as the icon shows it.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        // The bitmap is already square here, so the crop inside
                        // getRoundedCornerDrawable keeps all of it and only rounds the corners.
                        thumbnailDrawable = getRoundedCornerDrawable(bitmap, THUMBNAIL_RADIUS);
                    } else {
                        thumbnailDrawable = null;
                    }
                    // Null is cached too, so a file that cannot be decoded as an image is not
                    // retried on later binds.
                    m_thumbnailMap.put(attachmentID, thumbnailDrawable);
                }

                if (thumbnailDrawable != null) {
                    setMediaThumbnailVisible(true, cacheContainer);
                    // Only this branch switches off the big-thumbnail layout and shows the normal
                    // row.
                    cacheContainer.rlChatMessageAttachmentBigThumbnail.setVisibility(View.GONE);
                    cacheContainer.rlChatMessageAttachmentRow.setVisibility(View.VISIBLE);
                    cacheContainer.ivAttachmentThumbnailIcon.setImageDrawable(thumbnailDrawable);
                    cacheContainer.ivAttachmentThumbnailIcon.setColorFilter(null);
                } else {
                    setMediaThumbnailVisible(false, cacheContainer);
                }
            } else {
                if (m_blurThumbnailMap.containsKey(attachmentID)) {
                    thumbnailDrawable = m_blurThumbnailMap.get(attachmentID);
                } else {
                    byte[] imageAsBytes = Base64.decode(thumbnailbase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    // Blurring needs API 17; on older devices the preview is dropped and the
                    // default icon is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && bitmap != null) {
                        bitmap = blurBitmap(bitmap);
                        thumbnailDrawable = getRoundedCornerDrawable(bitmap, THUMBNAIL_RADIUS);
                    } else {
                        thumbnailDrawable = null;
                    }
                    m_blurThumbnailMap.put(attachmentID, thumbnailDrawable);
                }

                if (thumbnailDrawable != null) {
                    setMediaThumbnailVisible(true, cacheContainer);
                    cacheContainer.ivAttachmentThumbnailIcon.setImageDrawable(thumbnailDrawable);
                    // Same translucent overlay as the not-downloaded icon, marking the preview as
                    // not yet available.
                    cacheContainer.ivAttachmentThumbnailIcon.setColorFilter(Color.argb(100, 255, 255, 255));
                } else {
                    setMediaThumbnailVisible(false, cacheContainer);
                }
            }
        } else if (attachmentLocalPath != null && attachmentLocalPath.length() > 0 && new File(attachmentLocalPath).exists() &&
                (mimeType != null && mimeType.contains("video"))) {
            // Reached only without a usable preview, when the local file exists and its extension
            // maps to a mime type containing "video", e.g. "video/mp4".
            Bitmap thumb = null;
            // Unlike the photo path, a cached null is rebuilt on every bind, so a failed frame
            // grab is retried.
            if (!m_thumbnailMap.containsKey(attachmentID) || m_thumbnailMap.get(attachmentID) == null) {
                // MICRO_KIND asks the platform for a small frame, which is then center-cropped and
                // rounded.
                thumb = ThumbnailUtils.createVideoThumbnail(attachmentLocalPath, MediaStore.Images.Thumbnails.MICRO_KIND);
                if (thumb != null) {
                    thumbnailDrawable = getRoundedCornerDrawable(thumb, THUMBNAIL_RADIUS);
                } else {
                    thumbnailDrawable = null;
                }
                m_thumbnailMap.put(attachmentID, thumbnailDrawable);
            } else {
                thumbnailDrawable = m_thumbnailMap.get(attachmentID);
            }
            if (thumbnailDrawable != null) {
                setMediaThumbnailVisible(true, cacheContainer);
                cacheContainer.ivAttachmentThumbnailIcon.setImageDrawable(thumbnailDrawable);
                // Set after setMediaThumbnailVisible, which always hides the play icon, so it
                // stays visible only for videos.
                cacheContainer.ivAttachmentIconVideo.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "bindView - video thumbnail could not be created");
                setMediaThumbnailVisible(false, cacheContainer);
            }
        } else {
            // No preview and no local video: the generic file icon with its extension text is
            // shown.
            setMediaThumbnailVisible(false, cacheContainer);
        }
    }

    /**
     * Inflates a row and stores its child views in a ViewModel tag; bindView casts that tag, so
     * every row view must come from here.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        //create a view cache container
        ViewModel cacheContainer = new ViewModel();
        //inflate the view item layout
        View view = m_inflater.inflate(R.layout.item_chatmessage_attachment, parent, false);
        //assign the cache container elements
        cacheContainer.tvAttachmentFiletype = view.findViewById(R.id.tvAttachmentFiletype);
        cacheContainer.tvAttachmentFilename = view.findViewById(R.id.tvAttachmentFilename);
        cacheContainer.rlAttachmentSize = view.findViewById(R.id.rlAttachmentSize);
        cacheContainer.tvAttachmentSizeUnloaded = view.findViewById(R.id.tvAttachmentSizeUnloaded);
        cacheContainer.tvAttachmentSizeLoaded = view.findViewById(R.id.tvAttachmentSizeLoaded);
        cacheContainer.ivChatMessageAttachmentDownloadIcon = view.findViewById(R.id.ivChatMessageAttachmentDownloadIcon);
        cacheContainer.pbChatMessageAttachmentDownloadProgress = view.findViewById(R.id.pbChatMessageAttachmentDownloadProgress);
        cacheContainer.ivAttachmentIcon = view.findViewById(R.id.ivAttachmentIcon);
        cacheContainer.rlChatMessageAttachmentRow = view.findViewById(R.id.rlChatMessageAttachmentRow);
        cacheContainer.rlChatMessageAttachmentBigThumbnail = view.findViewById(R.id.rlChatMessageAttachmentBigThumbnail);

        cacheContainer.rlAttachmentThumbnail = view.findViewById(R.id.rlAttachmentThumbnail);
        cacheContainer.rlAttachmentDefault = view.findViewById(R.id.rlAttachmentDefault);

        cacheContainer.rlChatMessageAttachmentItem = view.findViewById(R.id.rlChatMessageAttachmentItem);
        cacheContainer.ivAttachmentThumbnailIcon = view.findViewById(R.id.ivAttachmentThumbnailIcon);
        cacheContainer.ivAttachmentIconVideo = view.findViewById(R.id.ivAttachmentIconVideo);
        cacheContainer.ivChatMessageAttachmentBigThumbnail = view.findViewById(R.id.ivChatMessageAttachmentBigThumbnail);
        //set the cache container as view tag
        view.setTag(cacheContainer);
        //return the inflated view
        return view;
    }

    /**
     * Without a conversation no cursor is produced, which leaves the list with no rows.
     */
    @Override
    protected Cursor getDataCursor() {
        if (m_conversation != null)
            return DBAttachmentManager.getINSTANCE().getCursor(m_conversation.getId(), m_messageID, m_messageClientID);
        else
            return null;
    }

    /**
     * Turns the cursor row at that position into an Attachment object instead of returning the raw
     * cursor.
     */
    @Override
    public Object getItem(int position) {
        Cursor item = (Cursor) super.getItem(position);
        return DBAttachmentManager.getINSTANCE().fillCursor(item);
    }

    /**
     * Returns null for a view that was never bound.
     */
    private String getAttachmentIdByView(View view) {
        return m_attachmentIdsByView.get(view);
    }

    /**
     * Opens a file that is already local; otherwise shows a spinner, detaches the click listener
     * and downloads the attachment, restoring the row and the listener on both success and error.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Relies on the view having been bound, since m_attachmentIdsByView is filled only in bindView. The stored
        // id must be a decimal long.
        Long attachmentId = Long.parseLong(getAttachmentIdByView(view));
        // Reads the attachment fresh from the database, since the cursor row may be stale; a
        // missing record ends the tap silently.
        Attachment attachment = DBAttachmentManager.getINSTANCE().get(attachmentId);

        if (attachment == null) {
            return;
        }

        //check if file is already downloaded / load file from local
        if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
            openFile(attachment.getLocalPath(), attachment.getContentType());
            return;
        }

        //attachment loading ui elements
        AdapterView.OnItemClickListener clickListener = this;
        ImageView ivChatMessageAttachmentDownloadIcon = view.findViewById(R.id.ivChatMessageAttachmentDownloadIcon);
        ProgressBar pbChatMessageAttachmentDownloadProgress = view.findViewById(R.id.pbChatMessageAttachmentDownloadProgress);
        // Swaps the download icon for a progress bar on the tapped row only.
        ivChatMessageAttachmentDownloadIcon.setVisibility(View.GONE);
        pbChatMessageAttachmentDownloadProgress.setVisibility(View.VISIBLE);
        ((ListView) adapterView).setOnItemClickListener(null);

        //load attachment and store its local path on finish
        AttachmentLoader.loadAttachment(attachment)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(loadedPath -> {
                    // A null or empty path means nothing is saved, but the row and listener are
                    // still restored below.
                    if (loadedPath != null && loadedPath.length() > 0) {
                        // Already on the main thread, also when the screen has been left meanwhile.
                        if (m_fragment != null) {
                            // Writes the path first, so the requery that follows rebinds the row
                            // as downloaded.
                            setAttachmentLocalPath(attachmentId, loadedPath);
                            ChatMessageAttachmentsAdapter.this.swapCursor();
                        }
                    }
                    // Restores the tapped row's icon; if the row was rebound meanwhile these are
                    // still its current child views.
                    ivChatMessageAttachmentDownloadIcon.setVisibility(View.VISIBLE);
                    pbChatMessageAttachmentDownloadProgress.setVisibility(View.GONE);
                    ((ListView) adapterView).setOnItemClickListener(clickListener);
                    return;
                }, loadException -> {
                    // Error path restores the same UI state as success so the list stays usable.
                    loadException.printStackTrace();
                    //error
                    ivChatMessageAttachmentDownloadIcon.setVisibility(View.VISIBLE);
                    pbChatMessageAttachmentDownloadProgress.setVisibility(View.GONE);
                    ((ListView) adapterView).setOnItemClickListener(clickListener);
                    return;
                });
    }

    /**
     * sets a local file path for attachment
     *
     * @param attachmentId
     * @param attachmentLocalPath
     */
    private Attachment setAttachmentLocalPath(long attachmentId, String attachmentLocalPath) {
        // Loads the current record rather than reusing a copy, so only the path changes; returns
        // null if the record no longer exists.
        Attachment attachment = DBAttachmentManager.getINSTANCE().get(attachmentId);
        if (attachment == null) {
            return null;
        }
        attachment.setLocalPath(attachmentLocalPath);
        DBAttachmentManager.getINSTANCE().add(attachment);
        return attachment;
    }

    /**
     * Switches between the generic icon layout and the thumbnail layout; both branches hide the
     * video play icon, so callers show it afterwards when needed.
     */
    private void setMediaThumbnailVisible(boolean visible, ViewModel cacheContainer) {
        if (!visible) {
            cacheContainer.rlAttachmentDefault.setVisibility(View.VISIBLE);
            cacheContainer.rlAttachmentThumbnail.setVisibility(View.GONE);
            cacheContainer.ivAttachmentIconVideo.setVisibility(View.GONE);
        } else {
            cacheContainer.rlAttachmentDefault.setVisibility(View.GONE);
            cacheContainer.rlAttachmentThumbnail.setVisibility(View.VISIBLE);
            cacheContainer.ivAttachmentIconVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Cuts the largest centered square and rounds it; dpi is the divisor for the radius. Example:
     * a 300x200 bitmap gives size 200, left 50, top 0, a 200x200 crop and a 20-pixel radius.
     */
    private Drawable getRoundedCornerDrawable(Bitmap bitmap, float dpi) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = (width < height) ? width : height;

        //get center of bitmap
        int left = 0;
        int top = 0;
        // A square input falls to the second branch with top 0, so the crop starts at the origin.
        if (width > height) {
            left = (int) ((width - size) / 2.0);
        } else if (width <= height) {
            top = (int) ((height - size) / 2.0);
        }
        //crop square from center bitmap
        final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, left, top, size, size);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(Resources.getSystem(), croppedBitmap);
        //set corner radius relatively to resolution of bitmap
        dr.setCornerRadius(Math.min(croppedBitmap.getWidth(), croppedBitmap.getHeight()) / dpi);
        return dr;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size blurred with a 5-pixel radius; the input is
     * recycled, so callers must not use it afterwards.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bitmap blurBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A RenderScript context is created per call and destroyed before returning, so calls do
        // not share state.
        RenderScript rs = RenderScript.create(getContext());
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bmp);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(5f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // Copies the blurred pixels out before the input is recycled and the context destroyed.
        tmpOut.copyTo(outputBitmap);
        bmp.recycle();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Builds a viewing intent for a local file, taking the mime type from the stored content type
     * or else from the file extension.
     */
    private void openFile(String localPath, String contentType) {
        if (localPath != null && new File(localPath).exists()) {
            File file = new File(localPath);
            String mimeType;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Passes the intent to SharingHelper, which returns the uri the viewer will receive.
            Uri uri = SharingHelper.getShareableFileUri(getContext(), file, intent);

            if (contentType != null && contentType.length() > 0) {
                mimeType = contentType;
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(localPath);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(fileExtension);
            }

            // With no mime type the same no-app toast is shown and no intent is sent.
            if (mimeType == null || mimeType.length() <= 0) {
                Toast.makeText(m_fragment.getActivity(), getContext().getString(R.string.TOAST_ATTACHMENT_NO_ACTIVITY), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "openAttachmentFile - could not resolve mime type of: " + localPath);
                return;
            }

            intent.setDataAndType(uri, mimeType);
            // Lets the receiving app read the uri for the duration of the viewing activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                m_fragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(m_fragment.getActivity(), getContext().getString(R.string.TOAST_ATTACHMENT_NO_ACTIVITY), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when the path is null or its file is gone.
            Log.e(TAG, "openAttachmentFile - no local file");
        }
    }

    //class for storing the relevant views for an item view
    private class ViewModel {
        /**
         * Child views of one row, looked up once in newView and reused on every bind.
         */
        protected ImageView ivChatMessageAttachmentBigThumbnail;
        protected TextView tvAttachmentFiletype;
        protected TextView tvAttachmentFilename;
        protected FrameLayout rlAttachmentSize;
        protected TextView tvAttachmentSizeUnloaded;
        protected TextView tvAttachmentSizeLoaded;
        protected ImageView ivChatMessageAttachmentDownloadIcon;
        protected ProgressBar pbChatMessageAttachmentDownloadProgress;
        protected ImageView ivAttachmentIcon;
        protected RelativeLayout rlChatMessageAttachmentRow;
        protected RelativeLayout rlChatMessageAttachmentBigThumbnail;

        protected RelativeLayout rlAttachmentThumbnail;
        protected RelativeLayout rlAttachmentDefault;
        protected RelativeLayout rlChatMessageAttachmentItem;
        protected ImageView ivAttachmentThumbnailIcon;
        protected ImageView ivAttachmentIconVideo;
    }
}
