/*
 * Loads user avatars and drawable resources into views through a Picasso instance that has a
 * custom "userimage:" request handler, and crops each result to a circle. The handler checks an
 * in-memory LruCache first. It then tries either the device contact's photo or a PNG saved by
 * FileManager, and last fetches through UsersManager, caching and saving what it gets. Contact
 * photos come from a background scan that maps user IDs to thumbnail URIs by matching email
 * addresses.
 */
package com.renrivo.android.chatapp.data;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Transformation;
import com.renrivo.android.chat.db.manager.DBUserEmailManager;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.utilities.logger.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ImageLoader {

	/**
	 * Created lazily by getInstance; the constructor starts the contact scan, so the contact map
	 * stays null until that scan finishes.
	 */
	private static ImageLoader INSTANCE = null;
	private static final String TAG = "ImageLoader";
	private Picasso picasso = null;
	private UsersManager m_manager;

	/**
	 * The background scan replaces this map as a whole; volatile makes the new map visible to
	 * Picasso's threads.
	 */
	private volatile HashMap<String, String> m_contactImageURIS;


	/**
	 * Measured in kilobytes, one eighth of the heap limit: a 256 MB limit gives 262144 / 8 = 32768
	 * KB.
	 */
	private final int cacheSize = (int) (Runtime.getRuntime().maxMemory() /1024) / 8;
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// The cache size will be measured in kilobytes rather than
			// number of items.
			return bitmap.getByteCount() / 1024;
		}
	};


	private ImageLoader() {
		picasso = new Picasso.Builder(ChatApp.getContext()).addRequestHandler(new UserImageRequestHandler()).build();
		loadImageURIsFromContacts();
		m_manager = UsersManager.getINSTANCE();
	}

	public static ImageLoader getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ImageLoader();
		}

		return INSTANCE;
	}

	/**
	 * Keys that are already present are skipped, so a cached bitmap is never replaced.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			// A copy, since the bitmap handed to Picasso is recycled by RoundedTransformation.
			mMemoryCache.put(key, bitmap.copy(bitmap.getConfig(), false));
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * For each contact that has a thumbnail, only its first email is checked against the
	 * user-email table. A matching user ID maps to the thumbnail URI, and a later contact with the
	 * same user overwrites an earlier one. If the table is empty, the map becomes an empty map.
	 */
	public void loadImageURIsFromContacts() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HashMap<String, String> userIDsByEmail = DBUserEmailManager.getINSTANCE().getAllAsHashMap();

				// Filled aside and then replaced whole, since Picasso's threads read the map meanwhile.
				HashMap<String, String> contactImageURIS = new HashMap<>();

				if (userIDsByEmail != null && userIDsByEmail.size() > 0) {
					Cursor cursor = null;
					try {
						cursor = ChatApp.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
						if (cursor != null) {
							while (cursor.moveToNext()) {
								String image_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
								if (!TextUtils.isEmpty(image_uri)) {
									String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
									Cursor mailCursor = null;
									try {
										mailCursor = ChatApp.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
												null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
										if (mailCursor != null) {
											if (mailCursor.moveToFirst()) {
												String mail = mailCursor.getString(mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

												if (!TextUtils.isEmpty(mail)) {
													String userID = userIDsByEmail.get(mail);
													if (!TextUtils.isEmpty(userID)) {
														contactImageURIS.put(userID, image_uri);
													}
												}
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										if (mailCursor != null) {
											mailCursor.close();
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				m_contactImageURIS = contactImageURIS;

				return null;
			}
		}.execute();
	}

	/**
	 * Returns false while the scan has not completed.
	 */
	public boolean hasContactImage(String userID) {
		return (m_contactImageURIS != null && m_contactImageURIS.get(userID) != null);
	}


	/**
	 * Encodes the request as userimage:<userid><divider><imageType>, e.g.
	 * "userimage:42_##divide##_contact", which UserImageRequestHandler splits back apart. Failures
	 * are logged, not thrown.
	 */
	public void loadUserImage(String userid, String imageType, ImageView targetImage) {
		try {
			picasso.load(UserImageRequestHandler.USER_IMAGE_SCHEME
					+ ":"
					+ userid
					+ UserImageRequestHandler.USER_IMAGE_DIVIDER
					+ imageType)
					.transform(new RoundedTransformation())
					.into(targetImage);
		} catch (Exception e) {
			Log.w(TAG, e, "loadUserImage failed");
		}
	}

	/**
	 * Blocks until the image is ready, since Picasso's get() runs synchronously and cannot be
	 * called on the main thread. Returns null on IOException.
	 */
	public Bitmap getUserImage(String userid, String imageType) {
		Bitmap bmp = null;
		try {
			bmp = picasso.load(UserImageRequestHandler.USER_IMAGE_SCHEME
					+ ":"
					+ userid
					+ UserImageRequestHandler.USER_IMAGE_DIVIDER
					+ imageType)
					.transform(new RoundedTransformation())
					.get();
		} catch (IOException e) {
			return null;
		}

		return bmp;
	}

	public void loadImageResource(int imageID, ImageView targetImage) {
		try {

			picasso.load(imageID)
					.transform(new RoundedTransformation())
					.into(targetImage);

		} catch (Exception e) {
			Log.w(TAG, e, "loadImageResource failed");
		}
	}

	/**
	 * Serves userimage: URIs and keys the memory cache by userid plus imageType, e.g. "42contact".
	 */
	private class UserImageRequestHandler extends RequestHandler {
		public static final String USER_IMAGE_SCHEME = "userimage";
		public static final String USER_IMAGE_DIVIDER = "_##divide##_";

		@Override
		public boolean canHandleRequest(Request request) {
			String scheme = request.uri.getScheme();
			return USER_IMAGE_SCHEME.equals(scheme);
		}

		@Override
		public Result load(Request request, int networkPolicy) throws IOException {
			String userid = null;
			String imageType = null;

			// Anything other than exactly two parts leaves userid null, and the method then
			// returns null.
			String[] parts = request.uri.toString().replace(USER_IMAGE_SCHEME+":", "").split(USER_IMAGE_DIVIDER);
			if (parts != null && parts.length == 2) {
				userid = parts[0];
				imageType = parts[1];
			}

			if (userid != null) {
				Bitmap userImage = getBitmapFromMemCache(userid + imageType);

				if (userImage != null) {
					return new Result(userImage.copy(userImage.getConfig(), false), Picasso.LoadedFrom.MEMORY);
				} else {
					// The "contact" type never falls back to file or network; loadImageFromContact
					// yields null when there is no contact photo.
					if (imageType.equalsIgnoreCase("contact")) {
						userImage = loadImageFromContact(userid);
						addBitmapToMemoryCache(userid + imageType, userImage);
						return new Result(userImage, Picasso.LoadedFrom.DISK);
					} else {
						// Finds files saved by loadImageFromNet, which uses the same userid plus
						// imageType name.
						userImage = FileManager.getUserImage(userid + imageType);
						if (userImage != null) {
							return new Result(userImage, Picasso.LoadedFrom.DISK);
						} else {
							return new Result(loadImageFromNet(userid, imageType), Picasso.LoadedFrom.NETWORK);
						}
					}
				}
			}

			return null;
		}

		/**
		 * Opens the stored thumbnail URI read-only and decodes it; any failure is logged and
		 * yields null.
		 */
		private Bitmap loadImageFromContact(String userID) {
			Bitmap retVal = null;
			if (hasContactImage(userID)) {
				AssetFileDescriptor fd = null;
				try {
					Uri uri = Uri.parse(m_contactImageURIS.get(userID));
					fd = ChatApp.getContext().getContentResolver().openAssetFileDescriptor(uri,"r");
					FileDescriptor desc = fd.getFileDescriptor();

					if (desc != null) {
						retVal = BitmapFactory.decodeFileDescriptor(desc, null, null);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fd != null) {
						try {
							fd.close();
						}catch (IOException ioex) {
							ioex.printStackTrace();
						}
					}
				}
			}
			return retVal;
		}

		/**
		 * Passes 150 to UsersManager.getUserImage, decodes the stream and caches the result. It
		 * then removes each stored file whose path contains the userid before saving the new image
		 * under userid plus imageType.
		 */
		private Bitmap loadImageFromNet(String userid, String imageType) {
			InputStream imageStream = m_manager.getUserImage(userid, 150);
			Bitmap userImage = BitmapFactory.decodeStream(imageStream);
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			addBitmapToMemoryCache(userid + imageType, userImage);

			FileManager.deleteUserImageFiles(userid);
			FileManager.saveUserImage(userImage, userid + imageType);


			return userImage;
		}
	}

	/**
	 * Crops the centered square and draws it as a circle: a 200x120 bitmap gives size 120, x 40
	 * and y 0, and a circle of radius 60.
	 */
	private class RoundedTransformation implements Transformation {

		private int x = 0;
		private int y = 0;

		@Override
		public Bitmap transform(Bitmap bitmap) {
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

			x = (bitmap.getWidth() - size) / 2;
			y = (bitmap.getHeight() - size) / 2;

			// A recycled input cannot be read, so a blank square of the same size is returned
			// instead.
			if (bitmap.isRecycled()) {
				return Bitmap.createBitmap(size, size, bitmap.getConfig());
			}

			Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
			Bitmap output = Bitmap.createBitmap(size, size, bitmap.getConfig());
			// createBitmap can return the input itself when the crop covers all of it; only a
			// distinct input is recycled here, and the squared bitmap is recycled after drawing.
			if (squaredBitmap != bitmap) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);

			float r = size / 2f;
			canvas.drawCircle(r, r, r, paint);

			squaredBitmap.recycle();

			return output;
		}

		/**
		 * Picasso uses this key to cache transformed results; it holds the offsets from the latest
		 * transform call.
		 */
		@Override
		public String key() {
			return "circle(x=" + x + ",y=" + y + ")";
		}
	}
}
