/*
 * A WebViewActivity that shows the layout's close button, which the other game screens leave
 * hidden, and finishes when it is tapped.
 */
package com.velrotro.gpms365.games;

import android.os.Bundle;
import android.view.View;

import com.velrotro.gpms365.R;
import com.velrotro.gpms365.WebViewActivity;

public class SlotGameWithCloseBtActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Found only after super.onCreate has set the content view; the activity_web_view layout
        // must contain btn_close, or the next line throws on null.
        View closeButton = findViewById(R.id.btn_close);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
