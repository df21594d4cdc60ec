/*
 * Shows a splash layout that closes itself after 3000 ms or on a tap on its root layout, whichever
 * comes first; MainActivity starts it on top of itself at launch.
 */
package code43w.etlarroz;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

public class SplashActivity extends AppCompatActivity {
    private LinearLayout mainlayout=null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mainlayout=(LinearLayout)findViewById(R.id.mainlayout);

        final SplashActivity me=this;
        mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { me.finish(); }
        });

        Handler handler=new Handler();
        handler.postDelayed(new Runnable() { @Override public void run() { me.finish(); } }, 3000);
    }
}
