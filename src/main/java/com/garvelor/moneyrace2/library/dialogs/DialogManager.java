package com.garvelor.moneyrace2.library.dialogs;

import android.app.Activity;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.Achievement;
import com.garvelor.moneyrace2.library.AchievementListAdapter;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.SettingItem;
import com.garvelor.moneyrace2.library.SettingsAdapter;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.TutorialText;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;
import com.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Map;

/**
 * The sliding panel that shows one card at a time over the activity. Buttons end in the
 * DialogListener set before each showX (primary = extra, secondary = main, dismiss = close/decline);
 * closing the layer tells the sliding listener, which moves the caller's queue on.
 */
public class DialogManager {

    public interface DialogListener {
        void onPrimaryAction();

        void onSecondaryAction();

        void onDismiss();

        void onNeutralAction();
    }

    /** An inner box shown inside the card (the delete-account question); closed with the panel. */
    public class Pending {
        private View view;

        public boolean isActive() {
            return view != null;
        }

        public void clear() {
            if (view != null) {
                content.removeView(view);
                view = null;
            }
        }
    }

    public final Pending pending = new Pending();

    private Activity activity;
    // The game screen's listener; kept for the game's cards, which come with the game screen.
    private Object game;
    private ActivityDashboard.DashboardCallbacks dashboard;
    private SlidingLayer layer;
    private LinearLayout content;
    private DialogListener listener;
    private boolean dismissable = true;
    private EditText nameField, passwordField, emailField;
    private ImageView avatar;

