/*
 * Starts MainActivity as the launcher does through JobsTest.start, which also waits for the feed
 * load, then prints what the screen shows: any alert still showing, then each card's title and
 * date, then each drawer item's title. The feed URL comes from the ApiFeed system property, or
 * else stays the value MainActivity.ApiFeed already holds. Nothing is asserted here beyond the
 * wait timing out.
 */
package guia.legion.com.guiaeproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.internetgratisvpn.com.R;

/**
 * Starts the app as the launcher does, with Robolectric as the host, against the feed that the
 * system property ApiFeed names, and prints what the screen then shows. Run by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Must run before the activity is built, since the load reads ApiFeed.
        MainActivity.ApiFeed = System.getProperty("ApiFeed", MainActivity.ApiFeed);
        MainActivity activity = JobsTest.start(new Intent(Intent.ACTION_MAIN)).get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert is skipped, so only an alert still on screen is printed.
        if (alert != null && alert.isShowing()) {
            System.out.println(shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
        LinearLayout cards = activity.findViewById(R.id.contenedor);
        for (int i = 0; i < cards.getChildCount(); i++) {
            System.out.println("[card] " + ((TextView) cards.getChildAt(i).findViewById(R.id.etiqueta)).getText()
                    + " | " + ((TextView) cards.getChildAt(i).findViewById(R.id.fecha)).getText());
        }
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("[drawer] " + drawer.getItem(i).getTitle());
        }
    }
}
