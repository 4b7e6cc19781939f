/*
 * Takes the network away while alice's overview shows and checks that the offline banner appears
 * and that touching it hides it. The loss is made visible in two ways. The connectivity manager's
 * active network is set to a disconnected Wi-Fi entry, and the connectivity broadcast carries the
 * same entry. Code that queries the network and code that reacts to the broadcast therefore see
 * the same state.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class OfflineTest extends ChatTest {

    @Test
    public void offlineShowsTheBannerAndATapHidesIt() {
        startAsAlice();

        // Android: the network goes away
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Setting the active network and also broadcasting covers both ways the app may learn of
        // the change.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(offline);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, offline));
        host.follow();
        View banner = host.current.findViewById(R.id.offline_notification);
        assertTrue(banner.isShown());

        // Only an ACTION_DOWN at 0,0 is sent, with no ACTION_UP, so the banner must already hide
        // on the down event.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(banner.isShown());
    }
}
