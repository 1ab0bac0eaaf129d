/*
 * Lists followed users by name, each row with a switch and a long-press action. The row at a given
 * position reads its switch state from FamilyTrackerFollowedActivity.followedStatuses and its key
 * from followedKeys at the same position, so those static lists must stay in step with names.
 * Toggling the switch passes that key and the new state to changeFollowedStatus. A long press
 * calls removeFollowed with the row's position.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.sylero.pathfinder.FamilyTrackerFollowedActivity;
import com.sylero.pathfinder.R;

import java.util.ArrayList;

public class FamilyTrackerFollowedListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> names;

    public FamilyTrackerFollowedListAdapter(Context context, ArrayList<String> names) {
        super(context, R.layout.listitem_family_followers, names);

        this.context = context;
        this.names = names;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listitem_family_followers, parent, false);

        TextView textView = rowView.findViewById(R.id.tv_listitem_family_followers);
        // The visible text comes from names at the row's position.
        textView.setText(names.get(position));

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FamilyTrackerFollowedActivity.removeFollowed(position);
                // Returning false leaves the long click unconsumed, so other long-click handling
                // can still run after removeFollowed.
                return false;
            }
        });

        SwitchButton sbutton = rowView.findViewById(R.id.sb_listitem_family_followers);
        // The saved state is set before the listener is attached, so restoring it does not call
        // changeFollowedStatus.
        sbutton.setChecked(FamilyTrackerFollowedActivity.followedStatuses.get(position));
        sbutton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends the key from followedKeys, not the display name, together with the new
                // checked state.
                FamilyTrackerFollowedActivity.changeFollowedStatus(FamilyTrackerFollowedActivity.followedKeys.get(position), isChecked);
            }
        });

        return rowView;
    }
}
