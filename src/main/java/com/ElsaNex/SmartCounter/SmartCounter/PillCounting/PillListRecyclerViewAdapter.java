/*
 * Binds each JSONObject in a list shared with its owner to a row showing name, unit, unit mass and
 * an image decoded from Base64. Taps on the row, its delete view and its update view are reported
 * through PillCountingListener by adapter position. The owner changes the list in place and calls
 * notifyDataSetChanged, and the adapter only reads from it. didSelectItem stores one highlighted
 * position, and each bind paints that row grey and every other row white.
 */
package com.ElsaNex.SmartCounter.SmartCounter.PillCounting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ElsaNex.SmartCounter.R;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PillListRecyclerViewAdapter extends RecyclerView.Adapter<PillListRecyclerViewAdapter.ViewHolder>{

    private ArrayList<JSONObject> dataList;
    private LayoutInflater mInflater;
    private PillCountingListener listener;
    /**
     * Set to -1 when no row is selected. Because rows are matched by equality, a value outside the
     * list highlights nothing.
     */
    private int selectedRow;


    public PillListRecyclerViewAdapter(
            Context context,
            ArrayList<JSONObject> dataList,
            PillCountingListener listener)
    {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so getItemCount and binds see the owner's later changes.
        this.dataList = dataList;
        this.listener = listener;
        selectedRow = -1;
    }

    @Override
    public PillListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.samplemass_recycleview_row, parent, false);
        return new PillListRecyclerViewAdapter.ViewHolder(view);
    }


    public void didSelectItem( int selectedRow) {
        this.selectedRow = selectedRow;
        // Rebinding every row clears the old highlight as well as drawing the new one.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(PillListRecyclerViewAdapter.ViewHolder holder, int position) {

        JSONObject item = dataList.get(position);

        if (item != null)
        {

            try {
                // has is false for a key that was put with null, so a null column shows the bare
                // label.
                if (item.has("name")) {
                    holder.tvName.setText(String.format("Name - %s", item.getString("name")));
                }
                else
                    holder.tvName.setText("Name -");

                if (item.has("unit_sample")) {
                    holder.tvUnit.setText(String.format("Unit - %s", item.getString("unit_sample")));
                }
                else
                    holder.tvUnit.setText("Unit -");


                // Both keys must be present. For example, mass "250" and unit "mg" give "Unit Mass
                // : 250 mg".
                if (item.has("unit") && item.has("mass")) {
                    holder.tvMass.setText(String.format("Unit Mass : %s %s", item.getString("mass"),item.getString("unit")));
                }
                else
                    holder.tvMass.setText("Unit Mass :");


                // image holds Base64 text. Without a decodable image the row shows the placeholder,
                // since a recycled view keeps its previous bitmap.
                holder.imgView.setImageResource(R.drawable.no_img_available);
                if(item.has("image"))
                {
                    // A string that is not valid Base64 throws IllegalArgumentException, which the
                    // JSONException catch below does not cover.
                    Bitmap bitmap = decodeBase64(item.getString("image"));
                    if(bitmap != null) {
                        holder.imgView.setImageBitmap(bitmap);
                    }


                }

            }
            catch (JSONException e) {
                // A JSONException stops the remaining fields from being set. The click listeners
                // below still attach because they are outside the try.
                e.printStackTrace();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the row is tapped, not when it is bound, so it
                    // stays current after deletions. It is -1 when the row is no longer in the
                    // adapter.
                    listener.rowDidClicked(holder.getAdapterPosition());
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.deleteClicked(holder.getAdapterPosition());
                }
            });

            holder.updateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.updateClicked(holder.getAdapterPosition());
                }
            });


            if(selectedRow == position) {
                // The explicit white in the other branch resets recycled views that were grey
                // before.
                holder.itemView.setBackgroundColor(Color.parseColor("#d9d9d9"));
            }
            else {
                holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * Input that is not valid Base64 throws IllegalArgumentException. Decoded bytes that are not
     * an image give null.
     */
    public static Bitmap decodeBase64(String input)
    {
        // Base64.DEFAULT accepts input with line breaks, as Android's encoder produces by default.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

    }



    /**
     * Looks up the row's views once per inflated layout, so binds do not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvUnit,tvMass;
        ImageView imgView;
        View rowView, deleteView, updateView;
        SwipeHorizontalMenuLayout sml;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_Name);
            tvUnit = itemView.findViewById(R.id.tv_Unit_sml);
            tvMass = itemView.findViewById(R.id.tv_Mass_sml);
            imgView = itemView.findViewById(R.id.imgView_sml);
            deleteView = itemView.findViewById(R.id.btDelete);
            updateView = itemView.findViewById(R.id.btTrack);
            sml = itemView.findViewById(R.id.sml_samplemass);

        }
    }

    /**
     * There is no bounds check, so an invalid position throws IndexOutOfBoundsException.
     */
    JSONObject getItem( int position) {
        return dataList.get(position);
    }




}
