/*
 * Builds the rows of the groups menu from a list of labels whose order fixes each row's role.
 * Every row inflates the same menu layout and gets its label as both title and text. The position
 * then decides whether the row is a section heading, showing only the title, or an entry, showing
 * the icon and text block. Most entries also get an info button that opens a dialog explaining
 * that entry.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylero.pathfinder.R;

import java.util.ArrayList;

public class FamilyTrackerMenuListAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Labels in display order; getView treats positions 0, 2, 5, 8 and 10 as headings and
     * positions 1, 3, 4, 6, 7, 9, 11 and 12 as entries.
     */
    private final ArrayList<String> values;


    public FamilyTrackerMenuListAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.listitem_family_followers, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so visibility and info listeners
        // set for one position never leak into another row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowMenuItemView = inflater.inflate(R.layout.listitem_family_menu, parent, false);
        TextView title = rowMenuItemView.findViewById(R.id.tv_listitem_menu_title);
        TextView text = rowMenuItemView.findViewById(R.id.tv_listitem_family_menu_text);
        ImageView icon = rowMenuItemView.findViewById(R.id.iv_listitem_menu_icon);
        RelativeLayout layout = rowMenuItemView.findViewById(R.id.rl_listitem_menu_text);
        ImageView info = rowMenuItemView.findViewById(R.id.btn_lisitem_menu_info);

        // Both views get the same label; which one appears is decided only by the visibility
        // settings below.
        title.setText(values.get(position));
        text.setText(values.get(position));

        // Hidden by default so a position the switch does not cover, 13 or above, shows no
        // heading; its icon and text block then keeps the layout's visibility.
        title.setVisibility(View.GONE);

        // Rows shown as section titles only show the title; the others show icon and text
        switch (position){
            // First heading, above the entries at 1.
            case 0:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Own-groups entry; its dialog shows the myGroups text, and OK only closes it because
            // AlertDialog dismisses on a positive button and the listener is empty.
            case 1:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_myGroups))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_group);
                break;
            // Second heading, above the entries at 3 and 4.
            case 2:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Invite-to-group entry with its own info text and the create-code icon.
            case 3:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_inviteToGroup))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_create_code);
                break;
            // Accept-invitation entry, pairing the acceptInvitation info text with the invite
            // icon.
            case 4:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_acceptInvitation))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_invite);
                break;
            // Third heading, above the entries at 6 and 7.
            case 5:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // My-locations entry with the addresses icon and its own info text.
            case 6:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_myLocations))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_addresses);
                break;
            // Save-my-location entry; same dialog pattern, only the message and icon differ.
            case 7:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_saveMyLocation))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_location);
                break;
            // Fourth heading, above the entry at 9.
            case 8:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Settings entry with no info listener; the info view keeps the layout's visibility
            // because this case never sets it.
            case 9:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_settings);
                break;
            // Fifth heading, above the entries at 11 and 12.
            case 10:
                title.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                break;
            // Edit-profile entry with the editProfile info text and edit icon.
            case 11:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                                .setMessage(context.getResources().getString(R.string.groups_menu_info_editProfile))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                });
                icon.setImageResource(R.drawable.menu_icon_edit);
                break;
            // Logout entry; like position 9 it sets no info listener.
            case 12:
                title.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.menu_icon_logout);
                break;
        }

        return rowMenuItemView;
    }
}
