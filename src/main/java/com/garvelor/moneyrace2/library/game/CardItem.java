/*
 * Holds the text and display flags for one row of a card list; CardsListAdapter reads these public
 * fields to fill and colour each row. The shorter constructors chain into the six-argument one,
 * which defaults value2 and value3 to empty strings and both highlight flags to false.
 */
package com.garvelor.moneyrace2.library.game;

import com.garvelor.moneyrace2.library.R;

public class CardItem {
    public String name;
    public String value;
    public String value2;
    public String value3;
    public String subtitle = "";
    public Boolean highlighted;
    public Boolean highlightExtra;
    /**
     * Background used for highlighted rows; the red variant also switches the name colour in the
     * adapter.
     */
    public int backgroundRes = R.drawable.card_item_value_green_bg;
    /**
     * When true, the adapter colours value3 green whatever its text.
     */
    Boolean skipValueCheck = false;
    public long sortOrder = -1;
    public int position;
    public String tag;

    public CardItem(String name, String value) {
        this(name, value, false);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTag() {
        return tag;
    }

    public CardItem(String name, String value, Boolean highlighted) {
        this(name, value, "", "", highlighted);
    }

    public int getPosition() {
        return this.position;
    }

    public CardItem(String name, String value, String value2, String value3) {
        this(name, value, value2, value3, false);
    }

    public void setTag(String key) {
        this.tag = key;
    }

    public CardItem(String name, String value, String value2, String value3, Boolean highlighted) {
        this(name, value, value2, value3, highlighted, false);
    }

    public CardItem(String name, String value, String value2, String value3, Boolean highlighted, Boolean highlightExtra) {
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
        this.highlighted = highlighted;
        this.highlightExtra = highlightExtra;
    }
}
