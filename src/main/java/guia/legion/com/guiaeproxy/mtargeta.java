/*
 * Card view for one feed post; Get_posts creates one per feed entry. The constructor inflates the
 * mtargeta layout into this LinearLayout and starts an image load if a URL is given. SettingClick
 * must then be called to fill in the title and date and to make a tap open the post link in a
 * custom tab.
 */
package guia.legion.com.guiaeproxy;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import sg.internetgratisvpn.com.R;

public class mtargeta extends LinearLayout {

    private TextView etiqueta;
    private TextView fecha;
    private ImageView imagen;
    public  String ID;
    private Context ctx;
    private CardView targeta;
    public mtargeta(Context context,String Url_img) {
        super(context);
        ctx=context;
        initview(Url_img);


    }
    private void initview(String Url_img){
        LayoutInflater inflator=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this object and the
        // findViewById calls below find them.
        inflator.inflate(R.layout.mtargeta,this,true);
        targeta=(CardView)findViewById(R.id.targeta);
        etiqueta=(TextView)findViewById(R.id.etiqueta);
        fecha=(TextView)findViewById(R.id.fecha);
        imagen=(ImageView)findViewById(R.id.imageView2);

        // With a null URL no load starts and the ImageView keeps what the layout gives it.
        // Otherwise Picasso shows the book drawable until the download finishes.
        if(Url_img!=null){
            Picasso.with(ctx).load(Url_img).placeholder(R.drawable.book).into(imagen);

        }
      
    }
    /**
     * Must follow the constructor, which binds etiqueta, fecha and targeta. url is final so the
     * click listener can use it.
     */
    public void SettingClick(String titulo, final String url, String fecha){
        etiqueta.setText(titulo);
        this.fecha.setText(fecha);
        targeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same tab setup as MainActivity.ChromeTab, but launched from this view's context.
                CustomTabsIntent.Builder builder= new CustomTabsIntent.Builder();
                builder.setStartAnimations(ctx,R.anim.slide_in,R.anim.slide_out);
                builder.setExitAnimations(ctx,android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                builder.setShowTitle(true);
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(),R.drawable.back));
                builder.setToolbarColor(getResources().getColor(R.color.chromBar));
                builder.enableUrlBarHiding();
                CustomTabsIntent customTabsIntent=builder.build();
                customTabsIntent.launchUrl(ctx,Uri.parse(url));
            }
        });


    }



}
