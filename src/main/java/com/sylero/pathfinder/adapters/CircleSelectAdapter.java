/*
 * Shows one plain text row for each string in array. The keys list passed in is stored next to it
 * but is not read in this adapter. Each getView inflates a fresh listitem_circle_select row
 * instead of reusing the recycled view.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylero.pathfinder.R;

import java.util.ArrayList;

public class CircleSelectAdapter extends ArrayAdapter<String> {
    /**
     * Static, so every instance shares the inflater set by the most recently built adapter.
     */
    private static LayoutInflater inflater;
    private final ArrayList<String> keys;
    private final ArrayList<String> array;
    private final Context context;

    public CircleSelectAdapter(Context context, ArrayList<String> array, ArrayList<String> keys) {
        // The layout id given to the superclass is not used for rows, because getView inflates its
        // own row layout.
        super(context, R.layout.listitem_family_tracker, array);
        this.context = context;
        this.array = array;
        this.keys = keys;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count and items come from the array field, the same list given to the
        // superclass.
        return array.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return this.array.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View child, @NonNull ViewGroup parent) {
        // If inflating or binding throws, the stack trace is printed and retval stays null.
        View retval = null;
        try {
            retval = inflater.inflate(R.layout.listitem_circle_select, parent, false);
            ((TextView) retval.findViewById(R.id.tv_listitem_circle_select)).setText(array.get(position));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
