/*
 * Robolectric tests that walk the app from the sign-in destination to the welcome screen and
 * onward, checking the current navigation destination id after each tap. Helpers inherited from
 * AppTestBase start the activity, tap views by id or text and report the destination. A guest
 * session is the entry point for the later tests. One test also renders the whole window to a PNG
 * file.
 */
package com.ElsaNex.SmartCounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing a view into a bitmap produce real pixels, which the
 * screenshot written by writeScreenshot needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    /** The start command of the README: draws the welcome screen to target/screenshots. */
    @Test
    public void guestReachesWelcomeAndBackReturnsToSignIn() throws Exception {
        start();
        assertEquals(R.id.loginFragment, destination());
        tapText("Continue as guest");
        // The continue-as-guest handler sets this flag before it navigates to the welcome screen.
        assertTrue(activity.isGuestUser);
        assertEquals(R.id.welcomeFragment, destination());
        int[] buttons = {R.id.btn_letsCounts_welcome, R.id.btn_pillCounting_welcome, R.id.btn_onlineShopping_welcome,
                R.id.btn_Tutorial_welcome, R.id.btn_SuportCommunity_welcome, R.id.btn_ScaleTest_welcome};
        // Each of the six welcome buttons must be shown and carry a non-empty label.
        for (int id : buttons) {
            Button button = screen().getView().findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.getText().length() > 0);
        }
        // The decor view covers the whole window, so the image includes everything drawn on
        // screen.
        writeScreenshot(activity.getWindow().getDecorView(), new File("target/screenshots/main_activity.png"));

        tap(R.id.btnBack_welcome);
        assertEquals(R.id.loginFragment, destination());
    }

    @Test
    public void onlineShoppingAndTutorialOpenTheirPages() {
        startAsGuest();
        tap(R.id.btn_onlineShopping_welcome);
        // Robolectric's getNextStartedActivity removes the intent it returns, so the later call
        // sees only the tutorial's intent.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://vendor.example/special-offers/", shop.getDataString());
        tap(R.id.btn_Tutorial_welcome);
        assertEquals("http://vendor.example/counting-scale-tutorial/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportCommunityAndScaleTestOpenTheirScreens() {
        startAsGuest();
        tap(R.id.btn_SuportCommunity_welcome);
        assertEquals(R.id.chatActivity, destination());
        assertTrue(findText(screen().getView(), "Support community (stand-in)") != null);
        tapText("Back");
        assertEquals(R.id.welcomeFragment, destination());
        tap(R.id.btn_ScaleTest_welcome);
        assertEquals(R.id.scaleTestFragment, destination());
        // The system back action also returns to welcome, while the Back button earlier leaves
        // through navigateUp.
        activity.onBackPressed();
        assertEquals(R.id.welcomeFragment, destination());
    }

    /**
     * The bitmap takes the view's laid-out size, and createBitmap throws if either side is zero.
     * mkdirs creates any missing parent folders, and PNG is lossless, so the quality value of 100
     * has no effect.
     */
    static void writeScreenshot(View root, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }
}
