/*
 * Lists the attachments of one conversation in a ListView, reading rows from a database cursor and
 * opening or downloading a file when its row is tapped. newView inflates a row and caches its
 * views in a BaseViewHolder, and bindView fills the row. bindView chooses between a thumbnail of
 * the downloaded file, a blurred preview decoded from stored base64 data, a video frame, or the
 * default icon, and shows a date header only when the row's day differs from the previous row's.
 * Thumbnails are kept per attachment id in two maps, so rebinding a row does not decode again. A
 * tap on a file that is not on the device starts a background download, then writes the new local
 * path to the database and reloads the cursor through swapCursor. Filtering goes through runQuery,
 * which records the search text and queries the database with it.
 */
package com.renrivo.android.chatapp.adapter;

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
import android.widget.FilterQueryProvider;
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
import com.renrivo.android.chatapp.fragment.AttachmentsOverviewFragment;
import com.renrivo.android.chatapp.util.SharingHelper;
import com.renrivo.utilities.logger.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AttachmentsOverviewAdapter extends ChatBaseCursorAdapter implements ListView.OnItemClickListener, FilterQueryProvider {
    private static final String TAG = AttachmentsOverviewAdapter.class.getCanonicalName();

    /**
     * Used as a divisor, not as a radius: the corner radius is the cropped square's side divided
     * by this value, so a 192 px thumbnail gets 19.2 px corners.
     */
    private static final float THUMBNAIL_RADIUS = 10.0f;
    /** Side in pixels of a kept photo thumbnail: the 48dp icon on the densest screens. */
    private static final int THUMBNAIL_SIZE = 192;

    /**
     * Thumbnails of files already on the device, keyed by attachment id. A null value may be
     * stored when decoding failed. The photo branch reuses such a null, but the video branch tries
     * again.
     */
    private HashMap<String, Bitmap> m_thumbnailMap;
    /**
     * Blurred previews built from the row's base64 thumbnail data for files not yet downloaded,
     * keyed by attachment id.
     */
    private HashMap<String, Bitmap> m_blurThumbnailMap;
    private LayoutInflater m_inflater;
    private Conversation m_conversation;
    private AttachmentsOverviewFragment m_fragment;
    private CharSequence m_constraint; // defines a search filter when called from runQuery

    /**
     * Registers itself as the filter provider so that filtering calls runQuery. swapCursor comes
     * last because getDataCursor reads m_conversation, which must be set first.
     */
    public AttachmentsOverviewAdapter(Context context, Conversation conversation, AttachmentsOverviewFragment fragment) {
        super(context);
        setFilterQueryProvider(this);
        m_inflater = LayoutInflater.from(getContext());
        m_conversation = conversation;
        m_fragment = fragment;
        m_thumbnailMap = new HashMap<>();
        m_blurThumbnailMap = new HashMap<>();
        swapCursor();
    }

    /**
     * Reloads the list for the new conversation. A null conversation yields a null cursor, which
     * leaves the list empty.
     */
    public void setConversation(Conversation conversation) {
        m_conversation = conversation;
        swapCursor();
    }

    public CharSequence getConstraint() {
        return m_constraint;
    }

    public void setConstraint(CharSequence constraint) {
        this.m_constraint = constraint;
    }

    /**
     * Holds the row's child views so that bindView does not look them up again. newView stores it
     * as the view's tag and bindView reads it back.
     */
    private class BaseViewHolder {
        protected TextView tvAttachmentDate;
        protected TextView tvAttachmentFilename;
        protected TextView tvAttachmentFiletype;
        protected FrameLayout rlAttachmentSize;
        protected TextView tvAttachmentSizeUnloaded;
        protected TextView tvAttachmentSizeLoaded;
        protected ImageView ivChatMessageAttachmentDownloadIcon;
        protected ProgressBar pbChatMessageAttachmentDownloadProgress;
        protected ImageView ivAttachmentIcon;
        protected RelativeLayout rlChatMessageAttachmentRow;
        protected RelativeLayout rlAttachmentThumbnail;
        protected RelativeLayout rlAttachmentDefault;
        protected ImageView ivAttachmentThumbnailIcon;
        protected ImageView ivAttachmentIconVideo;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        BaseViewHolder viewHolder = new BaseViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the ListView attaches the row itself.
        View view = inflater.inflate(R.layout.item_attachment_row, parent, false);
        viewHolder.tvAttachmentDate = view.findViewById(R.id.tvAttachmentDate);
        viewHolder.tvAttachmentFiletype = view.findViewById(R.id.tvAttachmentFiletype);
        viewHolder.tvAttachmentFilename = view.findViewById(R.id.tvAttachmentFilename);
        viewHolder.rlAttachmentSize = view.findViewById(R.id.rlAttachmentSize);
        viewHolder.tvAttachmentSizeUnloaded = view.findViewById(R.id.tvAttachmentSizeUnloaded);
        viewHolder.tvAttachmentSizeLoaded = view.findViewById(R.id.tvAttachmentSizeLoaded);
        viewHolder.ivChatMessageAttachmentDownloadIcon = view.findViewById(R.id.ivChatMessageAttachmentDownloadIcon);
        viewHolder.pbChatMessageAttachmentDownloadProgress = view.findViewById(R.id.pbChatMessageAttachmentDownloadProgress);
        viewHolder.ivAttachmentIcon = view.findViewById(R.id.ivAttachmentIcon);
        viewHolder.rlChatMessageAttachmentRow = view.findViewById(R.id.rlChatMessageAttachmentRow);
        viewHolder.rlAttachmentThumbnail = view.findViewById(R.id.rlAttachmentThumbnail);
        viewHolder.rlAttachmentDefault = view.findViewById(R.id.rlAttachmentDefault);
        viewHolder.ivAttachmentThumbnailIcon = view.findViewById(R.id.ivAttachmentThumbnailIcon);
        viewHolder.ivAttachmentIconVideo = view.findViewById(R.id.ivAttachmentIconVideo);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Fills one row from the cursor's current position. It decides whether the file is on the
     * device, picks the thumbnail source, and shows the date header only at a change of day.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The device's default time zone, used only to format the date header.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();

        String filename = cursor.getString(cursor.getColumnIndex("name"));
        String attachmentId = cursor.getString(cursor.getColumnIndex("attachmentid"));
        String size = cursor.getString(cursor.getColumnIndex("size"));
        String localPath = cursor.getString(cursor.getColumnIndex("localpath"));
        String thumbnaildata = cursor.getString(cursor.getColumnIndex("thumbnaildata"));

        // Get File extension from filename
        int lastIndexOfDot = filename.lastIndexOf('.');
        // For "report.pdf" the suffix is "pdf". A name without a dot, or ending in a dot, gives an
        // empty suffix.
        String suffix = lastIndexOfDot >= 0 ? filename.substring(lastIndexOfDot + 1) : "";

        // Both values share one try block, so a size that does not parse (for example null) leaves
        // sizeValue at 0 and also skips the MIME lookup, leaving mimeType null.
        int sizeValue = 0;
        String mimeType = null;
        try {
            sizeValue = Integer.parseInt(size);

            // The extension is taken from the local path, not from the displayed name;
            // "/files/clip.mp4" gives "mp4" and the type "video/mp4".
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(localPath);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database still names a file that is gone, so its stored local path is cleared. In
        // this bind the row already falls into the not-downloaded styling, because the file does
        // not exist.
        if (localPath != null && localPath.length() > 0 && !(new File(localPath).exists())) {
            Attachment attachment = DBAttachmentManager.getINSTANCE().fillCursor(cursor);
            attachment.setLocalPath(null);
            setItem(attachment);
        }

        // Downloaded rows show the size plainly. Rows not on the device show the download area,
        // grey text and a translucent white filter over the icon.
        if (localPath != null && localPath.length() > 0 && new File(localPath).exists()) {
            viewHolder.rlAttachmentSize.setVisibility(View.GONE);
            viewHolder.tvAttachmentSizeLoaded.setVisibility(View.VISIBLE);
            viewHolder.tvAttachmentFilename.setTextColor(Color.BLACK);
            viewHolder.ivAttachmentIcon.setColorFilter(null);
        } else {
            viewHolder.rlAttachmentSize.setVisibility(View.VISIBLE);
            viewHolder.tvAttachmentSizeLoaded.setVisibility(View.GONE);
            viewHolder.tvAttachmentFilename.setTextColor(Color.LTGRAY);
            viewHolder.ivAttachmentIcon.setColorFilter(Color.argb(100, 255, 255, 255));
        }

        viewHolder.tvAttachmentFilename.setText(filename);
        viewHolder.tvAttachmentSizeLoaded.setText(StringHelper.getDataSizeString(sizeValue));
        viewHolder.tvAttachmentSizeUnloaded.setText(StringHelper.getDataSizeString(sizeValue));
        viewHolder.tvAttachmentFiletype.setText(suffix);
        // A preview is taken to exist only when the data has more than one character.
        if (thumbnaildata != null && thumbnaildata.length() > 1) {
            // The file is on the device, so the real image is decoded rather than the stored
            // preview.
            if (localPath != null && localPath.length() > 0 && new File(localPath).exists()) { // this is not an pre-Image
                Bitmap bitmap;
                if (m_thumbnailMap.containsKey(attachmentId)) {
                    bitmap = m_thumbnailMap.get(attachmentId);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height; for example, 4000x3000 becomes
                    // 1000x750 before the 192x192 centre crop.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFile(localPath, options);
                    // Only a square thumbnail is kept, cut from the center as the icon shows it.
                    if (bitmap != null)
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    // A failed decode is cached as null too, so the file is not decoded again on
                    // every bind.
                    m_thumbnailMap.put(attachmentId, bitmap);
                }

                if (bitmap != null) {
                    setMediaThumbnailVisibile(true, viewHolder);
                    Drawable round = getRoundedCornerDrawable(bitmap, THUMBNAIL_RADIUS);
                    viewHolder.ivAttachmentThumbnailIcon.setImageDrawable(round);
                    // Clears the translucent filter that a recycled row may still carry from
                    // showing a blurred preview.
                    viewHolder.ivAttachmentThumbnailIcon.setColorFilter(null);
                } else {
                    setMediaThumbnailVisibile(false, viewHolder);
                }
            } else { // this is an pre-Image
                // The file is not on the device, so the small preview stored with the row is shown
                // blurred instead.
                Bitmap bitmap;
                if (m_blurThumbnailMap.containsKey(attachmentId)) {
                    bitmap = m_blurThumbnailMap.get(attachmentId);
                } else {
                    byte[] decodedString = Base64.decode(thumbnaildata, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // The RenderScript blur intrinsic needs API 17, so older devices show the
                    // preview unblurred.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && bitmap != null) {
                        bitmap = blurBitmap(bitmap);
                    }
                    // A null bitmap is cached as well, so data that does not decode is not
                    // retried.
                    m_blurThumbnailMap.put(attachmentId, bitmap);
                }

                if (bitmap != null) {
                    setMediaThumbnailVisibile(true, viewHolder);
                    Drawable round = getRoundedCornerDrawable(bitmap, THUMBNAIL_RADIUS);
                    viewHolder.ivAttachmentThumbnailIcon.setImageDrawable(round);
                    // The translucent white filter marks the preview as not yet downloaded,
                    // matching the greyed icon of such rows.
                    viewHolder.ivAttachmentThumbnailIcon.setColorFilter(Color.argb(100, 255, 255, 255));
                } else {
                    setMediaThumbnailVisibile(false, viewHolder);
                }
            }
        } else if (localPath != null && localPath.length() > 0 && new File(localPath).exists() && mimeType != null && mimeType.contains("video")) {
            Bitmap bitmap;
            // Unlike the photo branch, a cached null is not reused here, so a failed video frame
            // is tried again on the next bind.
            if (m_thumbnailMap.containsKey(attachmentId) && m_thumbnailMap.get(attachmentId) != null) {
                bitmap = m_thumbnailMap.get(attachmentId);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MICRO_KIND);
                m_thumbnailMap.put(attachmentId, bitmap);
            }
            if (bitmap != null) {
                setMediaThumbnailVisibile(true, viewHolder);
                Drawable round = getRoundedCornerDrawable(bitmap, THUMBNAIL_RADIUS);
                viewHolder.ivAttachmentThumbnailIcon.setImageDrawable(round);
                // Must follow setMediaThumbnailVisibile, which hides the video badge in both of
                // its cases.
                viewHolder.ivAttachmentIconVideo.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "bindView - video thumbnail could not be created");
                setMediaThumbnailVisibile(false, viewHolder);
            }
        } else {
            setMediaThumbnailVisibile(false, viewHolder);
        }

        // date of this file and of the previous one, to show the date only once per day
        boolean isFirst = cursor.isFirst();
        // The header is shown for the first row, and for any row whose calendar day differs from
        // the row before it.
        Calendar thisFilecal = Calendar.getInstance();
        Calendar previousFilecal = Calendar.getInstance();

        // A send time of 0, or a failure to read it, falls back to the filetime column.
        long sendtime = 0;
        try {
            sendtime = cursor.getLong(cursor.getColumnIndex("sendtime"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sendtime == 0) {
                sendtime = cursor.getLong(cursor.getColumnIndex("filetime"));
            }
        }
        thisFilecal.setTime(new Date(sendtime));

        // Steps the cursor back one row to read the previous row's time. For the first row the
        // cursor stays put, and the isFirst check alone forces the header.
        if (!isFirst) {
            cursor.moveToPrevious();
        }
        long previousSendtime = 0;
        try {
            previousSendtime = cursor.getLong(cursor.getColumnIndex("sendtime"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (previousSendtime == 0) {
                previousSendtime = cursor.getLong(cursor.getColumnIndex("filetime"));
            }
        }
        previousFilecal.setTime(new Date(previousSendtime));

        // Both year and day of year are compared. Two files at 23:00 and at 01:00 the next day get
        // separate headers, and the same day of year in different years does not match.
        if (!isFirst && thisFilecal.get(Calendar.YEAR) == previousFilecal.get(Calendar.YEAR)
                && thisFilecal.get(Calendar.DAY_OF_YEAR) == previousFilecal.get(Calendar.DAY_OF_YEAR)) {
            viewHolder.tvAttachmentDate.setVisibility(View.GONE);
        } else {
            viewHolder.tvAttachmentDate.setVisibility(View.VISIBLE);
            // Formats as a two-digit day with a dot, then the full month name in the default
            // locale, then the four-digit year.
            SimpleDateFormat format = new SimpleDateFormat("dd. MMMM yyyy");
            format.setTimeZone(tz);
            viewHolder.tvAttachmentDate.setText(format.format(thisFilecal.getTime()));
        }
    }

    @Override
    protected Cursor getDataCursor() {
        // Without a conversation there is no query, and the list stays empty.
        if (m_conversation != null)
            return DBAttachmentManager.getINSTANCE().getCursor(m_conversation.getId());
        else
            return null;
    }

    @Override
    public Object getItem(int position) {
        // The base adapter moves the cursor to the position and returns it, and fillCursor turns
        // that row into an Attachment. Callers therefore receive an Attachment, not a Cursor.
        Cursor cursor = (Cursor) super.getItem(position);
        return DBAttachmentManager.getINSTANCE().fillCursor(cursor);
    }

    public void setItem(Attachment attachment) {
        // Writes the attachment through the database manager. bindView uses this to store a
        // cleared local path.
        DBAttachmentManager.getINSTANCE().add(attachment);
    }

    /**
     * A downloaded file is opened directly. Otherwise a download starts, the row shows a spinner,
     * and taps on the list are ignored until the download finishes or fails.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        // Get attachment on position
        Attachment attachment = (Attachment) this.getItem(position);

        if (attachment == null) return;

        // The id is parsed now so that the download callback can capture it as a final long.
        final long attachmentId = Long.parseLong(attachment.getID());

        // Attachment exists on device, simply open file
        if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
            openFile(attachment.getLocalPath(), attachment.getContentType());
            return;
        }

        // Hide download icon and show progress bar
        final ImageView ivChatMessageAttachmentDownloadIcon = view.findViewById(R.id.ivChatMessageAttachmentDownloadIcon);
        final ProgressBar pbChatMessageAttachmentDownloadProgress = view.findViewById(R.id.pbChatMessageAttachmentDownloadProgress);
        ivChatMessageAttachmentDownloadIcon.setVisibility(View.GONE);
        pbChatMessageAttachmentDownloadProgress.setVisibility(View.VISIBLE);
        // Disable global listview click listener, just want to handle one attachment clicked at a time
        final ListView hostView = (ListView) adapterView;
        // With the listener removed, the list ignores further taps. Both the success callback and
        // the error callback put it back.
        hostView.setOnItemClickListener(null);

        // The download runs on a new thread, and its result is delivered on the main thread, where
        // the row's views can be changed.
        AttachmentLoader.loadAttachment(attachment).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.newThread()).
                subscribe((filepath) -> {
                    // A null or empty path leaves the database unchanged, but the icon and click
                    // listener are still restored.
                    // Already on the main thread, also when the screen has been left meanwhile.
                    if (m_fragment != null && (filepath != null && filepath.length() > 0)) {
                        // Update db to save local path at attachment
                        setAttachmentLocalPath(attachmentId, filepath);

                        // update viewAdapter
                        AttachmentsOverviewAdapter.this.swapCursor();
                    }
                    // Show download icon again and hide progress bar
                    ivChatMessageAttachmentDownloadIcon.setVisibility(View.VISIBLE);
                    pbChatMessageAttachmentDownloadProgress.setVisibility(View.GONE);

                    // Register click listener on Listview again
                    hostView.setOnItemClickListener(AttachmentsOverviewAdapter.this);
                }, (e) -> {
                    // On failure the database is left as it was; only the icon, the spinner and
                    // the click listener are restored.
                    e.printStackTrace();
                    ivChatMessageAttachmentDownloadIcon.setVisibility(View.VISIBLE);
                    pbChatMessageAttachmentDownloadProgress.setVisibility(View.GONE);
                    hostView.setOnItemClickListener(AttachmentsOverviewAdapter.this);
                });
    }

    /**
     * Blurs with the RenderScript intrinsic blur at a radius of 5 px into a new ARGB_8888 bitmap
     * of the same size. It creates and destroys a RenderScript context on every call.
     */
    public Bitmap blurBitmap(Bitmap bitmap) {

        // Let's create an empty bitmap with the same size of the bitmap we want to blur
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Instantiate a new Renderscript
        RenderScript rs = RenderScript.create(getContext());

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Create the In/Out Allocations with the Renderscript and the In/Out bitmaps
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);

        // Set the radius of the blur
        blurScript.setRadius(5f);

        // Perform the Renderscript
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);

        // Copy the final bitmap created by the out Allocation to the outBitmap
        allOut.copyTo(outBitmap);

        // The input is recycled, so callers must keep only the returned bitmap, as bindView does
        // by reassigning its variable.
        bitmap.recycle();
        // After finishing everything, we destroy the Renderscript.
        rs.destroy();

        return outBitmap;
    }

    /**
     * Reloads the record by id so that the stored row gets the new path. If no record matches,
     * nothing is written and null is returned.
     */
    private Attachment setAttachmentLocalPath(long attachmentId, String filepath) {
        // Get attachment object from db and save where the file has been saved
        Attachment attachment = DBAttachmentManager.getINSTANCE().get(attachmentId);
        if (attachment != null) {
            attachment.setLocalPath(filepath);
            DBAttachmentManager.getINSTANCE().add(attachment);
        }

        return attachment;
    }

    /**
     * Opens a local file in another app through an ACTION_VIEW intent with a shareable URI. If no
     * type can be found, or no app handles the intent, a toast is shown; a missing file is only
     * logged.
     */
    private void openFile(String filepath, String mimetype) {
        if (filepath != null && new File(filepath).exists()) {
            File file = new File(filepath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = SharingHelper.getShareableFileUri(getContext(), file, intent);

            // The attachment's stored content type wins, and the file extension is used only when
            // that type is null or empty.
            if (mimetype == null || mimetype.length() <= 0) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (mimetype != null && mimetype.length() > 0) {
                intent.setDataAndType(fileUri, mimetype);
                // Grants the receiving app read access to the URI for this intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    m_fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(m_fragment.getActivity(), getContext().getString(R.string.TOAST_ATTACHMENT_NO_ACTIVITY), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(m_fragment.getActivity(), getContext().getString(R.string.TOAST_ATTACHMENT_NO_ACTIVITY), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "openAttachmentFile - could not resolve mime type of: " + filepath);
            }
        } else {
            Log.e(TAG, "openAttachmentFile - no local file");
        }
    }

    /**
     * Switches a row between the default icon layout and the thumbnail layout. The video badge is
     * hidden in both cases, so callers show it afterwards where it applies.
     */
    private void setMediaThumbnailVisibile(boolean visible, BaseViewHolder viewHolder) {
        if (!visible) {
            viewHolder.rlAttachmentDefault.setVisibility(View.VISIBLE);
            viewHolder.rlAttachmentThumbnail.setVisibility(View.GONE);
            viewHolder.ivAttachmentIconVideo.setVisibility(View.GONE);
        } else {
            viewHolder.rlAttachmentDefault.setVisibility(View.GONE);
            viewHolder.rlAttachmentThumbnail.setVisibility(View.VISIBLE);
            viewHolder.ivAttachmentIconVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Cuts a centred square and rounds its corners. For 300x200 the square is 200, with leftOffset
     * 50 and topOffset 0; for 200x300 the offsets are 0 and 50.
     */
    private Drawable getRoundedCornerDrawable(Bitmap bitmap, float radius) {
        Resources res = Resources.getSystem();
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int size = height > width ? width : height;
        int leftOffset = height > width ? 0 : (int) ((width - height) / 2.0);
        // With >=, a square bitmap gets both offsets 0 and is kept whole.
        int topOffset = height >= width ? (int) ((height - width) / 2.0) : 0;
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, leftOffset, topOffset, size, size);
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(res, croppedBitmap);
        roundedDrawable.setCornerRadius(Math.min(croppedBitmap.getWidth(), croppedBitmap.getHeight()) / radius);
        return roundedDrawable;
    }

    /**
     * An empty search is stored as null, so getConstraint reports no filter, while the database
     * query still receives the constraint exactly as given.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        setConstraint(constraint.length() > 0 ? constraint : null);
        return DBAttachmentManager.getINSTANCE().getCursor(m_conversation.getId(), constraint);
    }
}
