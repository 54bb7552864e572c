/*
 * Fills the screen with a WebView that has JavaScript enabled and loads the URL taken from that
 * string extra; no alarm feature is used.
 */
package com.lanbevo.citypizza.CityPizza.UrlExt;

import android.os.Bundle;
import android.provider.AlarmClock;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page whose URL comes in AlarmClock.EXTRA_MESSAGE. */
public class UrlExternalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }
}
