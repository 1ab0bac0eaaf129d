/*
 * Lists circles, one row each with the circle's name and type. adminStatuses runs in parallel with
 * array by position, and its entry decides whether that row's delete button is shown. The delete
 * button calls CirclesActivity.deleteCircle with the row's position. Tapping the row opens
 * CirclesDetailsActivity with the circle's id and type as the "circleID" and "type" extras.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sylero.pathfinder.CirclesActivity;
import com.sylero.pathfinder.CirclesDetailsActivity;
import com.sylero.pathfinder.R;
import com.sylero.pathfinder.location.Circle;

import java.util.ArrayList;

public class CirclesAdapter extends ArrayAdapter<Circle> {
    /**
     * Static and shared across instances, and replaced by each constructor call.
     */
    private static LayoutInflater inflater;
    /**
     * Entry i belongs to circle i. The list must be at least as long as array, or binding that row
     * throws inside the try.
     */
    private final ArrayList<Boolean> adminStatuses;
    private final ArrayList<Circle> array;
    private final Context context;

    public CirclesAdapter(Context context, ArrayList<Circle> array, ArrayList<Boolean> adminStatuses) {
        super(context, R.layout.listitem_family_tracker, array);
        this.context = context;
        this.array = array;
        this.adminStatuses = adminStatuses;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Nullable
    @Override
    public Circle getItem(int position) {
        return this.array.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View child, @NonNull ViewGroup parent) {
        View retval = null;
        try {
            retval = inflater.inflate(R.layout.listitem_circles, parent, false);
            ((TextView) retval.findViewById(R.id.tv_listitem_circles)).setText(array.get(position).name);
            ((TextView) retval.findViewById(R.id.tv_listitem_circles_sub)).setText(array.get(position).type);

            Button button = retval.findViewById(R.id.btn_listitem_circles_delete);

            // The button is made visible only for admin rows. Other rows keep the visibility the
            // layout gives it.
            if (adminStatuses.get(position)) {
                button.setVisibility(View.VISIBLE);
            }

            // The click handler is attached whether or not the button is visible. It captures the
            // position at bind time, which is the index that deleteCircle receives.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                CirclesActivity.deleteCircle(position);
                }
            });

            retval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list size is checked before reading the row's circle by position.
                    if (array.size() != 0) {
                        Intent detailsScreen = new Intent(context, CirclesDetailsActivity.class);
                        detailsScreen.putExtra("circleID", array.get(position).id);
                        detailsScreen.putExtra("type", array.get(position).type);
                        context.startActivity(detailsScreen);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
