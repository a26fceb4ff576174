package com.ElsaNex.SmartCounter.StandIn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;

/**
 * Stand-in screen for the destinations whose services can't be had here: sign-in
 * (loginFragment), the support chat (chatActivity) and the scale test device (scaleTestFragment).
 * It shows the destination's title. The sign-in stand-in takes a user id and "Sign in" stores it
 * under Constant.App_User_ID as a member, unchecked, as no sign-in service is here; it also offers
 * "Continue as guest". The others show a Back button.
 */
public class StandInFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NavController navController = NavHostFragment.findNavController(this);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        TextView title = new TextView(getContext());
        title.setText(getArguments().getString("title") + " (stand-in)");
        title.setTextSize(24);
        title.setTextColor(0xFF000000);
        layout.addView(title);

        Button button = new Button(getContext());
        layout.addView(button);
        if (navController.getCurrentDestination().getId() == R.id.loginFragment) {
            final EditText userId = new EditText(getContext());
            userId.setHint("User id");
            layout.addView(userId, 1);
            Button signIn = new Button(getContext());
            signIn.setText("Sign in");
            signIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getActivity().getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE).edit()
                            .putString(Constant.App_User_ID, userId.getText().toString()).apply();
                    ((MainActivity) getActivity()).isGuestUser = false;
                    navController.navigate(R.id.welcomeFragment);
                }
            });
            layout.addView(signIn, 2);
            button.setText("Continue as guest");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) getActivity()).isGuestUser = true;
                    navController.navigate(R.id.welcomeFragment);
                }
            });
        } else {
            button.setText("Back");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    navController.navigateUp();
                }
            });
        }
        return layout;
    }
}
