/*
 * Fills the family tracker list, one row per tracked person, and wires each row's controls to
 * location actions. The row count comes from the list passed in, but each row reads the person,
 * the sharing flag and the map from static fields of FamilyTrackerActivity at the same index. Row
 * 0 carries a switch that stores the tracking flag for the active circle and starts or stops
 * TrackingService. Other rows hide that switch and show a navigation button. Tapping any row moves
 * the activity's map camera to that person.
 */
package com.sylero.pathfinder.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.kyleduo.switchbutton.SwitchButton;
import com.sylero.pathfinder.FamilyTrackerActivity;
import com.sylero.pathfinder.R;
import com.sylero.pathfinder.UserHistoryActivity;
import com.sylero.pathfinder.location.MapPerson;
import com.sylero.pathfinder.location.TrackingService;
import com.squareup.picasso.Picasso;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

public class FamilyTrackerListAdapter extends ArrayAdapter<MapPerson> {
    private final Context context;
    private final ArrayList<MapPerson> array;
    /**
     * Shared by all instances and replaced by each constructor, so getView inflates with the
     * inflater of the most recently created adapter.
     */
    private static LayoutInflater inflater = null;

    public FamilyTrackerListAdapter(Context context, ArrayList<MapPerson> array) {
        super(context, R.layout.listitem_family_tracker, array);
        this.context = context;
        this.array = array;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Counts the constructor's list, so FamilyTrackerActivity.persons and permissions need at
     * least this many entries; otherwise the index lookups in getView throw and are caught there.
     */
    public int getCount() {
        return array.size();
    }

    @Nullable
    @Override
    public MapPerson getItem(int position) {
        return array.get(position);
    }



    @NonNull @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View vi = null;

        try {

                // A new row is inflated on every call and convertView is not reused, so the
                // listeners set below never carry over from another position.
                vi = inflater.inflate(R.layout.listitem_family_tracker, parent, false);
                final TextView name = vi.findViewById(R.id.tv_listitem_family_title);



                name.setText(FamilyTrackerActivity.persons.get(position).user.fullName);

                final ImageView icon = vi.findViewById(R.id.iv_family_tracker_icon);

                // Picasso loads only for a non-null, non-empty URL; otherwise the icon keeps what
                // the layout defines.
                if(FamilyTrackerActivity.persons.get(position).user.photoUrl != null && ! FamilyTrackerActivity.persons.get(position).user.photoUrl.equals(""))
                Picasso.get().load(FamilyTrackerActivity.persons.get(position).user.photoUrl).into(icon);

                Log.d("name:", FamilyTrackerActivity.persons.get(position).user.fullName);

                final Button goButton = vi.findViewById(R.id.sb_listitem_family_go);
                final Button historyButton = vi.findViewById(R.id.sb_listitem_family_history);
                SwitchButton changeSwitch = vi.findViewById(R.id.sb_listitem_family_change);

                // Only the go button's visibility is set for non-zero rows; on row 0 it keeps the
                // layout's visibility while the switch shows the stored state.
                if(position != 0) {
                    goButton.setVisibility(View.VISIBLE);
                    changeSwitch.setVisibility(View.GONE);
                }else{

                    // The key joins the fixed prefix with the stored active circle value, so each
                    // circle keeps its own flag; it is false when never written.
                    if(Prefs.with(context).readBoolean("locationTrackingEnabledFor" + Prefs.with(context).read("activeCircle"), false)){
                        changeSwitch.setChecked(true);
                    }else {
                        changeSwitch.setChecked(false);
                    }

                }

                // to detect the view that was clicked.
                historyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // The person's key and full name go to UserHistoryActivity as the
                            // extras userId and userName.
                            Intent intent = new Intent(context,UserHistoryActivity.class);
                            intent.putExtra("userId",FamilyTrackerActivity.persons.get(position).key);
                            intent.putExtra("userName",FamilyTrackerActivity.persons.get(position).user.fullName);
                            context.startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // to detect the view that was clicked.
                goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Builds a directions URL with the person as destination, e.g.
                            // latitude 48.2 and longitude 16.37 give daddr=48.2,16.37; if no app
                            // handles the intent, startActivity throws and the trace is printed.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s",
                                            FamilyTrackerActivity.persons.get(position).latitude,
                                            FamilyTrackerActivity.persons.get(position).longitude)));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Attached after setChecked above, so restoring the stored state does not fire
                // this listener and does not rewrite prefs or restart the service. The position
                // check keeps it inert on other rows, whose switch is hidden anyway.
                changeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(position == 0){
                            if(isChecked){
                                // The preference is written first, then the service is started and
                                // the circle's share flag written through FamilyTrackerActivity;
                                // the off branch undoes the same three steps.
                                Prefs.with(context).writeBoolean("locationTrackingEnabledFor" + Prefs.with(context).read("activeCircle"),true);
                                context.startService(new Intent(context, TrackingService.class));
                                FamilyTrackerActivity.writeLocationShareForCircle(true);
                            }else{
                                Prefs.with(context).writeBoolean("locationTrackingEnabledFor" + Prefs.with(context).read("activeCircle"),false);
                                context.stopService(new Intent(context, TrackingService.class));
                                FamilyTrackerActivity.writeLocationShareForCircle(false);
                            }
                        }
                    }
                });

                TextView text = vi.findViewById(R.id.tv_listitem_family_text);

                // A true entry shows the person's address; false shows the fixed closed-sharing
                // message instead.
                if(FamilyTrackerActivity.permissions.get(position)){
                    text.setText(FamilyTrackerActivity.persons.get(position).address);
                }else {
                    text.setText("User closed location sharing");
                }

                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            LatLng personPosition = new LatLng(FamilyTrackerActivity.persons.get(position).latitude , FamilyTrackerActivity.persons.get(position).longitude);
                            // Zoom level 16 centres the map on the person's stored coordinates;
                            // any exception from the map call is printed and the click does
                            // nothing more.
                            FamilyTrackerActivity.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(personPosition, 16));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
        return vi;
    }

}
