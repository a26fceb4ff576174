/*
 * Drives the app's left navigation drawer through the shared test base and checks what each row
 * does: links, unit and screen settings, scale commands, navigation, and the region and language
 * pickers. The private helpers open the drawer as a guest and then find row views by adapter
 * position. Each test begins from a fresh start, either as a guest or with a paired scale. Region
 * tests also build CountryAdapter directly, so its online mode, its filter and the shorter list
 * for the "ww" login can be checked without the dialog.
 */
package com.ElsaNex.SmartCounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ElsaNex.SmartCounter.CountryPicker.CountryAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MenuTest extends AppTestBase {

    /**
     * Leaves the drawer open on the counter screen; every drawer test calls this first, after
     * startAsGuest.
     */
    private void openMenu() {
        // The welcome button shows the guest warning, so the positive button must be pressed
        // before the counter's menu button can be reached.
        tap(R.id.btn_letsCounts_welcome);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the guest warning
        tapAndDraw(R.id.btnMenu_counter);
        // tapAndDraw lets the open animation finish, so the drawer reports open here.
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.drawer_list);
        // A ListView only has child views for rows that are laid out, and those children are
        // indexed from the first visible row. The adapter position is shifted by that offset; a
        // row that is not laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position, int viewId) {
        row(position).findViewById(viewId).performClick();
        // Clicks may post work to the main looper, so idle runs it before the caller checks the
        // result.
        idle();
    }

    private String rowButton(int position) {
        // Reads the label of the row's shared button widget, which shows the row's current
        // setting.
        return ((Button) row(position).findViewById(R.id.btnButton)).getText().toString();
    }

    /** Each drawer row does its action. */
    @Test
    public void drawerRowsDoTheirActions() throws Exception {
        // A paired SC02 lets the timer, buzzer and transmission rows send real commands over the
        // scale link.
        pairScale("SC02");
        startAsGuest();
        waitFor("connected", () -> activity.isConnected);
        openMenu();
        // The drawer adapter holds 15 entries; the positions used below depend on that order.
        assertEquals(15, ((ListView) activity.findViewById(R.id.drawer_list)).getCount());

        tapRow(1, R.id.tvName_snackbar_row);
        // Rows 1 and 2 open the browser with an ACTION_VIEW intent, taken from the shadow's queue
        // of started activities.
        Intent offers = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offers.getAction());
        assertEquals("https://shop.example/special-offers/", offers.getDataString());
        tapRow(2, R.id.tvName_snackbar_row);
        assertEquals("https://shop.example/scale/", shadowOf(activity).getNextStartedActivity().getDataString());
        tapRow(3, R.id.tvName_snackbar_row);
        assertEquals(Constant.TEXT_COMING_SOON, ShadowToast.getTextOfLatestToast());

        // The third segment of the unit row selects unit type 2, which is shown as "lb" and stored
        // in the app preferences so it lasts past a restart.
        tapRow(5, R.id.btn_seg_3);
        assertEquals(2, activity.currentUnitType);
        assertEquals("lb", text(R.id.tv_Unit_SampleMass));
        assertEquals(2, activity.getSharedPreferences(Constant.APP_PREF, 0).getInt("com.ElsaNex.SmartCounter_last_unit", 0));

        assertEquals("off", rowButton(6));
        tapRow(6, R.id.btnButton);
        // An extra idle lets the window flag change that follows the toggle take effect.
        idle();
        assertEquals("on", rowButton(6));
        // Switching the row on sets FLAG_KEEP_SCREEN_ON on the activity window itself, not only on
        // a view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        tapRow(7, R.id.btn_seg_s3);
        // command reads what the app wrote to the scale. The timer, buzzer and transmission
        // segments each send their own word.
        assertEquals("timer3", command(6));
        tapRow(8, R.id.btnButton);
        assertEquals("buzzer", command(6));
        tapRow(9, R.id.btn_seg_t2);
        assertEquals("transmission2", command(13));
        // The version row is checked by position 13 while the tests tap the rows around it.
        assertEquals("1.14(14)", ((TextView) row(13).findViewById(R.id.txtVersion)).getText().toString());
        tapRow(14, R.id.btnButton);
        assertEquals(Constant.TEXT_COMING_SOON, ShadowToast.getTextOfLatestToast());

        // Row 12 navigates to the scale test screen. Back returns to the counter so that row 4 can
        // be tapped on the same drawer.
        tapRow(12, R.id.btnButton);
        assertEquals(R.id.scaleTestFragment, destination());
        activity.onBackPressed();
        idle();
        tapRow(4, R.id.tvName_snackbar_row);
        assertEquals(R.id.chatActivity, destination());
        // Drawing frames lets the close animation finish after navigation.
        drawFrames();
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // The scale stream is closed before the activity is torn down.
        toApp.close();

        controller.pause().stop().destroy();
        // A new activity is built from the same preferences, so the keep-screen-on flag must be
        // restored from the stored setting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private CountryAdapter regionAdapter() {
        // The adapter is read again on each call because filtering changes what it holds.
        return (CountryAdapter) ((ListView) dialog().findViewById(R.id.listview_region)).getAdapter();
    }

    /** The region picker filters, stores the picked region, shows it and marks it again. */
    @Test
    public void regionPickerFiltersStoresAndMarks() {
        startAsGuest();
        openMenu();
        // With nothing stored, the region row shows the default region.
        assertEquals("United States", rowButton(10));
        tapRow(10, R.id.btnButton);
        EditText search = dialog().findViewById(R.id.tfSearch_region);
        search.setText("zzz");
        assertEquals(0, regionAdapter().getCount());
        // The search is not case sensitive: "deutsch" matches the entry "Deutschland", while "zzz"
        // matches nothing.
        search.setText("deutsch");
        assertEquals(1, regionAdapter().getCount());
        ListView list = dialog().findViewById(R.id.listview_region);
        // populateItems creates the child views so the filtered row can be clicked as child 0.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("Deutschland", activity.getSharedPreferences(Constant.APP_PREF, 0).getString(Constant.PREF_COUNTRY, ""));
        assertEquals("Deutschland", rowButton(10));

        // Reopening the picker gives an unfiltered list in which Deutschland sits at position 18.
        // The stored region is drawn with its "_select" flag image.
        tapRow(10, R.id.btnButton);
        View germany = regionAdapter().getView(18, null, new FrameLayout(activity));
        assertEquals("Deutschland", ((TextView) germany.findViewById(R.id.txtRegion)).getText().toString());
        assertEquals(R.drawable.germany_select,
                shadowOf(((ImageView) germany.findViewById(R.id.imgRegion)).getDrawable()).getCreatedFromResId());
    }

    /** The adapter's online mode reloads country JSON, filters, and shows the device language. */
    @Test
    public void regionAdapterOnlineMode() throws Exception {
        // The default locale decides which JSON key is used for the subtitle, so French makes "fr"
        // the second language.
        Locale.setDefault(Locale.FRENCH);
        Context context = RuntimeEnvironment.getApplication();
        // The adapter starts from an empty list; reload then replaces its contents with the JSON
        // objects.
        CountryAdapter adapter = new CountryAdapter(context, 0, new ArrayList<>(), false);
        ArrayList<JSONObject> countries = new ArrayList<>();
        // The flag is given as a string here and as a JSON array for France; both forms must load
        // without error.
        countries.add(new JSONObject().put("en", "Germany").put("fr", "Allemagne").put("flag", "de.png"));
        countries.add(new JSONObject().put("en", "France").put("fr", "France").put("flag", new JSONArray().put("fr.png")));
        countries.add(new JSONObject().put("en", "Japan").put("flag", "jp.png"));
        adapter.reload(countries, true, 0);
        assertEquals(3, adapter.getCount());

        View germany = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Germany", ((TextView) germany.findViewById(R.id.txtRegion)).getText().toString());
        assertEquals("Allemagne", ((TextView) germany.findViewById(R.id.txtSub_Title)).getText().toString());
        // In these tests the flag view shows the no-image placeholder drawable.
        assertEquals(R.drawable.no_img_available,
                shadowOf(((ImageView) germany.findViewById(R.id.imgRegion)).getDrawable()).getCreatedFromResId());
        // Germany's view is passed in to be reused. Japan has no "fr" key, so the subtitle must be
        // cleared rather than left as "Allemagne".
        View japan = adapter.getView(2, germany, new FrameLayout(context));
        assertEquals("Japan", ((TextView) japan.findViewById(R.id.txtRegion)).getText().toString());
        assertEquals("", ((TextView) japan.findViewById(R.id.txtSub_Title)).getText().toString());

        // "fra" matches only France, in both its English and French names. An empty filter brings
        // back all 3 entries.
        adapter.filter("fra");
        assertEquals(1, adapter.getCount());
        adapter.filter("");
        assertEquals(3, adapter.getCount());
    }

    /** The chosen language is stored, shown in the menu and used by the unit list. */
    @Test
    public void languagePickerTranslatesTheUnitList() {
        startAsGuest();
        openMenu();
        // Row 11 opens a plain AlertDialog list; position 1 is French, stored as code "fr" and
        // shown as "Français".
        tapRow(11, R.id.btnButton);
        ListView languages = ((AlertDialog) dialog()).getListView();
        shadowOf(languages).populateItems();
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        idle();
        assertEquals("fr", activity.getSharedPreferences(Constant.APP_PREF, 0).getString(Constant.PREF_LANG_CODE, ""));
        assertEquals("Français", rowButton(11));

        // The drawer is closed without animation, and back returns to the welcome screen, whose
        // counter button opens the counter again with the new language.
        activity.drawerLayout.closeDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        idle();
        tap(R.id.btn_letsCounts_welcome);
        tap(R.id.btnUnitChange_smartcounter);
        ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The unit list is built from the stored language, so its entry 5 comes out in French.
        assertEquals("ml (eau)", units.getAdapter().getItem(5));
    }

    /** The "ww" login gives the shorter region list. */
    @Test
    public void wwLoginGivesShorterRegionList() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a stored login the full list holds 44 regions.
        assertEquals(44, new CountryAdapter(context, 0, new ArrayList<>(), false).getCount());
        // commit writes the login at once, before the second adapter reads it in its constructor.
        context.getSharedPreferences("smartchefPref", Context.MODE_PRIVATE).edit().putString(Constant.PREF_LOGIN, "ww").commit();
        CountryAdapter ww = new CountryAdapter(context, 0, new ArrayList<>(), false);
        // The "ww" login narrows the list to 15 regions, and filtering works inside that list:
        // "bra" leaves 1.
        assertEquals(15, ww.getCount());
        ww.filter("bra");
        assertEquals(1, ww.getCount());
    }
}
