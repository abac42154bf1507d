/*
 * Shows the privacy policy in a WebView that is built in code and set as the whole content view,
 * under the shared custom action bar with its back button. Links open inside the same view, and
 * the hardware back key steps back through the page history before it leaves the activity.
 */
package com.valtavo.circle;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.statusbar.tint.StatusBarTint;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content is set, which is why it comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // set status bar color
        StatusBarTint.setColor(this,this.getResources().getColor(R.color.colorGrayD4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        // custom action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View customActionBar = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_actionbar,null);
        actionBar.setCustomView(customActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        TextView title = customActionBar.findViewById(R.id.actionbar_title);
        title.setText("Privacy Policy");

        Button back_button = customActionBar.findViewById(R.id.actionbar_left_icon);
        back_button.setBackground(this.getResources().getDrawable(R.drawable.ic_actionbar_back));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the About screen that started this activity.
                finish();
            }
        });


        // Create WebView instance
        webView = new WebView(this);
        // Set URl to be loaded
        webView.loadUrl("http://api.appmaker.example/privacy_policy.html");
        // Ensure we get a hold of links
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the URL here and returning true keeps each tapped link in this view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // Activate embedded web browser
        setContentView(webView);
    }

    //Handle the "Back" Button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back is consumed only while the page has history; otherwise the default handling
            // runs and ends the activity.
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
