/*
 * Builds single rows with CardsListAdapter in its extended layout and checks which drawable backs
 * the third value and which colour the name gets. value3Bg() reads, through the Robolectric
 * shadow, the resource id the background drawable was created from. A sign or Yes/No picks green
 * or red and a plain number the neutral background, skipValueCheck forces green, and a null third
 * value hides the view. A highlighted name takes cancel_darker on a red background and special
 * otherwise, and a plain name background_darkblue.
 */
package com.garvelor.moneyrace2.library.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Card rows: the third value's colour follows its sign or yes/no; a highlight colours the name. */
@RunWith(RobolectricTestRunner.class)
public class CardsListAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A one-item list and no parent or recycled view: each call inflates a fresh row, so no check
     * sees a state left by another.
     */
    private View row(CardItem item) {
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(item);
        CardsListAdapter adapter = new CardsListAdapter(activity, 0, items);
        adapter.setExtendedLayout(true);
        return adapter.getView(0, null, null);
    }

    private int value3Bg(String value3) {
        View v = row(new CardItem("n", "1", "", value3));
        // getCreatedFromResId gives the drawable's resource id, comparable with R.drawable ids.
        return shadowOf(v.findViewById(R.id.tv_value_3).getBackground()).getCreatedFromResId();
    }

    @Test
    public void coloursThirdValueBySignOrYesNo() {
        assertEquals(R.drawable.card_item_value_green_bg, value3Bg("+5"));
        assertEquals(R.drawable.card_item_value_green_bg, value3Bg("Yes"));
        assertEquals(R.drawable.card_item_value_red_bg, value3Bg("-5"));
        assertEquals(R.drawable.card_item_value_red_bg, value3Bg("No"));
        assertEquals(R.drawable.card_item_value_bg, value3Bg("5"));

        CardItem forced = new CardItem("n", "1", "", "-5");
        // skipValueCheck bypasses the sign test: -5, red in the plain case above, comes out green.
        forced.skipValueCheck = true;
        assertEquals(R.drawable.card_item_value_green_bg,
                shadowOf(row(forced).findViewById(R.id.tv_value_3).getBackground()).getCreatedFromResId());
        // A null third value hides its view as GONE rather than showing an empty field.
        assertEquals(View.GONE, row(new CardItem("n", "1", "", null)).findViewById(R.id.tv_value_3).getVisibility());
    }

    @Test
    public void highlightColoursNameByBackground() {
        CardItem red = new CardItem("n", "1", true);
        red.backgroundRes = R.drawable.card_item_value_red_bg;
        assertEquals(activity.getResources().getColor(R.color.cancel_darker),
                ((TextView) row(red).findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.special),
                ((TextView) row(new CardItem("n", "1", true)).findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.background_darkblue),
                ((TextView) row(new CardItem("n", "1")).findViewById(R.id.tv_name)).getCurrentTextColor());
    }
}
