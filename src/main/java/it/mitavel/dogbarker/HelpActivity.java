/*
 * Shows the help layout and hides textHelp06 only when the launching intent carries
 * AVAILABLE_AUDIO set to false; a missing extra defaults to true, so the text stays visible.
 */
package it.mitavel.dogbarker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TextView textHelp06 = findViewById(R.id.textHelp06);
        if (!getIntent().getBooleanExtra("AVAILABLE_AUDIO", true))
            textHelp06.setVisibility(View.GONE);
    }
}
