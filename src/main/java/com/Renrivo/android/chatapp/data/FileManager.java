/*
 * Stores user profile images as PNG files and builds paths under the app's external files
 * directory, with one folder for user images and one for attachments. getPath maps a file type and
 * a name to a full path and creates the folder as a side effect. The image read, write and delete
 * methods all go through it. Both folder roots are fixed once, when the class loads.
 */
package com.renrivo.android.chatapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renrivo.android.chat.shared.App;
import com.renrivo.android.chatapp.ChatApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/***
 * 
 * Static class to manage user image and attachment files
 */
public class FileManager {

    /**
     * If the external files directory is unavailable, getAppPath returns "" and these roots start
     * at the filesystem root.
     */
    private static final String USERIMAGE_PATH = getAppPath(App.getContext()) + "/images/user";
    private static final String ATTACHMENT_PATH = getAppPath(App.getContext()) + "/attachments/";

    public static enum eFileType {
        USERIMAGE, ATTACHMENT
    }

    /**
     * Returns false for a null bitmap or when the file cannot be opened, and otherwise the result
     * of compress. An existing file of the same name is overwritten. PNG is lossless, so the
     * quality value 100 has no effect.
     */
    public static boolean saveUserImage(Bitmap image, String filename) {
        boolean saved = false;
        if (image == null) {
            return false;
        }
        FileOutputStream out = null;

        out = openFileToWrite(getPath(ChatApp.getContext(), eFileType.USERIMAGE, filename));

        if (out == null) {
            return false;
        }

        saved = image.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return saved;
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap getUserImage(String filename) {
        String path = getPath(ChatApp.getContext(), eFileType.USERIMAGE, filename);
        Bitmap userImage = null;

        try {
            userImage = BitmapFactory.decodeFile(path);
        } catch (Exception e) {

        }

        return userImage;

    }


    /**
     * Deletes each file in the user image folder whose absolute path contains userid as a
     * substring. Returns true once the loop finishes, even if single deletes fail, and false if
     * any exception is thrown.
     */
    public static boolean deleteUserImageFiles(String userid) {
        boolean deleted = false;
        try {
            String path = getPath(ChatApp.getContext(), eFileType.USERIMAGE, "");
            File folder = new File(path);
            File[] files = folder.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].getAbsolutePath().contains(userid)) {
                    files[i].delete();
                }
            }

            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }


    private static FileOutputStream openFileToWrite(String path) {
        FileOutputStream file = null;

        try {
            file = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }

        return file;
    }

    /**
     * Creates the folder if it is missing and joins with "/", so an empty filename yields the
     * folder path ending in "/".
     */
    public static String getPath(Context context, eFileType filetype, String filename) {
        String folder = null;
        if (filetype == eFileType.USERIMAGE)
            folder = USERIMAGE_PATH;
        else if (filetype == eFileType.ATTACHMENT)
            folder = ATTACHMENT_PATH;

        File folderPath = new File(folder);
        if (!folderPath.exists())
            folderPath.mkdirs();
        return folder + "/" + filename;
    }

    private static String getAppPath(Context context) {
        File dir = null;

        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (dir != null ? dir.getAbsolutePath() : "");
    }

    private static String getExternalStorageFolder() {
        File dir = null;

        try {
            dir = Environment.getExternalStorageDirectory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (dir != null ? dir.getAbsolutePath() : "");
    }
}
