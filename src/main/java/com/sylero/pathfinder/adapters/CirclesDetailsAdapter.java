/*
 * Lists the members of a circle by full name, and each row's button does one of three things
 * depending on the member and the viewer. On the circle admin's row (matched by adminUID) the
 * button only shows the admin label. If the viewer is admin, every other row's button calls
 * CirclesDetailsActivity.deleteMember. For a non-admin viewer, only their own row, matched against
 * LoginActivity.currentUser, shows the button, and it calls the same deleteMember, so they can
 * remove only themselves.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sylero.pathfinder.CirclesDetailsActivity;
import com.sylero.pathfinder.LoginActivity;
import com.sylero.pathfinder.R;
import com.sylero.pathfinder.location.Member;

import java.util.ArrayList;

public class CirclesDetailsAdapter extends ArrayAdapter<Member> {
    private static LayoutInflater inflater;
    private String adminUID;
    /**
     * Boxed Boolean, unboxed in getView, so a null value throws there and the error is caught.
     */
    private Boolean isAdmin;
    private ArrayList<Member> array;
    private Context context;

    public CirclesDetailsAdapter(Context context, ArrayList<Member> array, Boolean isAdmin, String adminUID) {
        super(context, R.layout.listitem_family_tracker, array);
        this.context = context;
        this.array = array;
        this.isAdmin = isAdmin;
        this.adminUID = adminUID;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Nullable
    @Override
    public Member getItem(int position) {
        return this.array.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View child, @NonNull ViewGroup parent) {
        View retval = null;
        try {
            retval = inflater.inflate(R.layout.listitem_circles_details, parent, false);
            ((TextView) retval.findViewById(R.id.tv_listitem_circles)).setText(array.get(position).fullName);

            Button button = retval.findViewById(R.id.btn_listitem_circles_details_delete);

            // The admin row is checked first, so even an admin viewer gets no delete action on the
            // admin's own row.
            if (array.get(position).id.equals(adminUID)) {
                // The admin's button gets a label and a colour but no click listener.
                button.setText(context.getResources().getString(R.string.admin));
                button.setTextColor(Color.parseColor("#ff9900"));
            } else if (isAdmin) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CirclesDetailsActivity.deleteMember(position);
                    }
                });

            } else {
                // Compares this row's member id with the signed-in user's uid, so only the
                // viewer's own row shows the button.
                if (array.get(position).id.equals(LoginActivity.currentUser.getUid())) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CirclesDetailsActivity.deleteMember(position);
                        }
                    });
                } else {
                    // Rows of other members are hidden with GONE, so the button also takes no
                    // space.
                    button.setVisibility(View.GONE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
