/*
 * Main screen with a navigation drawer of country links, a list of post cards filled by Get_posts,
 * and the entry point for post notifications. onCreate resets the shared block gate and opens the
 * link carried by a "JUMP_TO_WEB" intent from chequer's notifications in a custom tab. It then
 * rebuilds the drawer menu from enlaces. onResume starts a load into the contenedor layout
 * whenever it is empty. Drawer item ids index the links array, with 1997 reserved for sharing the
 * app.
 */
package guia.legion.com.guiaeproxy;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import sg.internetgratisvpn.com.R;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
/**
 * Shared gate for Get_posts.ejecutar, which sets it when a load starts. The load clears it when it
 * ends, and onCreate clears it for a new screen.
 */
public static boolean block=false;

    /**
     * Filled by MyCustomMenu; position n holds the URL for the drawer item whose id is n.
     */
    static String [] links;
    /**
     * Alternating label and URL entries separated by "|". MyCustomMenu tells them apart by the
     * "htt" prefix, so a label must not start with it.
     */
    static String enlaces="MX|https://blog.example/search/label/internet%20gratis%20mexico|ARG|https://blog.example/search/label/internet%20gratis%20argentina|CO|https://blog.example/search/label/internet%20gratis%20colombia|GT|https://blog.example/search/label/internet%20gratis%20guatemala|BR|https://blog.example/search/label/internet%20gratis%20brasil|CH|https://blog.example/search/label/internet%20gratis%20chile|SV|https://blog.example/search/label/internet%20gratis%20el%20salvador|HN|https://blog.example/search/label/internet%20gratis%20honduras|PA|https://blog.example/search/label/internet%20gratis%20panama|NI|https://blog.example/search/label/internet%20gratis%20nicaragua";
    /**
     * Read by Get_posts.ClienteHTTP both for the on-screen list and for chequer's background
     * check.
     */
    public static String ApiFeed="https://blog.example/feeds/posts/default?alt=rss";
public static  int indice=0;
    public static int contador_interstial=0;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static state outlives the activity, so the flag is cleared here to stop one left set by
        // an earlier screen from blocking loads on this one.
        block=false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Intent intento=getIntent();
        // chequer.ShowNotification launches with this action, an "ID" extra equal to the link's
        // hashCode, and a "LINK" extra. The ID cancels that notification before the link opens.
        if(intento.getAction().equals("JUMP_TO_WEB"))
        {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(intento.getIntExtra("ID",0));
            String url=intento.getStringExtra("LINK");
            ChromeTab(url);

        }
MyCustomMenu();

    }
    /**
     * Splits enlaces and pairs each label with the URL after it. A label's item id is the count of
     * URLs seen so far, which is the slot its URL fills next. With the 20 values here, links gets
     * 10 slots: "MX" gets id 0 and its URL goes to links[0], "ARG" gets id 1 and links[1]. Country
     * items use group 1; the share item uses group 2 with id 1997, outside 0 to 9.
     */
    public void MyCustomMenu()
    {
        String [] valores=enlaces.split("\\|");
        links=new String[valores.length/2];
        int indice_links=0;
        NavigationView nv=(NavigationView)findViewById(R.id.nav_view);
        // Removes any items already in the menu so each call builds the list once.
        nv.getMenu().clear();

        for(int i=0;i<valores.length;i++)
        {
            if(valores[i].startsWith("htt"))
            {
                links[indice_links]=valores[i];
                indice_links++;
            }
            else
            {
                nv.getMenu().add(1,indice_links,0,valores[i]).setIcon(android.R.drawable.ic_menu_send);
            }
        }


        nv.getMenu().add(2,1997,0,"Compartir La Aplicacion").setIcon(android.R.drawable.ic_menu_share);

    }

    /**
     * Opens target in a Custom Tab with slide animations, the back drawable as close button, the
     * chromBar toolbar colour and a URL bar that hides on scroll. mtargeta builds the same tab for
     * card clicks.
     */
    public void ChromeTab(String target)
    {
        CustomTabsIntent.Builder builder= new CustomTabsIntent.Builder();
        builder.setStartAnimations(this,R.anim.slide_in,R.anim.slide_out);
        builder.setExitAnimations(this,android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        builder.setShowTitle(true);
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(),R.drawable.back));
        builder.setToolbarColor(getResources().getColor(R.color.chromBar));
        builder.enableUrlBarHiding();
        CustomTabsIntent customTabsIntent=builder.build();
        customTabsIntent.launchUrl(this,Uri.parse(target));
    }
    /**
     * Requests an ad into adView only when enabled is true; Cargar_Posts, its caller here, passes
     * false, so no ad loads.
     */
    public void EnabledAdmob(boolean enabled)
    {   if(enabled){
        mAdView=(AdView)findViewById(R.id.adView);
        AdRequest adRequest= new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        }
    }
    /**
     * Uses a fresh Get_posts on each call because an AsyncTask instance can execute only once;
     * ejecutar decides whether it actually starts.
     */
    public void Cargar_Posts(LinearLayout lay,mtargeta taraget)
    {
        EnabledAdmob(false);
        Get_posts gt = new Get_posts(this);
      gt.ejecutar(lay,taraget);
    }
    @Override
    protected void onResume() {
        // Posts load only into an empty container and while no load runs, so coming back to a
        // filled or loading list does not add duplicate cards.
        LinearLayout linea =(LinearLayout)findViewById(R.id.contenedor);
        if(linea.getChildCount()==0)
        {

            Cargar_Posts(linea,null);
        Log.e("ACTIVIDAD","ME LLAMASTE "+String.valueOf(linea.getChildCount()));

        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; back leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No option item is handled here; every selection goes to the superclass.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 1997 is the share item; any other id is an index into links as set by MyCustomMenu.
        if (id==1997){
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Compartir");
            // The message ends with the app's store page, built from getPackageName().
            String sharingBody="Hola quiero compartirte esta aplicacion descargala, es sumamente funcional. https://play.google.com/store/apps/details?id="+getPackageName();
            sharingIntent.putExtra(Intent.EXTRA_TEXT,sharingBody);
            startActivity(sharingIntent);
        }else
        {
            ChromeTab(links[id]);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Reports whether a service of the given class is among those ActivityManager lists as
     * running, comparing fully qualified class names.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
