/*
 * Shows the about screen with a gray status bar, a custom action bar titled About whose back
 * button finishes the activity, the app version and a privacy link. Tapping the link logs an
 * Amplitude event and then opens WebViewActivity.
 */
package com.valtavo.circle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.statusbar.tint.StatusBarTint;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_about);



        // set status bar color
        StatusBarTint.setColor(this,this.getResources().getColor(R.color.colorGrayD4));
        // Action bar elevation exists from API 21 on; setting it to 0 removes the shadow under the
        // bar on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        // custom action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The bar is inflated with no root, so the MATCH_PARENT params passed to setCustomView
        // decide its size.
        View customActionBar = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_actionbar,null);
        actionBar.setCustomView(customActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        TextView title = customActionBar.findViewById(R.id.actionbar_title);
        title.setText("About");

        Button back_button = customActionBar.findViewById(R.id.actionbar_left_icon);
        back_button.setBackground(this.getResources().getDrawable(R.drawable.ic_actionbar_back));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever activity opened this screen.
                finish();
            }
        });

        TextView versionText = this.findViewById(R.id.about_txt_version);
        versionText.setText(VersionInfo.getVersion());

        // open privacy policy page
        TextView privacy = this.findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the web view activity starts.
                Amplitude.getInstance().logEvent("EVENT_CLICK_BTN_PRIVACY");

                Intent i = new Intent(AboutActivity.this,WebViewActivity.class);
                AboutActivity.this.startActivity(i);
            }
        });
    }
}
