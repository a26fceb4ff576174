/*
 * Shows the rows of local_sample_mass_data_merge through PillListRecyclerViewAdapter, which calls
 * back into this fragment's PillCountingListener methods. A row tap opens the pill counter with
 * that record as JSON text, update opens the sample form in edit mode, and delete removes the row
 * from the merge table after logging it in the updating table. arrDataSource is shared with the
 * adapter, so every change to it is followed by notifyDataSetChanged.
 */
package com.ElsaNex.SmartCounter.SmartCounter.ObjectCounting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;
import com.ElsaNex.SmartCounter.SmartCounter.PillCounting.PillCountingListener;
import com.ElsaNex.SmartCounter.SmartCounter.PillCounting.PillListRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the saved samples of local_sample_mass_data_merge in the pill list's layout, without its
 * Add button. A row counts with that sample; update opens the sample form to edit it.
 */
public class SampleMassListFragment extends Fragment implements PillCountingListener {

    MainActivity activity;
    NavController navController;
    PillListRecyclerViewAdapter adapter;
    ArrayList<JSONObject> arrDataSource = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pill_list, container, false);
        activity = (MainActivity) getActivity();
        adapter = new PillListRecyclerViewAdapter(activity, arrDataSource, this);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_pill_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // The pill list layout is reused, so its Add button is hidden here.
        view.findViewById(R.id.btn_Addill_pill_list).setVisibility(View.GONE);
        view.findViewById(R.id.btnBack_pilllist).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // navController is set in onViewCreated, which runs before any click can reach
                // this listener.
                navController.navigateUp();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(view);
        // Clearing first keeps rows from doubling when the view is created again, because the list
        // is a field that outlives the view.
        arrDataSource.clear();
        for (HashMap row : activity.dbManager.getDataFromDB("select * from local_sample_mass_data_merge")) {
            // Each map has the table's column names as keys and their text as values.
            arrDataSource.add(new JSONObject((Map) row));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void rowDidClicked(int position) {
        adapter.didSelectItem(position);
        Bundle bundle = new Bundle();
        // The whole record goes as JSON text under "data_counter"; the counter screen reads it
        // from there.
        bundle.putString("data_counter", arrDataSource.get(position).toString());
        navController.navigate(R.id.pillCounterFragment, bundle);
    }

    /**
     * Logs the deletion in the updating table and removes the record from the merge table.
     */
    @Override
    public void deleteClicked(int position) {
        JSONObject item = arrDataSource.get(position);
        try {
            String recordID = item.getString("record_id");
            // All four getString calls run while the arguments are built, so a missing key throws
            // before anything is written; the row is logged with isDeleted 1 and empty fields.
            activity.dbManager.executeQuery("insert into local_sample_mass_data_updating"
                            + "(_id,record_id,date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) "
                            + "values(?,?,?,?,'','','','','','',1)",
                    item.getString("_id"), recordID, item.getString("date"), item.getString("user_id"));
            // This deletes every merge row with that record_id, not only the row shown.
            activity.dbManager.executeQuery("delete from local_sample_mass_data_merge where record_id=?", recordID);
            arrDataSource.remove(position);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateClicked(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("data_sel", arrDataSource.get(position).toString());
        bundle.putString("counterType", "Object_Counter");
        // isNew false makes the sample form edit this record instead of creating one.
        bundle.putBoolean("isNew", false);
        navController.navigate(R.id.sampleMassFragment, bundle);
    }
}
