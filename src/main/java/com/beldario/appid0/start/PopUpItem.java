package com.beldario.appid0.start;

/**
 * One promo or premium pop-up entry. Lists of these are stored as Gson JSON (JsonStorage).
 * The subtitle is also read as text, and the type as actionType: both pairs hold the same value.
 */
public class PopUpItem {

    public String title;

    public String subtitle;

    public String text;

    // Package name, uri or "premium".
    public String target;

    // 0 market, 1 intent chooser, 2 link, 3 "show" label, 4 premium.
    public int type;

    public int actionType;

    // Drawable id, 0 = none.
    public int icon;

    public int bigIconResId;

    public int backgroundColor;

    public PopUpItem(String title, String subtitle, String target, int type, int iconResId,
                     int bigIconResId, int backgroundColor) {
        this.title = title;
        this.subtitle = subtitle;
        this.text = subtitle;
        this.target = target;
        this.type = type;
        this.actionType = type;
        this.icon = iconResId;
        this.bigIconResId = bigIconResId;
        this.backgroundColor = backgroundColor;
    }

}
