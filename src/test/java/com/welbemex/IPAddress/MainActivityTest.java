/*
 * Runs MainActivity under Robolectric against a local WebSites process that is started once for
 * the class. The http.proxyHost and http.proxyPort properties send the app's HTTP to that process,
 * which rereads the shared table file on every request. Each test writes the table before starting
 * the activity, so a table change made after start shows up only on a later fetch such as refresh.
 * AsyncTask work runs inline, so start() returns with the fetched details already in the views.
 * text() joins several views into one string for a single comparison.
 */
package com.welbemex.IPAddress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** MainActivity with its HTTP sent to stubs/WebSites.java, started here on a TABLE that the tests write. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The WebSites process resolves flag-file names against this file's folder, which is why
     * flag.png is copied beside it.
     */
    static Path table;
    static int port;
    /**
     * Kept so stopSites can end the process; nothing else stops it.
     */
    static Process sites;

    @BeforeClass
    public static void startSites() throws Exception {
        table = Files.createTempDirectory("sites").resolve("table.tsv");
        // Every row written by writeTable names flag.png, and the server serves it from the
        // table's folder.
        Files.copy(Paths.get("stubs/loopback.png"), table.resolveSibling("flag.png"));
        port = freePort();
        // Launches the source file directly with the JVM running the tests, so no separate build
        // is needed; stderr is inherited so the server's stack traces appear in the test output.
        sites = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebSites.java",
                "" + port, table.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its first line, which it does only after
        // binding, so no test connects too early.
        new BufferedReader(new InputStreamReader(sites.getInputStream())).readLine(); // it is listening
    }

    @AfterClass
    public static void stopSites() {
        sites.destroy();
    }

    /**
     * Port 0 lets the OS pick a port, and try-with-resources closes the socket before returning,
     * so the number is unbound when the caller uses it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes an IPv4 row and an IPv6 loopback row with the same details, so the page is the same
     * whichever family the request arrives on; the columns are ip, country, region, city, ISP,
     * flag.
     */
    static void writeTable(String country) throws IOException {
        String row = "\t" + country + "\tLoopland\tHometown\tLoop ISP\tflag.png";
        Files.write(table, Arrays.asList("127.0.0.1" + row, "::1" + row));
    }

    /**
     * System properties persist across tests in the JVM, and some tests change the proxy host or
     * port, so both are reset here along with the table.
     */
    @Before
    public void pointAtSites() throws IOException {
        writeTable("Nowhere");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // Runs AsyncTask background work synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible; with the inline
        // executor the fetches finish inside it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the views show, joined by "|". */
    static String text(Activity activity, int... ids) {
        // For views showing "a" and "b" this builds "|a|b", and substring(1) drops the first bar;
        // it needs at least one id, because substring(1) of "" throws.
        String shown = "";
        for (int id : ids) {
            shown += "|" + ((TextView) activity.findViewById(id)).getText();
        }
        return shown.substring(1);
    }

    @Test
    public void startShowsTheMenu() {
        Menu menu = shadowOf(start()).getOptionsMenu();
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle().toString());
    }

    @Test
    public void startShowsTheAdSlot() {
        assertTrue(start().findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void showsWifiDetails() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo wifi = shadowOf(info);
        wifi.setInetAddress(InetAddress.getByName("192.168.1.23"));
        wifi.setMacAddress("02:11:22:33:44:55");
        wifi.setRssi(-60);
        wifi.setSSID("HomeNet");
        wifi.setBSSID("66:77:88:99:aa:bb");
        wifi.setNetworkId(7);
        wifi.setLinkSpeed(54);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // Some fields carry a leading space and the SSID is in quotes, as the activity formats
        // them.
        assertEquals("192.168.1.23| 02:11:22:33:44:55| 49%|-60|\"HomeNet\"| 66:77:88:99:aa:bb|7| 54 Mbps",
                text(start(), R.id.textViewLocalIP, R.id.textViewMac, R.id.textViewSignal, R.id.textViewRSSI,
                        R.id.textViewConnectedto, R.id.textViewBSSID, R.id.textViewNetworkID, R.id.textView21));
    }

    @Test
    public void showsPublicIpDetails() throws Exception {
        MainActivity activity = start();
        assertEquals("127.0.0.1|Nowhere|Hometown|Loopland|Loop ISP|"
                        + InetAddress.getByName("127.0.0.1").getCanonicalHostName() + "|No",
                text(activity, R.id.textViewIP, R.id.textViewCountry, R.id.textViewFrom, R.id.textViewRegion,
                        R.id.textViewIsp, R.id.textViewHostname, R.id.textViewProxy));
        Bitmap flag = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.flag)).getDrawable()).getBitmap();
        assertEquals("80x60", flag.getWidth() + "x" + flag.getHeight());
        // Decoding bad image data now fails instead of giving a placeholder bitmap; the next row
        // names table.tsv, a text file, as the flag, and has empty region, city and ISP, so the
        // country must still show without a valid flag.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(table, Arrays.asList("127.0.0.1\tNowhere\t\t\t\ttable.tsv"));
        assertEquals("Nowhere", text(start(), R.id.textViewCountry));
    }

    @Test
    public void showsIpv6OnlyWhenConnectedOverIpv6() {
        // Over the IPv4 proxy the IPv6 view stays empty.
        assertEquals("", text(start(), R.id.textViewIpv6));
        System.setProperty("http.proxyHost", "::1");
        // Over ::1 the server adds the IPv6 input, and getHostAddress gives the uncompressed form.
        assertEquals("0:0:0:0:0:0:0:1", text(start(), R.id.textViewIpv6));
    }

    @Test
    public void copyPutsTheShownIpOnTheClipboard() {
        MainActivity activity = start();
        activity.findViewById(R.id.button1).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsADialogAndTheNewDetails() throws IOException {
        MainActivity activity = start();
        // Changed after start, so only the refresh fetch can show Elsewhere.
        writeTable("Elsewhere");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please wait, while we fetch your IP Details", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // The dialog is asserted as still showing until the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Elsewhere", text(activity, R.id.textViewCountry));
    }

    @Test
    public void shareSendsTheIpAndCountry() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Share wraps the ACTION_SEND intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My IP Address", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("IP Address: 127.0.0.1\nCountry: Nowhere", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unreachableSitesLeaveTheFieldsEmpty() throws IOException {
        // The port freePort returns has nothing listening on it, so connections through the proxy
        // are refused.
        System.setProperty("http.proxyPort", "" + freePort());
        MainActivity activity = start();
        assertEquals("||", text(activity, R.id.textViewIP, R.id.textViewCountry, R.id.textViewIpv6));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must be dismissed even when the fetch fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
