package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame: the launcher, each screen's title, controls and track list, Up, and the two custom views.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void launcherOpensEachScreenAndUpReturnsToIt() throws ClassNotFoundException {
        Host host = new Host();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int[] titles = {R.string.Audio203390_activity_title, R.string.Audio203395_activity_title,
                R.string.Audio203397_activity_title};
        // Audio203395's M3U file expands into its two tracks.
        int[] tracks = {3, 4, 3};
        assertEquals(3, buttons.getChildCount());
        for (int i = 0; i < 3; i++) {
            String title = launcher.getString(titles[i]);
            Button button = (Button) buttons.getChildAt(i);
            assertEquals(title, button.getText().toString());
            button.performClick();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            host.settle();

            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            assertEquals(title, toolbar.getTitle().toString());
            assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
            assertTrue(screen.findViewById(R.id.play).isShown());
            assertEquals(tracks[i], ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

            // Up: the toolbar's navigation button, as the user taps it.
            for (int c = 0; c < toolbar.getChildCount(); c++) {
                if (toolbar.getChildAt(c) instanceof ImageButton) {
                    toolbar.getChildAt(c).performClick();
                }
            }
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void customViewsReadTheirXmlAttribute() {
        Context context = RuntimeEnvironment.getApplication();
        // SlidingPanel reads its duration but nothing uses it afterwards: it must inflate with it.
        new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());

        // A plain colour is read directly and applied as an SRC_IN filter.
        TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF00FF00").build());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        // A stateful colour list, by reference, follows the view's state.
        TintableImageView stateful = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        ColorStateList list = context.getColorStateList(android.R.color.primary_text_light);
        int enabled = list.getColorForState(stateful.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        stateful.setEnabled(false);
        int disabled = list.getColorForState(stateful.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
    }
}
