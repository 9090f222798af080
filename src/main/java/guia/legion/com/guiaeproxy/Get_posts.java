/*
 * Loads the RSS feed at MainActivity.ApiFeed off the main thread and turns each entry into a card
 * in a given layout. ejecutar gates the start through MainActivity.block. doInBackground fetches
 * with ClienteHTTP and converts the XML to JSON in fields, and onPostExecute reads those fields on
 * the UI thread to build mtargeta cards, clear the gate and dismiss the dialog shown in
 * onPreExecute. The first entry's raw pubDate is saved as "ufecha" in the "POSTS" preferences for
 * chequer to compare against, and ConfAlarm schedules chequer to run an hour later.
 */
package guia.legion.com.guiaeproxy;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;

public class Get_posts extends AsyncTask<String, Integer, String> {

    private int indice_img=0;
    private Context ctx;
    /**
     * Feed converted to JSON by doInBackground; onPostExecute reads it only when error is false.
     */
    private JSONObject jo;
    private String data="";
    /**
     * Set by doInBackground when fetching or converting throws; onPostExecute then shows an alert
     * instead of building cards.
     */
    private boolean error=false;
    /**
     * Created in onPreExecute and dismissed in each branch of onPostExecute.
     */
    ProgressDialog pr;
    /**
     * Container that receives the cards; ejecutar sets it before execute().
     */
    LinearLayout ll;
    /**
     * Overwritten with each new card in onPostExecute.
     */
    mtargeta  targeta;
    public Get_posts(Context ctx) {
        this.ctx=ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pr=new ProgressDialog(ctx);
        pr.setTitle("Espera");
        pr.setMessage("Cargando Posts");
        pr.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it; only onPostExecute does.
        pr.setCancelable(false);
        pr.show();
    }

    /**
     * A call while MainActivity.block is true does nothing. The flag is set before execute(), so
     * repeated calls start at most one task until something clears the flag; onPostExecute and
     * MainActivity.onCreate do that.
     */
    public void ejecutar(LinearLayout lay,mtargeta taraget){
        if (!MainActivity.block){
            MainActivity.block=true;
            ll=lay;
            targeta=taraget;
            execute();

        }
           }

    @Override
    protected String doInBackground(String ...strings) {
        try{
            // ClienteHTTP gives null on a failed request and an empty string on a non-200 status.
            // An empty body converts to an empty JSONObject, so it shows up later as a
            // JSONException in onPostExecute rather than through error.
            data=ClienteHTTP();
            jo=XML.toJSONObject(data);
            Log.e("STATUS","POSTS OBTENIDOS");
        }catch(Exception e){
            Log.e("CONERR",e.getMessage());
            error=true;
        }

        // The result travels through jo and error, not the return value, so onPostExecute ignores
        // its parameter.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Converts an RFC 822 style pubDate to "dd/MM/yyyy h:ma" for display. With is_first it stores
     * the raw string as "ufecha" first, so the value is saved even if parsing then throws. Minutes
     * and hours are unpadded, so 14:05 in the default time zone comes out as "2:5PM".
     */
    public static String pasarfecha(String fecha,boolean is_first,Context ctx) throws ParseException {
        if(is_first)
        {
            SharedPreferences prefs=ctx.getSharedPreferences("POSTS",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=prefs.edit();
            editor.putString("ufecha",fecha);
            editor.apply();
        }

        String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
        // English locale is needed because the feed's day and month names are English.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date date = sdf.parse(fecha);
               sdf.applyLocalizedPattern("dd/MM/yyyy h:ma");
        return sdf.format(date);
    }

    /**
     * Reads the whole response into memory in 2048-byte chunks. It returns null if any exception
     * occurs and an empty string when the status is not 200, because the buffer stays empty. It is
     * static so chequer can call it without a task.
     */
    public static String ClienteHTTP() {
        int byteRead;
        URL uri = null;
        HttpURLConnection conexion = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            uri = new URL(MainActivity.ApiFeed);
            conexion = (HttpURLConnection) uri.openConnection();
            InputStream is = conexion.getInputStream();
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[2048];
                while ((byteRead = is.read(buffer, 0, 2048)) != -1) {
                    bos.write(buffer, 0, byteRead);
                    bos.flush();
                }
                Log.e("STATUS","POSTS OBTENIDOS");
            }
        } catch (Exception e) {
            Log.e("CONERR",e.getMessage());
            return null;
        } finally {
            if (conexion != null) conexion.disconnect();
        }
        // Decodes the bytes with the platform default charset.
        return bos.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Cleared first so a later ejecutar can start even if building cards fails below.
        MainActivity.block=false;
        if(error) {
            pr.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
            alertDialogBuilder.setTitle("ERROR");
            alertDialogBuilder.setMessage("Is not posible to get posts");
            alertDialogBuilder.create().show();
        }
        else {
            try {
                // The converted feed must have rss, then channel, then an item array. A missing
                // level throws JSONException, which ends the loop while keeping the cards already
                // added.
                JSONArray ja = jo.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
                for(int i=0;i<ja.length();i++)
                {
                    JSONObject objeto=ja.getJSONObject(i);
                    String url=objeto.getString("link");
                    String titulo=objeto.getString("title");
                    String fecha= objeto.getString("pubDate");
                    // Only index 0 stores its date, so "ufecha" holds the first entry's pubDate.
                    if(i==0){
                     fecha=pasarfecha(fecha,true,ctx);
                    }else {
                        fecha=pasarfecha(fecha,false,ctx);
                    }
                    // The image is the media:thumbnail url if present, otherwise the src of the
                    // first img tag in the description HTML. If both fail it stays null and the
                    // card loads no picture.
                    String URL_IMAGEN=null;
                    try{
                        URL_IMAGEN=objeto.getJSONObject("media:thumbnail").getString("url");
                    }catch(Exception e){
                        Log.e("JSONARRAYEXC",e.getMessage());
                    }
                    if(URL_IMAGEN==null){

                        try {
                            URL_IMAGEN =Jsoup.parse(objeto.getString("description")).getElementsByTag("img").first().attr("src");
                        }catch (Exception e){
                           Log.e("HTML PARSE",e.getMessage());
                        }
                    }
               targeta= new mtargeta(ctx,URL_IMAGEN) ;
                   targeta.SettingClick(titulo,url,fecha);
                   ll.addView(targeta);
                    // Each call re-arms the same alarm, so the loop leaves one alarm, an hour
                    // after the last card.
                    ConfAlarm(ctx);

                }
                pr.dismiss();
                Log.e("MAX",String.valueOf(MainActivity.indice));
            } catch (JSONException e) {
                pr.dismiss();
                Log.e("EXJSON",e.getMessage());
            } catch (ParseException e) {
                pr.dismiss();
                Log.e("DATEEXT",e.getMessage());
                e.printStackTrace();
            }


        }
    }
    /**
     * Sets a one-shot alarm 1000*60*60 = 3,600,000 ms from now that broadcasts to chequer, waking
     * the device (RTC_WAKEUP). Request code 0 and the same intent match any earlier PendingIntent,
     * so set replaces a pending alarm instead of adding one.
     */
    public static void ConfAlarm(Context ctx)
    {
        AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i= new Intent(ctx,chequer.class);
        PendingIntent pi=PendingIntent.getBroadcast(ctx,0,i,0);
        am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(1000*60*60),pi);
    }
}
