/*
 * Holds one badge's image resource, name, description and id, and builds the full set of badges
 * from app resources, keyed by id.
 */
package com.zensadex.wildfire.models;

import android.content.Context;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.R;

import java.util.HashMap;

public class BadgeItem {
    int image;
    String name;

    String description;
    String id;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Pairs the i-th entries of the badge_names, badge_description and badge_id string arrays with
     * the i-th drawable. The arrays must line up and have at most four entries, because
     * badgeImages has four. The first badge's image follows the stored gender, which defaults to
     * male when none is saved. If an id repeats, only the last badge with that id is kept.
     */
    public static HashMap<String, BadgeItem> getBadges() {
        String gender = App.mContext.getSharedPreferences("login", Context.MODE_PRIVATE).getString("gender", "male");
        int saviourImage = R.drawable.male_saviour;
        if(gender.equals("female")) {
            saviourImage = R.drawable.female_saviour;
        }
        // The order must match the resource arrays, with index 0 as the gender-dependent saviour
        // badge.
        int badgeImages[] = {saviourImage, R.drawable.first_connect, R.drawable.third_connect, R.drawable.used_datawall};
        String badgeNames[] = App.mContext.getResources().getStringArray(R.array.badge_names);
        String badgeText[] = App.mContext.getResources().getStringArray(R.array.badge_description);
        String badgeId[] = App.mContext.getResources().getStringArray(R.array.badge_id);

        HashMap<String, BadgeItem> badges = new HashMap<>();
        for(int i=0 ; i<badgeNames.length ; i++) {
            BadgeItem badgeItem = new BadgeItem();
            badgeItem.setDescription(badgeText[i]);
            badgeItem.setName(badgeNames[i]);
            badgeItem.setId(badgeId[i]);
            badgeItem.setImage(badgeImages[i]);
            badges.put(badgeId[i], badgeItem);
        }

        return badges;
    }

}
