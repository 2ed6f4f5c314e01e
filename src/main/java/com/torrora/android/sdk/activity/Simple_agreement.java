/*
 * Shows agreement text passed in the launching intent's "agree" extra, with a back control that
 * closes the screen.
 */
package com.torrora.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.sdk.resource.ResourceIds;

public class Simple_agreement extends Activity {
    ImageView backButton;
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.simple_agreement);

        backButton = findViewById(ResourceIds.id.back_button);
        messageView = findViewById(ResourceIds.id.agreement_text);

        Intent intent = getIntent();
        // If the extra is absent this is null, and the text view is left empty.
        String agreementText = intent.getStringExtra("agree");
        messageView.setText(agreementText);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
