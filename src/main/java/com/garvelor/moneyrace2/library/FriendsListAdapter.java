/*
 * Binds friend profiles to list rows with a name, a circular profile picture and a background that
 * marks whether the friend is currently selected. Selection is not stored here: each getView asks
 * the SelectedFriendsProvider for the current list of selected player ids, so refreshing the
 * adapter after a selection change redraws the highlight.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import com.garvelor.moneyrace2.library.dashboard.InviteFriendsFragment.SelectedFriendsProvider;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;

import java.util.ArrayList;

public class FriendsListAdapter extends ArrayAdapter<UserStore> {
	private Activity activity;
	private ArrayList<UserStore> friends;
	
	private SelectedFriendsProvider selectedFriendsProvider;
	
	public FriendsListAdapter(Activity activity, int textViewResourceId, ArrayList<UserStore> friends, SelectedFriendsProvider selectedFriendsProvider){
        super(activity, textViewResourceId, friends);
        this.friends = friends;
        this.activity = activity;
        this.selectedFriendsProvider = selectedFriendsProvider;
    }
    
	/**
	 * Loads a friend's picture only when the image view's tag does not already hold that friend's
	 * player id, so a recycled row that already shows the same friend skips the reload.
	 */
	private void loadFriendPic(UserStore friend, ImageView friendProfileImageView) {

        Boolean needsLoad = true;
        String currentSet = (String) friendProfileImageView.getTag();
        if (currentSet != null) {

            // Check if the right image is set
            if (currentSet.equals(friend.getPlayerId())) {
                needsLoad = false;
            }

        }

        if (needsLoad) {

            // Load image
            String url = friend.getProfilePicUrl();
            // The literal "nopic" marks a profile without a picture and gets the placeholder; the
            // url must not be null, since equals is called on it.
            if (!url.equals("nopic")) {
                // url is not blank.. Load image
                ImageDisplay.getInstance().displayWithOptions(url, friendProfileImageView);
            } else {
                // use default profile picture (no picture)
                friendProfileImageView.setImageResource(R.drawable.profile_pic_placeholder);
            }

            // Recording the player id after either branch is what lets the next call for the same
            // friend skip loading.
            friendProfileImageView.setTag(friend.getPlayerId());
        }
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        
        if(v == null){
        	// if it's not recycled, initialize some attributes
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_for_friendslist, null);
            
            viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayout) v.findViewById(R.id.layoutFriendItem);
            viewHolder.profilePic = (CircleImageView) v.findViewById(R.id.iv_profile_pic);
            viewHolder.playerName = (TextView) v.findViewById(R.id.tv_player_name);
            
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        
		UserStore playerProfile = friends.get(position);
        
        if (playerProfile != null) {
            
        	// initialize GUI for player
            viewHolder.playerName.setText(playerProfile.name);
            loadFriendPic(playerProfile, viewHolder.profilePic);
            
            Boolean isFriendSelected = false;
            // Scans from the last selected id to the first and stops at the first match; an empty
            // list leaves the friend unselected. With selections [a, b] and this friend being b,
            // the match is found on the first check.
            final ArrayList<String> selectedFriends = selectedFriendsProvider.getSelectedFriends();

            int selectedFriendIndex = selectedFriends.size() - 1;
            while (isFriendSelected == false && selectedFriendIndex >= 0) {
                if (selectedFriends.get(selectedFriendIndex).equals(playerProfile.getPlayerId())) {
                    isFriendSelected = true;
                }
                selectedFriendIndex--;
            }

            // Selected rows get the white background; the else branch resets a recycled row to
            // fully transparent so it cannot keep an earlier friend's highlight.
            if (isFriendSelected) {
                viewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            } else {
                viewHolder.layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
            
        }
        
        return v;
	}
    
    public static class ViewHolder{
    	public RelativeLayout layout;
    	public CircleImageView profilePic;
        public TextView playerName;
    }
}
