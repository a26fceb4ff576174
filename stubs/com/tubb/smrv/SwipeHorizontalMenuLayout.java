package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the SwipeMenuRecyclerView library's swipe row, which Maven Central does not serve:
 * a plain horizontal row that shows its content and its menu buttons side by side, with no swipe.
 */
public class SwipeHorizontalMenuLayout extends LinearLayout {

    public SwipeHorizontalMenuLayout(Context context) {
        super(context);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
