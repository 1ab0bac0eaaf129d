/*
 * Builds the settings list from an ordered list of labels, one row per string, using the same menu
 * row layout as the groups menu. Each row gets its label as both title and text. The position
 * decides whether the row is a section heading or an entry with an icon. Positions 0 to 9 have
 * fixed roles, so the labels must follow that order.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylero.pathfinder.R;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;


    public SettingsAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.listitem_family_followers, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh on every call, so settings made for one position never carry into another
        // row.
        View rowMenuItemView = inflater.inflate(R.layout.listitem_family_menu, parent, false);
        TextView title = rowMenuItemView.findViewById(R.id.tv_listitem_menu_title);
        TextView text = rowMenuItemView.findViewById(R.id.tv_listitem_family_menu_text);
        ImageView icon = rowMenuItemView.findViewById(R.id.iv_listitem_menu_icon);
        RelativeLayout layout = rowMenuItemView.findViewById(R.id.rl_listitem_menu_text);

        title.setText(values.get(position));
        text.setText(values.get(position));

        // Hidden by default so positions past 9, which no case handles, show no heading.
        title.setVisibility(View.GONE);

        // Rows shown as section titles only show the title; the others show icon and text
        switch (position){
            case 0:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Positions 1 and 3 both use the premium icon; only their labels tell them apart.
            case 1:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_premium);
                break;
            case 2:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Entry under the heading at 2, followed by the restore entry at 4.
            case 3:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_premium);
                break;
            case 4:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_restore);
                break;
            // Heading above the contact entry at 6.
            case 5:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            case 6:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_contact_us);
                break;
            // Heading above the terms and privacy entries at 8 and 9.
            case 7:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            case 8:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_terms);
                break;
            case 9:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_privacy);
                break;
        }

        return rowMenuItemView;
    }
}
