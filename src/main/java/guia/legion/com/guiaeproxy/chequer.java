/*
 * Background check fired by the alarm that Get_posts.ConfAlarm sets. onReceive takes a partial
 * wake lock and fetches the feed on a new thread. It posts a notification for each entry whose
 * pubDate is later than the "ufecha" date saved in the "POSTS" preferences, storing that entry's
 * date as the new "ufecha". The thread then re-arms the alarm and releases the lock, so another
 * check follows about an hour after each run, even a failed one.
 */
package guia.legion.com.guiaeproxy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import sg.internetgratisvpn.com.R;

public class chequer extends BroadcastReceiver
{
    SharedPreferences prefs;
    String UFECHA;
    private  JSONObject jo;
    private String data;
    @Override
    public void onReceive(final Context context, Intent intent) {
        prefs=context.getSharedPreferences("POSTS",Context.MODE_PRIVATE);
        // Null until Get_posts has stored a date. Parsing null inside the loop then throws and the
        // catch logs it, so no notifications appear for a non-empty feed.
        UFECHA=prefs.getString("ufecha",null);
        PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Held so the device stays awake while the thread works, since onReceive returns right
        // after starting it; run releases it at the end.
        final PowerManager.WakeLock wl= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
Thread hilo= new Thread(new Runnable() {
    @Override
    public void run() {
        try{
            data=Get_posts.ClienteHTTP();
            jo=XML.toJSONObject(data);
            JSONArray ja = jo.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
            // Walks from the last index down to 0, and each newer entry stores its own date, so
            // "ufecha" ends with the date of the lowest-index newer entry. UFECHA is not re-read,
            // so every entry is compared with the date saved before this run.
            for(int i=ja.length()-1;i>=0;i--)
            {
                JSONObject objeto=ja.getJSONObject(i);
                String LastSaveDate = objeto.getString("pubDate");
                String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                Date DateFromBlog = sdf.parse(LastSaveDate);
                SimpleDateFormat sdf1 = new SimpleDateFormat(pattern, Locale.ENGLISH);
                Date SavedDate = sdf1.parse(UFECHA);
                if(DateFromBlog.after(SavedDate)) {

                    // With true, pasarfecha writes the raw pubDate to "ufecha" and returns the
                    // display form used as the notification text.
                    String fecha= Get_posts.pasarfecha(LastSaveDate,true,context);
                    ShowNotification(context,fecha,objeto.getString("title"),objeto.getString("link"));
                    Log.e("WARNING","NUEVOS POST");
                }
            }

        }catch(Exception e){
            Log.e("CONERR",e.getMessage());
        }
        // Placed after the try so a failed check still schedules the next one.
        Get_posts.ConfAlarm(context);
        wl.release();

    }
});
      hilo.start();

    }
    /**
     * Posts a high-priority notification that opens MainActivity with action "JUMP_TO_WEB".
     * onCreate uses "ID" to cancel this notification and opens "LINK" in a custom tab.
     */
    public static void ShowNotification(Context ctx,String content,String title,String link)
    {
            NotificationCompat.Builder mBuilder;
            Intent intent;
            PendingIntent pendingInten;
            // The id comes from the link, so each post keeps its own notification and pending intent.
            int id =link.hashCode();
            intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ID",id);
            intent.putExtra("LINK",link);
            intent.setAction("JUMP_TO_WEB");
            // Using id as request code keeps one pending intent per link, and FLAG_UPDATE_CURRENT
            // refreshes its extras if the same link is notified again.
            pendingInten = PendingIntent.getActivity(ctx,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder = new NotificationCompat.Builder(ctx, "Notificacion")
                    .setSmallIcon(R.drawable.book)
                    .setContentIntent(pendingInten)
                    .setContentTitle(title)
                    .setContentText(content).setVibrate(new long[]{100,100}).setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            notificationManager.notify(id,mBuilder.build());

    }
}
