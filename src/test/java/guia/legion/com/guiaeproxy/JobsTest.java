/*
 * Drives MainActivity under Robolectric against a local HTTP server that serves a fixed RSS feed,
 * then checks each visible job: cards, error alert, custom tabs, drawer, share, back, hourly alarm
 * and notifications, banner ad, thumbnails and the load block. Before each test, startBlog binds a
 * fresh server, points MainActivity.ApiFeed at it and records every requested path. Tests make the
 * feed fail through feedUp or hang through feedHeld. The feed is fetched off the main thread, so
 * the helpers pump the main looper until the load's progress dialog is gone before anything is
 * asserted.
 */
package guia.legion.com.guiaeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import sg.internetgratisvpn.com.R;

/**
 * One test for each job of shared/JOBS.md, with MainActivity started as the launcher starts it and
 * the blog played by a local HTTP server; then the rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Format string whose every %1$s becomes the server base, so image URLs hit the local server.
     * Item one has a media:thumbnail and one img, item two two imgs and no thumbnail, item three
     * no image; the thumbnail test depends on exactly this mix.
     */
    static final String FEED = """
            <rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/"><channel>
            <item><title>Uno</title><link>https://blog.example/uno</link>
            <pubDate>Tue, 15 Dec 2026 18:05:00 +0000</pubDate>
            <description>&lt;img src="%1$s/img/d1.png"&gt;</description>
            <media:thumbnail url="%1$s/img/t1.png" width="72"/></item>
            <item><title>Dos</title><link>https://blog.example/dos</link>
            <pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate>
            <description>&lt;p&gt;x&lt;/p&gt;&lt;img src="%1$s/img/d2.png"&gt;&lt;img src="%1$s/img/d3.png"&gt;</description></item>
            <item><title>Tres</title><link>https://blog.example/tres</link>
            <pubDate>Sun, 13 Dec 2026 21:00:00 +0000</pubDate>
            <description>Sin imagen</description></item>
            </channel></rss>""";

    private HttpServer server;
    /**
     * Copy-on-write because the handler adds from server threads while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * When false, the feed path answers 404 like any other path; volatile because the server
     * thread reads it.
     */
    private volatile boolean feedUp = true;
    /**
     * Count zero by default, so await returns at once; a test swaps in a latch of one to hold
     * every request, images included, until countDown.
     */
    private volatile CountDownLatch feedHeld = new CountDownLatch(0);

    @Before
    public void startBlog() throws Exception {
        // Pins the default zone so a +0000 pubDate such as 18:05 always renders as "6:5PM" on any
        // host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Port 0 lets the system pick a free port, so parallel runs don't collide; the real port
        // is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the wait, so a held request is already visible in requests.
            requests.add(path);
            try {
                feedHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // getPath drops the query, so the "?alt=rss" in ApiFeed still matches; images and any
            // other path get 404 with -1, meaning no body.
            if (feedUp && path.equals("/feeds/posts/default")) {
                byte[] body = String.format(FEED, base).getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent, so the client reads a fixed-length response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing is needed on both branches to end the exchange.
            exchange.close();
        });
        server.start();
        // Static and read when the activity loads, so it must be set before any activity is built.
        MainActivity.ApiFeed = base + "/feeds/posts/default?alt=rss";
    }

    @After
    public void stopBlog() {
        server.stop(0);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        // Ten seconds of wall time, not looper time.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each round advances the paused main looper by 20 ms of fake time and then sleeps 20
            // ms of real time, so background threads and the server can progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the finishing work posted, so callers see the UI settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the feed load's progress dialog is gone. */
    static void waitForLoad() {
        // Also true when no dialog was ever shown, since null is not an instance of
        // ProgressDialog; after setup the load has already shown its dialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible before the wait; StartApp
        // reuses this through package access.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForLoad();
        return controller;
    }

    private static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    private static LinearLayout cards(MainActivity activity) {
        return activity.findViewById(R.id.contenedor);
    }

    private static String text(LinearLayout cards, int index, int id) {
        return ((TextView) cards.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void assertCustomTab(MainActivity activity, String url) {
        // getNextStartedActivity consumes the intent, so each call checks the next started
        // activity in order.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        // Default 0 for a missing extra makes the check fail unless chromBar happens to be 0.
        assertEquals(activity.getResources().getColor(R.color.chromBar),
                tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_CLOSE_BUTTON_ICON));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, 0));
        assertTrue(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, false));
    }

    private static ShadowAlarmManager alarms() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static SharedPreferences posts() {
        // The "POSTS" file's "ufecha" key holds the pubDate of the newest post seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("POSTS", Context.MODE_PRIVATE);
    }

    @Test
    public void startListsThePostsAsCardsAndSetsTheHourlyAlarm() {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        LinearLayout cards = cards(controller.get());
        // Hours are 12-hour and minutes unpadded: 18:05 gives "6:5PM", 21:00 gives "9:0PM".
        String[][] expected = {{"Uno", "15/12/2026 6:5PM"}, {"Dos", "14/12/2026 9:30AM"}, {"Tres", "13/12/2026 9:0PM"}};
        assertEquals(expected.length, cards.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(cards, i, R.id.etiqueta));
            assertEquals(expected[i][1], text(cards, i, R.id.fecha));
        }
        // Stored as the raw pubDate string of the first item, not the formatted text.
        assertEquals("Tue, 15 Dec 2026 18:05:00 +0000", posts().getString("ufecha", null));

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // One hour is 3600000 ms; a delta of 60 s allows for the time the load took.
        assertEquals(System.currentTimeMillis() + 3600000, alarm.triggerAtTime, 60000);
        // The alarm's PendingIntent must target chequer, which does the hourly check.
        assertEquals(chequer.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Pausing and resuming starts another load; the count must still be three afterwards, so
        // the reload leaves the same three cards.
        controller.pause().resume();
        waitForLoad();
        assertEquals(expected.length, cards.getChildCount());
        // Job 7: the options menu comes from R.menu.main.
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // The options menu is built into the toolbar's menu and must report true to be shown.
        assertTrue(controller.get().onCreateOptionsMenu(toolbar.getMenu()));
    }

    @Test
    public void feedThatCannotBeHadShowsTheErrorAlert() {
        feedUp = false;
        launch();
        // The first shown dialog is the progress dialog, which must be dismissed before the alert
        // shows.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ERROR", shadowOf(alert).getTitle().toString());
        assertEquals("Is not posible to get posts", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void tappingACardOpensItsPostInACustomTab() {
        MainActivity activity = launch();
        // Child 1 is "Dos"; the click goes to the card's targeta view, not the card root.
        cards(activity).getChildAt(1).findViewById(R.id.targeta).performClick();
        assertCustomTab(activity, "https://blog.example/dos");
    }

    @Test
    public void drawerListsTheCountriesAndOpensEachOnesPage() {
        MainActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Ten country items, then the share item last.
        String[] labels = {"MX", "ARG", "CO", "GT", "BR", "CH", "SV", "HN", "PA", "NI", "Compartir La Aplicacion"};
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], menu.getItem(i).getTitle().toString());
        }
        // The first item and the tenth each open a label search, with the space encoded as %20.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertCustomTab(activity, "https://blog.example/search/label/internet%20gratis%20mexico");
        menu.performIdentifierAction(menu.getItem(9).getItemId(), 0);
        assertCustomTab(activity, "https://blog.example/search/label/internet%20gratis%20nicaragua");
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity activity = launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(1997, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Compartir", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the text is fixed: a space, then the store link for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    @Test
    public void backClosesTheDrawerThenLeaves() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The close slides; computeScroll does what the next frame's draw would do once it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer and leaves the activity running.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer closed, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** Fires the scheduled alarm and waits until chequer's thread lets its wake lock go. */
    private static void fireAlarm() {
        // Cleared so that getLatestWakeLock below can only be the one taken for this alarm.
        ShadowPowerManager.clearWakeLocks();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Firing removes the alarm; the check after the wait then proves chequer scheduled a new
        // one.
        assertNull(alarms().peekNextScheduledAlarm());
        // A released wake lock is the sign that chequer's work is done.
        waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(alarms().peekNextScheduledAlarm() != null);
    }

    @Test
    public void hourlyCheckNotifiesNewPostsAndSetsTheNextAlarm() {
        // Schedules the alarm without any activity, as after a reboot or a first run.
        Get_posts.ConfAlarm(RuntimeEnvironment.getApplication());
        // With this date, Uno (15 Dec) and Dos (14 Dec 09:30) are newer and Tres (13 Dec) is not,
        // so exactly two notifications are expected.
        posts().edit().putString("ufecha", "Mon, 14 Dec 2026 00:00:00 +0000").commit();
        fireAlarm();
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(2, posted.size());
        // Each new post keeps its own notification, and each tap its own link.
        Notification notification = posted.get(posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Uno") ? 0 : 1);
        // XOR with 1 maps index 0 to 1 and 1 to 0, giving the other of the two.
        Notification other = posted.get(posted.indexOf(notification) ^ 1);
        assertEquals("Dos", other.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://blog.example/dos", shadowOf(other.contentIntent).getSavedIntent().getStringExtra("LINK"));
        assertEquals("Uno", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("15/12/2026 6:5PM", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.book, notification.getSmallIcon().getResId());
        Intent jump = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("JUMP_TO_WEB", jump.getAction());
        assertEquals("https://blog.example/uno", jump.getStringExtra("LINK"));
        // After the check, ufecha moves to the newest post's date.
        assertEquals("Tue, 15 Dec 2026 18:05:00 +0000", posts().getString("ufecha", null));

        // Without a stored date nothing is posted, and the alarm is still set again.
        NotificationManagerCompat.from(RuntimeEnvironment.getApplication()).cancelAll();
        posts().edit().remove("ufecha").commit();
        fireAlarm();
        // The alarm being set again is checked inside fireAlarm itself.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void notificationTapCancelsItAndOpensThePost() {
        // Posts a notification directly with formatted date, title and link, without any feed
        // check.
        chequer.ShowNotification(RuntimeEnvironment.getApplication(), "15/12/2026 6:5PM", "Uno", "https://blog.example/uno");
        Notification notification = notifications().getAllNotifications().get(0);
        // The notification's saved intent carries action JUMP_TO_WEB and the LINK extra, as the
        // hourly test showed.
        MainActivity activity = start(shadowOf(notification.contentIntent).getSavedIntent()).get();
        // Starting from the tap cancels the notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertCustomTab(activity, "https://blog.example/uno");
        // The feed still loads into cards behind the tab.
        assertEquals(3, cards(activity).getChildCount());
    }

    @Test
    public void bannerAdLoadsOnlyWhenEnabled() {
        MainActivity activity = launch();
        // The AdView stub logs under "AdView" on every loadAd, so an empty log means no ad was
        // requested.
        assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
        activity.EnabledAdmob(true);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void thumbnailIsMediaThumbnailElseFirstImgElseNone() {
        LinearLayout cards = cards(launch());
        // t1 is item one's media thumbnail, d2 item two's first img; the wait ends once both are
        // requested.
        waitFor(() -> requests.contains("/img/t1.png") && requests.contains("/img/d2.png"));
        // A media thumbnail wins over the description's img.
        assertFalse(requests.contains("/img/d1.png"));
        // Only the first img of a description is used.
        assertFalse(requests.contains("/img/d3.png"));
        assertTrue(((ImageView) cards.getChildAt(0).findViewById(R.id.imageView2)).getDrawable() != null);
        // The card of an item with neither has no drawable set.
        assertNull(((ImageView) cards.getChildAt(2).findViewById(R.id.imageView2)).getDrawable());
        // All cards load through one Picasso, whose dispatcher thread is never stopped.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Picasso-Dispatcher")).count());
    }

    @Test
    public void noSecondLoadStartsWhileBlocked() {
        // Back from a tab or the ad while the first load still runs.
        feedHeld = new CountDownLatch(1);
        // No waitForLoad here: the held feed request keeps the first load running.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Pause and resume while the first load is still blocked on the server.
        controller.pause().resume();
        feedHeld.countDown();
        waitForLoad();
        MainActivity activity = controller.get();
        // Once released and waited for, one load's three cards are shown.
        assertEquals(3, cards(activity).getChildCount());

        // With block set, ejecutar must leave the task unstarted.
        MainActivity.block = true;
        Get_posts task = new Get_posts(activity);
        task.ejecutar(cards(activity), null);
        // PENDING means execute was never called on this task.
        assertEquals(AsyncTask.Status.PENDING, task.getStatus());
    }
}
