/*
 * Text helpers for chat display. They swap typed smiley shortcuts for emoji characters and render
 * byte counts with binary units. They also format epoch milliseconds as UTC timestamp text with
 * milliseconds and a trailing Z.
 */
package com.renrivo.android.chat.shared.helper;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringHelper {
    // --------------------------------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------------------------------

    protected static final String[][] m_emojis = new String[][]{
            {":-)", new String(Character.toChars(0x1F604))},
            {":-P", new String(Character.toChars(0x1F61B))},
            {";-P", new String(Character.toChars(0x1F61C))},
            {":-(", new String(Character.toChars(0x1F61F))},
            {":-@", new String(Character.toChars(0x1F620))},
            {";-)", new String(Character.toChars(0x1F609))},
            {":-O", new String(Character.toChars(0x1F626))},
            {":-S", new String(Character.toChars(0x1F615))},
            {":-$", new String(Character.toChars(0x1F633))},
            {"(H)", new String(Character.toChars(0x1F60E))},
            {":-D", new String(Character.toChars(0x1F601))},
            {">:)", new String(Character.toChars(0x1F608))},
            {"I-O", new String(Character.toChars(0x1F60C))},
            {":-*", new String(Character.toChars(0x1F618))},
            {":-|", new String(Character.toChars(0x1F610))},
            {":'(", new String(Character.toChars(0x1F62D))},
            {"0:)", new String(Character.toChars(0x1F607))},
            {":-/", new String(Character.toChars(0x1F615))},
            {":-\\", new String(Character.toChars(0x1F615))},
            {":-&", new String(Character.toChars(0x1F64A))},
            {"(y)", new String(Character.toChars(0x1F44D))},
            {"(n)", new String(Character.toChars(0x1F44E))}
    };

    // --------------------------------------------------------------------------------------------
    // Static Methods
    // --------------------------------------------------------------------------------------------

    public static String replaceEmojis(String plain) {

        // Null or empty input is returned unchanged. Each shortcut, in table order, replaces every
        // occurrence; the inserted emoji contain no ASCII, so a replacement never creates a
        // shortcut for a later entry.
        if (!TextUtils.isEmpty(plain)) {

            try {

                for (String[] emoji : m_emojis) {

                    if (plain.contains(emoji[0])) {
                        plain = plain.replace(emoji[0], emoji[1]);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return plain;

    }

    public static String getDataSizeString(int sizeInBytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

        // Negative sizes recurse on the absolute value with a minus sign in front.
        if (sizeInBytes < 0)
            return "-" + getDataSizeString(-sizeInBytes);
        if (sizeInBytes == 0)
            return "0B";

        // digitGroups is the floor of the base-1024 logarithm and picks the unit; the divisor is
        // 1024 to that power, built as a shift of ten bits per group. Example: 1536 gives a log of
        // about 1.06, so group 1 and result 1.5, shown as "1.5KB"; 2048 gives exactly 2.0, which
        // has no fraction and uses the default format, giving "2KB".
        int digitGroups = (int) (MathHelper.logOfBase(sizeInBytes, 1024));
        double result = (double) sizeInBytes / (1L << digitGroups * 10);

        DecimalFormat format = new DecimalFormat();

        // One decimal place is used only when the quotient has a fraction; ".#" rounds, so 1.96
        // becomes "2".
        if (result - (int) result > 0)
            format = new DecimalFormat(".#");

        return format.format(result) + units[digitGroups];
    }

    public static String getTimestampAsServerDate(long timestamp) {
        // The long is read as milliseconds since the epoch and is always printed in UTC with three
        // millisecond digits, whatever the device zone.
        Date date = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

}
