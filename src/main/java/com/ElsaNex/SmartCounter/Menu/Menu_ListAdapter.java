/*
 * Backs a settings ListView whose rows are appended in order through addItem or
 * addSectionHeaderItem. Header positions are recorded in a TreeSet, and getItemViewType uses it to
 * split rows into two view types. getView then picks a layout and click behaviour from the row's
 * absolute position, so the order in which items are added must match the hard-coded positions.
 * Taps are forwarded to the MenuListener, opened as Custom Tabs pages, or answered with a toast.
 * Some button labels are read from the private preferences file each time a row is bound.
 */
package com.ElsaNex.SmartCounter.Menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ElsaNex.SmartCounter.BuildConfig;
import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class Menu_ListAdapter extends BaseAdapter {

    public static class ViewHolder {

        public TextView textView;

    }

    private LayoutInflater mInflater;

    /**
     * Every row in display order, headers and items alike; a row's index here is the position that
     * getView branches on.
     */
    private ArrayList<MenuObject> mData = new ArrayList<>();

    /**
     * Positions in mData that hold headers, recorded as each header is appended.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private ArrayList<Button> buttonList = null;

    /**
     * Opened once in the constructor from Constant.APP_PREF and read at bind time for the
     * auto-lock label.
     */
    private SharedPreferences preferences;

    /**
     * Read once at construction; null when Constant.PREF_LOGIN has no stored value.
     */
    String strLoginCompanySel;

    private Context context;
    private MenuListener menuListener;

    /**
     * View type ids must stay below getViewTypeCount, which is why that count is 2.
     */
    private final static int TYPE_ITEM = 0;

    private final static int TYPE_HEADER = 1;

    /**
     * menuListener must be non-null, because the click handlers call it directly without a check.
     */
    public Menu_ListAdapter(Context context, MenuListener menuListener) {

        this.context = context;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        preferences = context.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        strLoginCompanySel = preferences.getString(Constant.PREF_LOGIN, null);

        this.menuListener = menuListener;
    }

    /**
     * Appends a regular row at the next position and refreshes the list; since getView branches on
     * position, adding rows out of order changes which handler each row gets.
     */
    public void addItem(final MenuObject item) {

        mData.add(item);
        notifyDataSetChanged();

    }

    /**
     * Records the index the header was just appended at: with three rows already present it lands
     * at position 3, so getItemViewType(3) returns TYPE_HEADER.
     */
    public void addSectionHeaderItem(final MenuObject item) {

        mData.add(item);
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // Any position not recorded as a header is treated as an item.
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {

        // ListView requires every value returned by getItemViewType to be below this count.
        return 2;
    }

    @Override
    public int getCount() {

        return mData.size();
    }

    @Override
    public MenuObject getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the row id; ids stay stable because mData is only ever appended
        // to.
        return position;
    }

    /**
     * convertView is ignored and a new view is inflated on every call; inflating with a null root
     * means the parent's layout params are not applied to the row's root view.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        int rowType = getItemViewType(position);

        if (rowType == TYPE_ITEM) {
            // Rows 1-4 are plain text links
            if(position == 1 ||
                    position == 2 ||
                    position == 3 ||
                    position == 4) {

                // The listener is attached to the label TextView itself, so only the text area
                // responds to taps.
                convertView = mInflater.inflate(R.layout.row_item_label, null);

                TextView txView = convertView.findViewById(R.id.tvName_snackbar_row);
                txView.setText(mData.get(position).getName());

                txView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // position is final and captured, so each listener branches on the row it
                        // was bound for: 1 and 2 open web pages, 4 forwards to chat support, and 3
                        // falls through to the coming-soon toast.
                        if(position == 1) {
                            // The page opens in a Custom Tab whose toolbar is tinted with the app
                            // theme colour; parseColor throws IllegalArgumentException if that
                            // constant is not a valid colour string.
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(Color.parseColor(Constant.App_ColorTheme));
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(context, Uri.parse("https://shop.example/special-offers/"));
                        }
                        else if(position == 2) {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(Color.parseColor(Constant.App_ColorTheme));
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(context, Uri.parse("https://shop.example/scale/"));
                        }
                        else if(position == 4) {
                            menuListener.chatSupportClicked();
                        } else {
                            // Reached only for position 3, since the outer check admits 1 to 4 and
                            // positions 1, 2 and 4 are handled above.
                            Toast.makeText(context.getApplicationContext(), Constant.TEXT_COMING_SOON, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            } else if (position == 5) {

                // Default-unit row: its four segment buttons pass indexes 1 to 4 to
                // defaultUnitClicked, and the adapter sets no selection state on them.
                convertView = mInflater.inflate(R.layout.row_item_segment_unit, null);

                TextView textView = convertView
                        .findViewById(R.id.txtTitle);
                textView.setText(mData.get(position).getName());

                Button btnSeg1 = convertView.findViewById(R.id.btn_seg_1);
                Button btnSeg2 = convertView.findViewById(R.id.btn_seg_2);
                Button btnSeg3 = convertView.findViewById(R.id.btn_seg_3);
                Button btnSeg4 = convertView.findViewById(R.id.btn_seg_4);

                btnSeg1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.defaultUnitClicked(1);
                    }
                });

                btnSeg2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.defaultUnitClicked(2);
                    }
                });

                btnSeg3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.defaultUnitClicked(3);
                    }
                });

                btnSeg4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.defaultUnitClicked(4);
                    }
                });
            } else if(position == 7) {
                // The shut-off timer row follows the same pattern, sending segments 1 to 4 to
                // shutOffTimerClicked.
                convertView = mInflater.inflate(R.layout.row_item_segment_shutofftime, null);

                TextView textView_S = convertView
                        .findViewById(R.id.txtTitle);
                textView_S.setText(mData.get(position).getName());

                Button btnSeg1_S = convertView.findViewById(R.id.btn_seg_s1);
                Button btnSeg2_S = convertView.findViewById(R.id.btn_seg_s2);
                Button btnSeg3_S = convertView.findViewById(R.id.btn_seg_s3);
                Button btnSeg4_S = convertView.findViewById(R.id.btn_seg_s4);

                btnSeg1_S.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.shutOffTimerClicked(1);
                    }
                });

                btnSeg2_S.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.shutOffTimerClicked(2);
                    }
                });

                btnSeg3_S.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.shutOffTimerClicked(3);
                    }
                });

                btnSeg4_S.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.shutOffTimerClicked(4);
                    }
                });
            } else if(position == 9) {
                // The transmission row has only two segments, passing 1 or 2 to
                // transmissionModeClicked.
                convertView = mInflater.inflate(R.layout.row_item_segment_transmission, null);

                TextView textView_S = convertView
                        .findViewById(R.id.txtTitle);
                textView_S.setText(mData.get(position).getName());

                Button btnSeg1_T = convertView.findViewById(R.id.btn_seg_t1);
                Button btnSeg2_T = convertView.findViewById(R.id.btn_seg_t2);

                btnSeg1_T.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.transmissionModeClicked(1);
                    }
                });

                btnSeg2_T.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuListener.transmissionModeClicked(2);
                    }
                });

            } else if (position == 13) {

                // The version row has no click handler; it shows the build's version name followed
                // by the version code in parentheses.
                convertView = mInflater.inflate(R.layout.row_item_version, null);

                TextView textViewTitle = convertView
                        .findViewById(R.id.txtTitleV);

                TextView textViewVersion = convertView
                        .findViewById(R.id.txtVersion);

                textViewTitle.setText(mData.get(position).getName());
                textViewVersion.setText(String.format("%s(%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

            } else {

                // Every other item position gets a title and one rounded button; only positions 6,
                // 8, 10, 11, 12 and 14 attach a click listener, so any other item position that
                // lands here shows a button that does nothing.
                convertView = mInflater.inflate(R.layout.row_item_buttons, null);

                TextView textView = convertView
                        .findViewById(R.id.txtTitleButton);
                textView.setText(mData.get(position).getName());

                final Button button = convertView.findViewById(R.id.btnButton);

                // The one-argument overload builds a fresh background, so it does not depend on
                // the button's existing drawable type.
                setRoundedDrawable(button);

                if(position == 6) {

                    // The label shows the stored flag at bind time, and a missing key shows off; a
                    // tap only notifies the listener, so the label changes when this row is bound
                    // again.
                    boolean isPreventAutoLock = preferences.getBoolean(Constant.PREF_PREVENTAUTOLOCK, false);

                    if (isPreventAutoLock) {
                        button.setText("on");
                    } else {
                        button.setText("off");
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuListener.preventPhoneLockWhileActiveClicked();
                        }
                    });
                } else if(position == 14) {

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position 14 only shows the coming-soon toast.
                            Toast.makeText(context.getApplicationContext(), Constant.TEXT_COMING_SOON, Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if(position == 8) {

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuListener.buzzerControlClicked();
                        }
                    });
                } else if(position == 10) {

                    // Both a missing and an empty stored country fall back to United States.
                    SharedPreferences prefs = context.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
                    String strCountry = prefs.getString(Constant.PREF_COUNTRY, null);

                    if(strCountry != null) {
                        if(strCountry.isEmpty()) {
                            button.setText("United States");
                        } else {
                            button.setText(strCountry);
                        }
                    } else {
                        button.setText("United States");
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuListener.regionClicked();
                        }
                    });
                } else if(position == 11) {

                    SharedPreferences prefs = context.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
                    // Both a missing and an empty stored language fall back to English.
                    String language = prefs.getString(Constant.PREF_LANG, null);

                    if(language != null) {
                        if(language.isEmpty()) {
                            button.setText("English");
                        } else {
                            button.setText(language);
                        }
                    } else {
                        button.setText("English");
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuListener.languageClicked();
                        }
                    });

                } else if(position == 12) {
                    // The scale test row has a fixed label instead of a stored value.
                    button.setText("Launch Test");

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuListener.scaleTestClicked();
                        }
                    });
                }
            }

        } else if (rowType == TYPE_HEADER) {

            // This branch wins for any position recorded in sectionHeader, even one that an item
            // branch above would otherwise match; header rows get only a label.
            convertView = mInflater.inflate(R.layout.row_item_header, null);

            TextView textView = convertView
                    .findViewById(R.id.textSeparator);
            textView.setText(mData.get(position).getName());

        }

        // getItemViewType returns only the two handled types, so convertView has always been
        // replaced by a newly inflated view by this point.
        return convertView;
    }

    /**
     * Restyles the existing background in place, so that background must already be a
     * GradientDrawable or the cast throws ClassCastException. The stroke width of 5 and corner
     * radius of 80 are in pixels, and the text takes the same colour as the outline.
     */
    public static void setRoundedDrawable(Button mbutton, String color) {

        GradientDrawable shape = (GradientDrawable)mbutton.getBackground();
        shape.setStroke(5, Color.parseColor(color));
        shape.setCornerRadius(80);
        mbutton.setTextColor(Color.parseColor(color));

    }

    /**
     * Builds a new rectangle per call with 80 px corners and a 5 px grey outline, so buttons
     * styled this way never share one drawable.
     */
    public static void setRoundedDrawable(View mView) {

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(80);
        shape.setStroke(5, Color.parseColor("#5E5F5E"));
        mView.setBackgroundDrawable(shape);

    }

}
