/*
 * Shows the rows of local_pill_list_merge in a list and sends taps to other screens. onCreateView
 * builds the views and an adapter around arrDataSource, and loadPillsData later refills that same
 * list in place and notifies the adapter. onViewCreated sets navController, which the back button
 * and all three navigation paths read at tap time. The adapter calls back through
 * PillCountingListener. A row tap opens the pill counter with that row as JSON. Update opens the
 * sample mass form in edit mode. Delete writes a deletion record to
 * local_sample_mass_data_updating, then removes the row from local_pill_list_merge and from the
 * list.
 */
package com.ElsaNex.SmartCounter.SmartCounter.PillCounting;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.IDUtils.DBManager.DBManager;
import com.ElsaNex.SmartCounter.IDUtils.IDLog;
import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PillListFragment extends Fragment implements PillCountingListener
{

    RecyclerView recyclerView;
    PillListRecyclerViewAdapter pillListRecyclerViewAdapter;

    /**
     * The adapter holds this same list by reference, so each change to it must be followed by a
     * notify call before the list shows it.
     */
    ArrayList<JSONObject> arrDataSource;

    /**
     * Stays null until onViewCreated runs, after onCreateView has returned.
     */
    NavController navController;

    Button btnAddPill;

    MainActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    DBManager dbManager;

    public PillListFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View _view = inflater.inflate(R.layout.fragment_pill_list, container, false /*attachToRoot*/);

        // The cast throws ClassCastException if the fragment is hosted by any other activity, and
        // later code relies on MainActivity's dbManager field.
        activity = (MainActivity) getActivity();
        recyclerView = _view.findViewById(R.id.recyclerView_pill_list);
        btnAddPill = _view.findViewById(R.id.btn_Addill_pill_list);
        arrDataSource = new ArrayList<>();

        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        editor = preferences.edit();

        // The fragment is passed as the listener, so row, delete and update taps come back to the
        // three callbacks below.
        pillListRecyclerViewAdapter = new PillListRecyclerViewAdapter(
                activity,
                arrDataSource,
                this);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(pillListRecyclerViewAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL));

        dbManager = DBManager.getInstance(activity);


        ImageButton btnBack = _view.findViewById(R.id.btnBack_pilllist);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // navController is read when the button is clicked rather than when the listener
                // is set, because it is only assigned in onViewCreated.
                navController.navigateUp();
            }
        });

        return _view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Navigation finds the controller from the view's place inside a navigation host, so this
        // must run after the view exists.
        navController = Navigation.findNavController(view);

        btnAddPill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Bundle bundle = new Bundle();
                // updateClicked sends counterType to the same destination too, with isNew false
                // and data_sel.
                bundle.putString("counterType","Pill_Counter");
                bundle.putBoolean("isNew",true);

                // No data_sel is sent, so the destination starts from an empty form.
                navController.navigate(R.id.action_pillListFragment_to_sampleMassFragment, bundle);

            }
        });

        // Loading happens here, after onCreateView has created the adapter that the notify call
        // needs.
        loadPillsData();
    }


    /**
     * Reads every row of local_pill_list_merge into one JSONObject each, keeping the query's
     * order. Each column is cast to String, so a value of any other type throws
     * ClassCastException.
     */
    void loadPillsData() {

        // Clearing first keeps a reload from appending duplicates.
        arrDataSource.clear();

        String select_query = "select * from local_pill_list_merge";
        List<HashMap> resultData = activity.dbManager.getDataFromDB(select_query);

        for(int index=0;index < resultData.size();index++) {

            HashMap mapData = resultData.get(index);

            String _id = (String)mapData.get("_id");
            String record_id = (String)mapData.get("record_id");
            String date = (String)mapData.get("date");
            String user_id = (String)mapData.get("user_id");
            String name = (String)mapData.get("name");
            String mass = (String)mapData.get("mass");
            String unit = (String)mapData.get("unit");
            String image = (String)mapData.get("image");
            String unit_sample = (String)mapData.get("unit_sample");
            String weight = (String)mapData.get("weight");
            String isDeleted = (String)mapData.get("isDeleted");

            // isDeleted is normalized to an int: "true" and "1" give 1, and anything else gives 0,
            // for example "false" or "0".
            int deleted = isDeleted.equals("true") ? 1 : isDeleted.equals("1") ? 1 : 0;

            JSONObject jsonData = new JSONObject();

            try
            {
                // JSONObject.put with a null value leaves the key out, so a null column shows up
                // later as a missing key.
                jsonData.put("_id", _id);
                jsonData.put("record_id", record_id);
                jsonData.put("date", date);
                jsonData.put("user_id", user_id);
                jsonData.put("name", name);
                jsonData.put("mass", mass);
                jsonData.put("unit", unit);
                jsonData.put("image", image);
                jsonData.put("unit_sample", unit_sample);
                jsonData.put("weight", weight);
                jsonData.put("isDeleted", deleted);
                arrDataSource.add(jsonData);

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(arrDataSource.size()>0)
            pillListRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void rowDidClicked(int position) {
        // The highlight is set before the bounds check, which guards only the list read.
        pillListRecyclerViewAdapter.didSelectItem(position);

        if(position < arrDataSource.size()) {

            JSONObject sampleItem = arrDataSource.get(position);

            Bundle bundle = new Bundle();
            // The whole row goes to the counter screen as JSON, with isDeleted as an int.
            bundle.putString("data_counter",sampleItem.toString());

            navController.navigate(R.id.action_pillListFragment_to_pillCounterFragment,bundle);
        }

    }

    @Override
    public void deleteClicked(int position) {
        // position comes from the adapter at tap time, so it indexes arrDataSource directly.
        JSONObject sampleItem = arrDataSource.get(position);


        try {

            String recordID = "";

            // getString throws JSONException when the key is missing. A row whose _id, record_id,
            // date or user_id was null in the database therefore skips both queries and stays in
            // the list.
            String itemId = sampleItem.getString("_id");
            recordID = sampleItem.getString("record_id");
            // record the deletion in the updating table with emptied fields
            String sqlUpdate = String.format("insert " +
                            "into local_sample_mass_data_updating(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) " +
                            "values(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%d)",
                    DatabaseUtils.sqlEscapeString(itemId),
                    DatabaseUtils.sqlEscapeString(recordID),
                    DatabaseUtils.sqlEscapeString(sampleItem.getString("date")),
                    DatabaseUtils.sqlEscapeString(sampleItem.getString("user_id")),
                    DatabaseUtils.sqlEscapeString(""),
                    DatabaseUtils.sqlEscapeString(""),
                    DatabaseUtils.sqlEscapeString(""),
                    DatabaseUtils.sqlEscapeString(""),
                    DatabaseUtils.sqlEscapeString(""),
                    DatabaseUtils.sqlEscapeString(""),
                    1);


            // A failed insert is only logged, and the merge delete below still runs.
            if (activity.dbManager.executeQuery(sqlUpdate)) {
                IDLog.d("deleteClicked updating: success");
            }
            else{
                IDLog.d("deleteClicked updating: Error");
            }

            // This removes every merge row with this record_id, while the list below loses only
            // the tapped entry.
            String sql_merge = String.format("DELETE FROM local_pill_list_merge WHERE record_id=%s;", DatabaseUtils.sqlEscapeString(recordID) );


            if (activity.dbManager.executeQuery(sql_merge)) {
                IDLog.d("deleteClicked merge: success");
            }
            else{
                IDLog.d("deleteClicked merge: Error");
            }

            //Remove from the Adapter
            arrDataSource.remove(position);
            // This runs even when either query failed, so the row leaves the screen but can come
            // back on the next loadPillsData.
            pillListRecyclerViewAdapter.notifyDataSetChanged();

        }
        catch (JSONException e) {
            // If this is reached, neither query has run and the list is unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void updateClicked(int position) {

        // The row is sent as JSON under data_sel, together with isNew false, so the form edits
        // this row.
        JSONObject sampleItem = arrDataSource.get(position);

        Bundle bundle = new Bundle();
        // The selected row goes as JSON under data_sel, and isNew is false, so the form edits it.
        bundle.putString("data_sel",sampleItem.toString());
        bundle.putString("counterType","Pill_Counter");
        bundle.putBoolean("isNew",false);

        // This is the same destination as the add button, told apart only by isNew and data_sel.
        navController.navigate(R.id.action_pillListFragment_to_sampleMassFragment, bundle);

    }



}
