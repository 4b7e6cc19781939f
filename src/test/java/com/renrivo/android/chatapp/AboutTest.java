/*
 * Starts the app as alice and opens settings. It checks that the about rows show the current year
 * and version, then opens the privacy policy and open source screens and compares the text of
 * their tvInfoText view.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AboutTest extends ChatTest {

    @Test
    public void aboutRowsShowYearAndVersionAndOpenPolicyAndLicences() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today
        startAsAlice();
        host.menu(R.id.menu_item_settings);
        String rows = host.rows();
        // The expected year is read from Calendar while the test runs, so the assertion follows
        // the current year.
        assertTrue(rows, rows.contains("© " + Calendar.getInstance().get(Calendar.YEAR) + " Renrivo"));
        assertTrue(rows, rows.contains("Version | Version 1.255"));

        host.tap("Privacy policy");
        assertEquals(host.app.getText(R.string.INFO_PRIVACY_POLICY_TEXT).toString(), infoText());
        // Back leaves the policy screen so the licences row can be scrolled into view in settings
        // and tapped.
        host.current.onBackPressed();
        host.follow();
        host.scrollTo("Open source licences");
        host.tap("Open source licences");
        // Checks that one known licence entry appears in the text, not the whole text.
        assertTrue(infoText().contains("Picasso\nCopyright (C) 2013 Square, Inc.\nApache License, Version 2.0"));
    }

    private String infoText() {
        return ((TextView) host.current.findViewById(R.id.tvInfoText)).getText().toString();
    }
}
