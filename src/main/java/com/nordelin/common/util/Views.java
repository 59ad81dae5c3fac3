package com.nordelin.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nordelin.common.Log;
import com.nordelin.common.VersionCode;

/**
 * Additional utilities to help with Views.
 */
public class Views {

    /**
     * Removes the provided View from its parent.
     *
     * @param view View to be removed from its parent.
     */
    public static void removeFromParent(View view) {
        // Nothing to do for a null or detached view.
        if (view == null || view.getParent() == null)
            return;

        // Only a ViewGroup parent can remove a child; other parent types leave the view attached.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Determine if an activity supports hardware acceleration by inspecting its window for the
     * WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED flag. If that flag is not set, use
     * getPackageManager().getActivityInfo(component, 0), and check the
     * ActivityInfo.flags field for the ActivityInfo.FLAG_HARDWARE_ACCELERATED bit.
     *
     * @param activity Activity to inspect window flags.
     *
     * @return true if this activity supports hardware acceleration, false otherwise
     */

    public static boolean hasHardwareAcceleration(Activity activity) {
        // Has HW acceleration been enabled manually in the current window?
        Window window = activity.getWindow();
        if (window != null) {
            // A flag set on the window at runtime wins; otherwise the manifest setting below
            // decides.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        }

        // Has HW acceleration been enabled in the manifest?
        try {
            // The lookup is for this activity's own component, so NameNotFoundException is not
            // expected.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return ((activityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d("getActivityInfo(self) should not fail");
            // A failed lookup is reported as no acceleration.
            return false;
        }
    }

    /**
     * Set a View's background to a Drawable.
     *
     * @param view View that will have a new background drawable.
     * @param backgroundDrawable Drawable to set as background.
     */
    public static void setBackground(View view, Drawable backgroundDrawable) {
        // setBackground exists only from Jelly Bean on; older releases need setBackgroundDrawable.
        if (VersionCode.currentApiLevel().isAtLeast(VersionCode.JELLY_BEAN)) {
            setBackgroundNewApi(view, backgroundDrawable);
        }
        else {
            view.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * TargetApi only quiets the lint API check; the caller ensures this runs on Jelly Bean or
     * newer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundNewApi(View view, Drawable backgroundDrawable) {
        view.setBackground(backgroundDrawable);
    }

    /**
     * Draw a border around a View.
     *
     * @param view View that will have a border added to it.
     * @param borderThickness The thickness of the border line.
     * @param borderColor The border line color.
     * @param backgroundColor The fill color of the View.
     */
    public static void setBorder(View view, int borderThickness, int borderColor, int backgroundColor) {
        // A new drawable is built on each call and replaces any existing background.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // setStroke takes the thickness in pixels, not density-independent units.
        shape.setStroke(borderThickness, borderColor);
        shape.setColor(backgroundColor);

        Views.setBackground(view, shape);
    }
}
