/*
 * Builds the launcher's layout in code: a vertical list of buttons, one for each screen class in
 * SCREENS. Each button is labelled with the string at the same index in TITLES and starts its
 * screen when clicked.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The launcher: one button for each audio screen, titled as that screen.
 */
public class MainActivity extends Activity {

    /**
     * SCREENS and TITLES are parallel arrays. The loop reads TITLES[i] for each SCREENS index, so
     * if TITLES is shorter it throws ArrayIndexOutOfBoundsException, and if the order differs a
     * button gets another screen's title.
     */
    private static final Class<?>[] SCREENS = {Audio203390.class, Audio203395.class, Audio203397.class};
    private static final int[] TITLES = {R.string.Audio203390_activity_title, R.string.Audio203395_activity_title,
            R.string.Audio203397_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCREENS.length; i++) {
            // Copied into a final local so the anonymous listener captures this pass's screen
            // class.
            final Class<?> screen = SCREENS[i];
            Button button = new Button(this);
            button.setText(TITLES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }
}
