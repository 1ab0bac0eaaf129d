/*
 * Lists followers by name, each row with a switch and a long-press action. The superclass is given
 * the static FamilyTrackerFollowersActivity.followers list, so the row count comes from that list,
 * while the row text comes from names. The switch state is read from the static statuses list at
 * the same position, and a toggle sends followers.get(position) with the new state to
 * changeFollowerStatus. A long press calls removeFollower with the row's position.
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
import com.sylero.pathfinder.FamilyTrackerFollowersActivity;
import com.sylero.pathfinder.R;

import java.util.ArrayList;

public class FamilyTrackerFollowersListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> names;

    public FamilyTrackerFollowersListAdapter(Context context, ArrayList<String> names) {
        // getCount is not overridden, so the number of rows is the size of followers. names must
        // have an entry at each of those positions.
        super(context, R.layout.listitem_family_followers, FamilyTrackerFollowersActivity.followers);
        this.context = context;
        this.names = names;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.listitem_family_followers, parent, false);
        TextView textView = rowView.findViewById(R.id.tv_listitem_family_followers);

        textView.setText(names.get(position));

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FamilyTrackerFollowersActivity.removeFollower(position);
                // Returning false leaves the long click unconsumed after removeFollower has been
                // called.
                return false;
            }
        });

        SwitchButton sbutton = rowView.findViewById(R.id.sb_listitem_family_followers);
        // The state is restored before the listener is attached, so binding a row does not call
        // changeFollowerStatus.
        sbutton.setChecked(FamilyTrackerFollowersActivity.statuses.get(position));
        sbutton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The identifier sent comes from followers at the row's position, not from names.
                FamilyTrackerFollowersActivity.changeFollowerStatus(FamilyTrackerFollowersActivity.followers.get(position), isChecked);
            }
        });

        return rowView;
    }
}