    public DialogManager(Activity activity, Object game, ActivityDashboard.DashboardCallbacks dashboard) {
        this.activity = activity;
        this.game = game;
        this.dashboard = dashboard;
        layer = new SlidingLayer(activity, null);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        content.setBackgroundColor(0xF010263E);
        content.setClickable(true);
        layer.addView(content, new FrameLayout.LayoutParams(-1, -1));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layer, new ViewGroup.LayoutParams(-1, -1));
    }

    public boolean isShowing() {
        return layer.isOpened();
    }

    /** True while the panel is free for the next card. */
    public boolean isOpen() {
        return !layer.isOpened();
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public void hide() {
        content.removeAllViews();
        layer.closeLayer(true);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setSlidingListener(SlidingLayer.OnInteractListener slidingListener) {
        layer.setOnInteractListener(slidingListener);
    }

    public String getName() {
        return nameField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setAvatar(Uri uri) {
        avatar.setImageURI(uri);
    }

    public void showTutorial(String key) {
        TutorialText.loadTutorialMessages(key, activity);
        String text = TutorialText.getTutorialDescription(key, activity);
        while (TutorialText.hasPendingMessages()) {
            text += "\n\n" + TutorialText.nextPendingMessage();
        }
        begin(TutorialText.getTutorialTitle(key, activity), text, true);
        // The tutorial gets no DialogListener of its own, so its button closes the panel itself.
        button(content, StringIds.ok, 3);
        open();
    }

    public void showSyncFacebook(UserStore user, Boolean reloadSession) {
        begin(s(StringIds.register_account), s(StringIds.register_account_descrip), true);
        emailField = field(StringIds.account_email, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = field(StringIds.password, null, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nameField = field(StringIds.name_hint, user.name, 0);
        button(content, StringIds.register, 6);
        button(content, StringIds.login_with_facebook, 7);
        button(content, StringIds.close, 8);
        open();
    }

    public void showBonus(int bonusType) {
        boolean required = bonusType == 0;
        begin(s(required ? StringIds.update_version_required_title : StringIds.update_version_available_title),
                s(required ? StringIds.update_version_required_descrip : StringIds.update_version_available_descrip), !required);
        button(content, StringIds.update_version_confirm, 1);
        if (!required) {
            button(content, StringIds.later, 2);
        }
        open();
    }

    public void showLogout(Boolean isGuest) {
        begin(s(StringIds.logout), s(isGuest ? StringIds.logout_guest_descrip : StringIds.logout_guest_descrip_2), true);
        if (isGuest) {
            button(content, StringIds.register_account, 0);
        }
        button(content, StringIds.logout, 1);
        button(content, StringIds.cancel, 2);
        open();
    }

    public void showProfile(UserStore user) {
        begin(s(StringIds.edit_profile_title), s(StringIds.edit_profile_descrip), true);
        avatar = picture(user.getProfilePicUrl());
        button(content, StringIds.change_profile_picture, 0);
        nameField = field(StringIds.name_hint, user.name, 0);
        passwordField = field(StringIds.change_password_hint, null, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(content, StringIds.save_changes, 1);
        button(content, StringIds.close, 2);
        open();
    }

    public void showPromoConsent(Map<String, Object> checkboxes) {
        begin(s(StringIds.game_disclosure_title), s(StringIds.game_disclosure_text_content), false);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(StringIds.game_disclosure_checkbox_promotional_communications);
        content.addView(checkBox);
        checkboxes.put("cb_promotional_communications", checkBox);
        button(content, StringIds.accept, 1);
        open();
    }

    public void showDeclinedInvites() {
        message(s(StringIds.invitations_declined_title), s(StringIds.invitations_declined_descript), null);
    }

    public void showFreeSpins() {
        begin(s(StringIds.rate_title), s(StringIds.rate_descrip), true);
        button(content, StringIds.ok, 1);
        button(content, StringIds.rate_later, 0);
        open();
    }

    public void showAchievements(UserStore user) {
        ArrayList<Achievement> achievements = user.getAchievements();
        begin(s(StringIds.achievements), s(achievements.isEmpty() ? StringIds.no_achievements_obtained : StringIds.achievements_descrip), true);
        list(new AchievementListAdapter(activity, 0, achievements));
        button(content, StringIds.ok, 1);
        open();
    }

    public void showAbout(UserStore user) {
        message(s(StringIds.about), s(StringIds.about_text) + "\n\n" + s(StringIds.version_text) + " " + AppUtils.getAppVersionName(activity), null);
    }

    public void showSettings(final PreferencesStore preferences) {
        begin(s(StringIds.settings), s(StringIds.card_settings_descrip), true);
        final ArrayList<SettingItem> items = new ArrayList<SettingItem>();
        for (int type : new int[]{0, 1, 2, 3, 99}) {
            items.add(new SettingItem(type));
        }
        final SettingsAdapter adapter = new SettingsAdapter(activity, 0, items, preferences);
        list(adapter).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = items.get(position);
                if (item.getType() == 99) {
                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    text(box, s(StringIds.delete_account_title));
                    text(box, s(StringIds.delete_account_descrip));
                    button(box, StringIds.yes, 4);
                    button(box, StringIds.no, 5);
                    pending.clear();
                    content.addView(box, 0);
                    pending.view = box;
                } else {
                    item.setEnabled(preferences, !item.isEnabled(preferences));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        button(content, StringIds.ok, 1);
        open();
    }

    public void showStats(UserStore user) {
        StringBuilder text = new StringBuilder(s(StringIds.stats_descrip));
        for (Map.Entry<String, Long> stat : user.stats.entrySet()) {
            text.append("\n").append(stat.getKey()).append(": ").append(stat.getValue());
        }
        message(s(StringIds.stats), text, null);
    }

    public void showInvite(String name, String picUrl) {
        message(s(StringIds.friend_joined_title), name + "\n" + s(StringIds.friend_joined_descript), picUrl);
    }

    public void showGift(int amount, String senderName, String senderPicUrl) {
        String spins = s(amount == 1 ? StringIds.spins_single : StringIds.spins);
        message(s(StringIds.spins_received), activity.getString(StringIds.someone_sent_you_spins, senderName, amount, spins), senderPicUrl);
    }

    public void showGameInvite(String inviterName, String picUrl) {
        begin(s(StringIds.invitations_received_title), inviterName + "\n" + s(StringIds.invitations_received_descript)
                + "\n" + s(StringIds.would_you_like_accept_invitation), true);
        picture(picUrl);
        button(content, StringIds.accept, 1);
        button(content, StringIds.decline, 2);
        open();
    }

    private String s(int id) {
        return activity.getString(id);
    }

    private void begin(CharSequence title, CharSequence text, boolean canDismiss) {
        pending.clear();
        content.removeAllViews();
        dismissable = canDismiss;
        text(content, title);
        text(content, text);
    }

    private void open() {
        layer.openLayer(true);
    }

    /** A card with one OK button (secondary action) and an optional picture. */
    private void message(CharSequence title, CharSequence text, String picUrl) {
        begin(title, text, true);
        if (picUrl != null) {
            picture(picUrl);
        }
        button(content, StringIds.ok, 1);
        open();
    }

    private TextView text(ViewGroup parent, CharSequence text) {
        TextView view = new TextView(activity);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    private EditText field(int hint, String value, int variation) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        content.addView(field);
        return field;
    }

    private ImageView picture(String url) {
        ImageView view = new ImageView(activity);
        content.addView(view, new LinearLayout.LayoutParams(160, 160));
        ImageDisplay.getInstance().displayWithFade(url, view);
        return view;
    }

    private ListView list(ListAdapter adapter) {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        return list;
    }

    private void button(ViewGroup parent, int label, final int action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(action);
            }
        });
        parent.addView(button);
    }

    private void click(int action) {
        switch (action) {
            case 0:
                listener.onPrimaryAction();
                break;
            case 1:
                listener.onSecondaryAction();
                break;
            case 2:
                listener.onDismiss();
                break;
            case 3:
                hide();
                break;
            case 4:
                dashboard.deleteAccount();
                break;
            case 5:
                pending.clear();
                break;
            case 6:
                dashboard.onRegisterAccountRequested();
                dashboard.onEmailSync(emailField.getText().toString(), passwordField.getText().toString(), nameField.getText().toString());
                break;
            case 7:
                dashboard.onFacebookSyncRequested();
                break;
            case 8:
                dashboard.closeDialog();
                break;
        }
    }
}
