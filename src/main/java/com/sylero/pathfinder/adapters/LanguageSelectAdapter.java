/*
 * Shows a list of strings, one text row each, by inflating the circle-select row layout and
 * setting its single text view. Count and items both come from the list passed to the constructor.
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

public class LanguageSelectAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> array;
    /**
     * Static, so it is shared by all instances and replaced by each new adapter's constructor.
     */
    private static LayoutInflater inflater = null;

    public LanguageSelectAdapter(Context context, ArrayList<String> array) {
        super(context, R.layout.listitem_family_tracker, array);
        this.context = context;
        this.array = array;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return array.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return array.get(position);
    }



    @NonNull @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View vi = null;

        try {

            // A fresh row per call; convertView is not reused.
            vi = inflater.inflate(R.layout.listitem_circle_select, parent, false);
            final TextView name = vi.findViewById(R.id.tv_listitem_circle_select);

            name.setText(array.get(position));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return vi;
    }

}
