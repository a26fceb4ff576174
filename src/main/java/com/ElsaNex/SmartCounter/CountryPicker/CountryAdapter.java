/*
 * Backs a region picker that shows one of two lists: fixed names with bundled flag drawables, or
 * JSON country objects whose flags Glide loads from a URL. The constructor builds the local list
 * from one of two parallel-array sets, chosen by a stored login preference, and copies the JSON
 * list into the displayed list. getCount, getItem and getView read whichever list isOnlineData
 * selects, and filter and reload change it. selectRegion is the highlighted position in the shown
 * list; tempSelectRegion is the full-list position that filter maps back from.
 */
package com.ElsaNex.SmartCounter.CountryPicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * The local rows currently shown. filter clears and refills this list from arraylist, so
     * getView positions and selectRegion refer to it, not to the full list.
     */
    private List<CountryObject> regionNamesList = null;

    /**
     * A name's index picks its plain flag in arrImageId and its highlighted flag in
     * arrImageSelectId. All three arrays must keep the same length (44) and order, or the
     * constructor throws ArrayIndexOutOfBoundsException.
     */
    private String[] arrRegions = {"United States","Canada","Canada (français)","Argentina","Chile","Colombia",
            "Costa Rica","Ecuador","Guatemala","México","Panamá",
            "Paraguay","Perú","Puerto Rico","Venezuela","Österreich",
            "België/Belgique/ Belgien/Beldjike (English)","Danmark (engelsk)","Deutschland",
            "Éire (Béarla)","España","Suomi (englanti)","France",
            "Italia","Nederland (Engels)","Norge (engelsk)","Sverige (engelska)",
            "Schweiz",
            "Suisse",
            "Svizzera",
            "United Kingdom",
            "Europe (Other)",
            "Australia","中国","香港 (英語)","India (English)","日本",
            "Malaysia (Bahasa Inggeris)","New Zealand","Pilipinas (Ingles)","Singapore (English)","대한민국","台灣","ประเทศไทย (อังกฤษ)"};
    private int[] arrImageId  = {R.drawable.usa,R.drawable.canada,R.drawable.canada,R.drawable.argentina,R.drawable.chile,R.drawable.colombia,
            R.drawable.costa_rica,R.drawable.ecuador,R.drawable.guatemala,R.drawable.mexico,R.drawable.panama,
            R.drawable.paraguay,R.drawable.peru,R.drawable.puerto_rico,R.drawable.venezuela,R.drawable.austria,
            R.drawable.belgium,R.drawable.denmark,R.drawable.germany,
            R.drawable.ireland,R.drawable.spain,R.drawable.finland,R.drawable.france,
            R.drawable.italy,R.drawable.netherlands,R.drawable.norway,R.drawable.sweden,R.drawable.switzerland,
            R.drawable.switzerland,
            R.drawable.switzerland,
            R.drawable.uk,
            R.drawable.eu,
            R.drawable.australia,R.drawable.china,R.drawable.hongkong,R.drawable.india,R.drawable.japan,
            R.drawable.malaysia,R.drawable.new_zealand,R.drawable.philippines,R.drawable.singapore,R.drawable.korea,R.drawable.taiwan_taipei,R.drawable.thailand};


    private int[] arrImageSelectId  = {R.drawable.usa_select,R.drawable.canada_select,R.drawable.canada_select,R.drawable.argentina_select,R.drawable.chile_select,R.drawable.colombia_select,
            R.drawable.costa_rica_select,R.drawable.ecuador_select,R.drawable.guatemala_select,R.drawable.mexico_select,R.drawable.panama_select,
            R.drawable.paraguay_select,R.drawable.peru_select,R.drawable.puerto_rico_select,R.drawable.venezuela_select,R.drawable.austria_select,
            R.drawable.belgium_select,R.drawable.denmark_select,R.drawable.germany_select,
            R.drawable.ireland_select,R.drawable.spain_select,R.drawable.finland_select,R.drawable.france_select,
            R.drawable.italy_select,R.drawable.netherlands_select,R.drawable.norway_select,R.drawable.sweden_select,R.drawable.switzerland_select,
            R.drawable.switzerland_select,
            R.drawable.switzerland_select,
            R.drawable.uk_select,
            R.drawable.eu_select,
            R.drawable.australia_select,R.drawable.china_select,R.drawable.hongkong_select,R.drawable.india_select,R.drawable.japan_select,
            R.drawable.malaysia_select,R.drawable.new_zealand_select,R.drawable.philippines_select,R.drawable.singapore_select,R.drawable.korea_select,R.drawable.taiwan_taipei_select,R.drawable.thailand_select};

    /**
     * The alternate 15-name set, used when the stored login choice is "ww". It pairs by index with
     * the two _WW image arrays.
     */
    private String[] arrRegions_WW = {"United States","Canada-English","Canada-French","Deutschland",
            "Australia","Belgique","België","Brazil","France","Netherlands","New Zealand",
            "Österreich","United Kingdom","Schweiz","Suisse"};
    private int[] arrImageId_WW  = {R.drawable.usa,R.drawable.canada,R.drawable.canada,R.drawable.germany,
            R.drawable.australia,R.drawable.belgium,R.drawable.belgium,R.drawable.brazil,R.drawable.france,R.drawable.netherlands,
            R.drawable.new_zealand,R.drawable.austria,R.drawable.uk,R.drawable.switzerland,R.drawable.switzerland};


    private int[] arrImageSelectId_WW  = {R.drawable.usa_select,R.drawable.canada_select,R.drawable.canada_select,R.drawable.germany_select,
            R.drawable.australia_select,R.drawable.belgium_select,R.drawable.belgium_select,R.drawable.brazil_select,R.drawable.france_select,R.drawable.netherlands_select,
            R.drawable.new_zealand_select,R.drawable.austria_select,R.drawable.uk_select,R.drawable.switzerland_select,R.drawable.switzerland_select};


    /**
     * The highlighted row's position in the shown list. filter sets it to -1 when the selection is
     * filtered out, and -1 matches no row.
     */
    int selectRegion = 0;
    /**
     * The full local list that filter rebuilds regionNamesList from. It holds the same
     * CountryObject instances, so indexOf can find them by identity.
     */
    private ArrayList<CountryObject> arraylist;

    //Online data
    private ArrayList<JSONObject> dataList;
    /**
     * The online rows currently shown. The constructor copies dataList into it, but reload swaps
     * in the caller's own list, which filter later clears and refills.
     */
    ArrayList<JSONObject> dataListFiltered;
    /**
     * Picks the source for every adapter method: true uses the JSON lists, false the local
     * CountryObject lists.
     */
    Boolean isOnlineData = false;
    /**
     * This keeps the selection's index in the whole list, so that a search can find it again.
     */
    int tempSelectRegion = 0;
    /**
     * dataList must not be null even for local data, because it is copied into dataListFiltered
     * below and ArrayList.addAll(null) throws NullPointerException.
     */
    public CountryAdapter(Context context, int selectRegion, ArrayList<JSONObject> dataList,Boolean isOnlineData) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);

        this.regionNamesList = new ArrayList<CountryObject>();
        this.selectRegion = selectRegion;
        this.tempSelectRegion = selectRegion;
        this.dataList = dataList;
        this.isOnlineData = isOnlineData;

        // Any value other than "ww", including the "abc" default when nothing is stored, selects
        // the 44-entry list.
        SharedPreferences mSharedPrefs = context.getSharedPreferences("smartchefPref", Context.MODE_PRIVATE);
        String loginSel = mSharedPrefs.getString(Constant.PREF_LOGIN, "abc");

        if (loginSel.equals("ww")) {
            for (int i = 0; i < arrRegions_WW.length; i++) {
                CountryObject region = new CountryObject(arrRegions_WW[i], arrImageId_WW[i],arrImageSelectId_WW[i]);
                regionNamesList.add(region);
            }
        } else {
            for (int i = 0; i < arrRegions.length; i++) {
                CountryObject region = new CountryObject(arrRegions[i], arrImageId[i],arrImageSelectId[i]);
                regionNamesList.add(region);
            }
        }

        // A separate copy, so clearing regionNamesList in filter leaves the full set intact.
        arraylist = new ArrayList<CountryObject>();
        arraylist.addAll(regionNamesList);

        //Copy list for search
        dataListFiltered = new ArrayList<>();
        dataListFiltered.addAll(dataList);

    }

    @Override
    public int getCount() {
        if(isOnlineData) {//Online data
            return dataListFiltered.size();
        } else {
            return regionNamesList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if(isOnlineData) {//Online data
            return dataListFiltered.get(position);
        } else {
            return regionNamesList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever filtering changes the shown list.
        return position;
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView name;
        TextView subTitle;
        ImageView image;
        LinearLayout row;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so layout parameters on the XML root are not applied.
            view = inflater.inflate(R.layout.row_item_region, null);
            // Locate the TextViews in the row layout
            holder.name = view.findViewById(R.id.txtRegion);
            holder.subTitle = view.findViewById(R.id.txtSub_Title);
            // Locate the ImageView in the row layout
            holder.image = view.findViewById(R.id.imgRegion);

            holder.row = view.findViewById(R.id.view_row);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (isOnlineData) {//Online data
            JSONObject jsonObject = dataListFiltered.get(position);

            // Visibility is reset on every bind because the local branch hides the subtitle and
            // reload can switch modes on existing rows.
            holder.subTitle.setVisibility(View.VISIBLE);
            try {
                // The subtitle comes from the key matching the device language code, for example
                // "fr", and is empty when the country has no such key.
                String language_code = Locale.getDefault().getLanguage();

                // A missing "en" key throws JSONException. The catch then skips the rest of this
                // row's binding: subtitle, flag and highlight.
                String en_name = jsonObject.getString("en");
                String name = jsonObject.optString(language_code);
                holder.name.setText(en_name);
                holder.subTitle.setText(name);

                String flagImg = "";
                if (jsonObject.has("flag")) {
                    Object flag = jsonObject.get("flag");

                    // An array's first entry is used. An empty array leaves flagImg empty, so the
                    // requested path ends at the media folder with no file name.
                    if (flag instanceof JSONArray) {
                        JSONArray array = jsonObject.getJSONArray("flag");
                        if (array.length() > 0) {
                            flagImg = array.getString(0);
                        }
                    } else if (flag instanceof String) {
                        flagImg = jsonObject.getString("flag");
                    } else {
                        flagImg = jsonObject.getString("flag");
                    }

                    String imgUrl = String.format("https://countrydb.example/media/%s", flagImg);
                    RequestOptions options = new RequestOptions();
                    // The placeholder shows while the image loads and covers the previous flag on
                    // a recycled row.
                    options.placeholder(R.drawable.no_img_available);
                    Glide.with(mContext).load(imgUrl).apply(options).into(holder.image);
                } else {
                    // A recycled row drops the previous country's flag.
                    Glide.with(mContext).clear(holder.image);
                    holder.image.setImageResource(R.drawable.no_img_available);
                }

                // The position is compared within the filtered list, and filter keeps selectRegion
                // on the selected country there.
                if(position == selectRegion) {
                    holder.row.setBackgroundColor(Color.parseColor("#33A5FF"));

                } else {
                    holder.row.setBackgroundColor(Color.TRANSPARENT);
                }

            } catch (JSONException e) {
                // Errors are only printed; the partly bound row is still returned.
                e.printStackTrace();
            }

        } else {//Local Data
            // Set the results into TextViews
            holder.name.setText(regionNamesList.get(position).getRegionName());
            holder.subTitle.setText("");
            holder.subTitle.setVisibility(View.GONE);

            // Local rows show the selection by swapping to the highlighted flag drawable, not by
            // background colour.
            if(position == selectRegion) {
                // Set the results into ImageView
                holder.image.setImageResource(regionNamesList.get(position).getRegionImageSelectedid());

            } else {

                // Set the results into ImageView
                holder.image.setImageResource(regionNamesList.get(position).getRegionImageid());
            }
        }




        return view;
    }

    /**
     * Switches the mode and shows the given list, holding the caller's list by reference. The same
     * entries are appended to dataList rather than replacing it, so the full list that filter
     * searches keeps its earlier entries. selectRegion is stored as both the shown position and
     * the full-list position.
     */
    public void reload(ArrayList<JSONObject> dataListFiltered,Boolean isOnlineData,int selectRegion){
        this.isOnlineData = isOnlineData;
        dataList.addAll(dataListFiltered);
        this.dataListFiltered = dataListFiltered;

        this.selectRegion = selectRegion;
        this.tempSelectRegion = selectRegion;
        notifyDataSetChanged();
    }

    /**
     * Stores the index as both the shown highlight and the full-list selection that filter maps
     * from, then redraws.
     */
    public void didSelectItem(int index){
        this.selectRegion = index;
        this.tempSelectRegion = index;
        notifyDataSetChanged();
    }

    // Filters the list by region name
    public void filter(String charText) {

        // Lower-casing both the query and the names with the default locale makes the substring
        // match case-insensitive.
        charText = charText.toLowerCase(Locale.getDefault());
        if(isOnlineData) { //Online Data

            dataListFiltered.clear();

            if (charText.length() == 0) {
                dataListFiltered.addAll(dataList);
                // The whole list shows the selection at its stored index.
                this.selectRegion = tempSelectRegion;

            } else {
                for (JSONObject obj : dataList) {
                    try {
                        // Entries without "en" are logged and left out of the results; the search
                        // continues.
                        if (obj.getString("en").toLowerCase(Locale.getDefault()).contains(charText)) {
                           dataListFiltered.add(obj);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Log.e(Constant.TEXT_LOG, "filter Error: " + je);
                    }
                }
                // The highlight follows the selected country into the filtered list.
                this.selectRegion = tempSelectRegion < dataList.size() ? dataListFiltered.indexOf(dataList.get(tempSelectRegion)) : -1;
            }

        } else {
            regionNamesList.clear();
            if (charText.length() == 0) {
                regionNamesList.addAll(arraylist);
            } else {
                for (CountryObject region : arraylist) {
                    if (region.getRegionName().toLowerCase(Locale.getDefault()).contains(charText)) {

                        regionNamesList.add(region);
                    }
                }
            }
            // indexOf matches by identity, because CountryObject has no equals and both lists hold
            // the same instances. There is no range check here, so tempSelectRegion has to lie
            // within arraylist. An empty query gives back tempSelectRegion itself.
            this.selectRegion = regionNamesList.indexOf(arraylist.get(tempSelectRegion));
        }
        // Redraws with the rebuilt list and the moved highlight.
        notifyDataSetChanged();
    }
}
