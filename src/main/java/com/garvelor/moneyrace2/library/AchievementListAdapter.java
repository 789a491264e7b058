/*
 * Binds Achievement objects to list rows showing an icon and a title, reusing recycled row views
 * through a ViewHolder stored in each row's tag.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AchievementListAdapter extends ArrayAdapter<Achievement> {
	private Activity activity;
	private ArrayList<Achievement> achievements;
	
	public AchievementListAdapter(Activity activity, int textViewResourceId, ArrayList<Achievement> achievements){
		super(activity, textViewResourceId, achievements);
		this.achievements = achievements;
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if(convertView == null){
			// if it's not recycled, initialize some attributes
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.listitem_for_achievementlist, null);
            
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_achievement_name);
            
            convertView.setTag(viewHolder);
            
		} else {
			// The tag set when the row was inflated gives back its cached views without another
			// findViewById.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Achievement achievement = achievements.get(position);

        if (achievement != null) {
        	// The activity is attached as context before every icon and title read, because an
        	// Achievement needs one for any known id. A null entry leaves a recycled row showing
        	// whatever it last held.
        	achievement.setContext(activity);
			viewHolder.icon.setImageDrawable(achievement.getIcon());
			viewHolder.title.setText(achievement.getTitle());
        }
        return convertView;
	}
	
    /**
     * Holds the two views each row updates.
     */
    public static class ViewHolder{
		public ImageView icon;
		public TextView title;
    }
}
