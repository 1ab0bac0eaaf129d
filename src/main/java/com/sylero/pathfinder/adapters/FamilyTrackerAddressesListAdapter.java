/*
 * Lists saved addresses. Each row shows the entry's name, the first line of the address that
 * Geocoder finds for its latitude and longitude, and a delete button that calls
 * FamilyTrackerAddressesActivity.deleteAddress with the row's position. A new row is inflated on
 * every getView call.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sylero.pathfinder.FamilyTrackerAddressesActivity;
import com.sylero.pathfinder.R;
import com.sylero.pathfinder.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FamilyTrackerAddressesListAdapter extends ArrayAdapter<Address> {

    private final Context context;
    private final ArrayList<Address> addresses;

    public FamilyTrackerAddressesListAdapter(Context context, ArrayList<Address> addresses) {
        // The layout id given to the superclass is not used for rows, because getView inflates
        // listitem_family_addresses itself.
        super(context, R.layout.listitem_family_followers, addresses);

        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listitem_family_addresses, parent, false);

        TextView nameView = rowView.findViewById(R.id.tv_listitem_adresses_title);
        nameView.setText(addresses.get(position).name);

        try {
            TextView addressView = rowView.findViewById(R.id.tv_listitem_adresses_text);
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // The reverse lookup runs on every bind and asks for at most one result.
            List<android.location.Address> results = geocoder.getFromLocation(this.addresses.get(position).latitude, this.addresses.get(position).longitude, 1);
            // A null result list clears the text. If the lookup throws, the exception is printed
            // and the text stays as the layout set it, while the name and the delete button are
            // still bound.
            addressView.setText(results != null ? results.get(0).getAddressLine(0) : null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Button button = rowView.findViewById(R.id.btn_listitem_family_addresses_delete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time, so it is the index that deleteAddress
                // receives.
                FamilyTrackerAddressesActivity.deleteAddress(position);
            }
        });

        return rowView;
    }
}
