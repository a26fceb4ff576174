/*
 * Builds the app's start screen by inflating a layout of six coloured buttons and a back button,
 * then wiring each one to a destination. Two buttons open web pages in a Custom Tab styled with
 * the app theme colour. The others move through the Navigation component to the counting,
 * scale-test or chat screens, or back up the stack. The NavController is assigned only in
 * onViewCreated, after onCreateView has attached listeners that use it, so those listeners read
 * the field when clicked rather than when created.
 */
package com.ElsaNex.SmartCounter.SmartCounter;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.IDUtils.IDUtilityManager;
import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;

public class WelcomeFragment extends Fragment {
    View rootView;
    MainActivity activity;
    /**
     * Bound once in onCreateView; the pill and object buttons get their click listeners later, in
     * onViewCreated.
     */
    Button btnObjectCounting,btnPillCounting, btnOnlineShopping, btnSupportCommunity, btnTutorial, btnScaleTest;
    ImageButton btnBack;

    /**
     * Null until onViewCreated runs; anonymous listeners read this field on each click, so a click
     * delivered before assignment would fail.
     */
    NavController navController;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (MainActivity) getActivity();

        btnObjectCounting = rootView.findViewById(R.id.btn_letsCounts_welcome);
        btnPillCounting = rootView.findViewById(R.id.btn_pillCounting_welcome);

        btnOnlineShopping = rootView.findViewById(R.id.btn_onlineShopping_welcome);
        btnTutorial = rootView.findViewById(R.id.btn_Tutorial_welcome);
        btnSupportCommunity = rootView.findViewById(R.id.btn_SuportCommunity_welcome);
        btnScaleTest = rootView.findViewById(R.id.btn_ScaleTest_welcome);

        // Each button's drawable is tinted with its own hex colour string, so every button on this
        // screen shows a distinct colour.
        IDUtilityManager.colorDrawable(btnPillCounting, "#CC3300");
        IDUtilityManager.colorDrawable(btnObjectCounting, "#003399");
        IDUtilityManager.colorDrawable(btnOnlineShopping, "#53B900");
        IDUtilityManager.colorDrawable(btnTutorial, "#FA8908");
        IDUtilityManager.colorDrawable(btnSupportCommunity, "#7C3CEC");
        IDUtilityManager.colorDrawable(btnScaleTest, "#35A352");

        // The back button pops this screen off the navigation stack rather than finishing the
        // activity.
        rootView.findViewById(R.id.btnBack_welcome).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navController.navigateUp();
            }
        });

        btnOnlineShopping.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh builder is made per click: the tab slides in from the right on open and
                // uses the platform slide animations on exit.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(activity, android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

                // Color.parseColor throws IllegalArgumentException if the theme constant is not a
                // valid colour string, which would crash the click.
                builder.setToolbarColor(Color.parseColor(Constant.App_ColorTheme));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(activity, Uri.parse("https://vendor.example/special-offers/"));
            }
        });

        // Same Custom Tab setup as the shopping button; only the launched page differs.
        btnTutorial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(activity, android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

                builder.setToolbarColor(Color.parseColor(Constant.App_ColorTheme));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(activity, Uri.parse("http://vendor.example/counting-scale-tutorial/"));
            }
        });

        // Both navigate calls use action IDs defined from the welcome destination, so they only
        // work while this fragment is the current destination.
        btnSupportCommunity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navController.navigate(R.id.action_welcomeFragment_to_chatActivity);
            }
        });

        btnScaleTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navController.navigate(R.id.action_welcomeFragment_to_scaleTestFragment);
            }
        });

        return rootView;
    }
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v,savedInstanceState);

         // Finds the controller from this fragment's view; every navigation listener in the class
         // depends on this assignment.
         navController = Navigation.findNavController(v);

        btnPillCounting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navController.navigate(R.id.action_welcomeFragment_to_pillListFragment);
            }
        });

        btnObjectCounting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                navController.navigate(R.id.action_welcomeFragment_to_smartCounterFragment);
            }
        });

        // Makes the root view focusable in touch mode and gives it focus, so no child button
        // starts out focused.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

}
