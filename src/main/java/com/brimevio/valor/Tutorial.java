/*
 * Tracks the tutorial's progress in static state shared by every screen, and saves it in the
 * "Settings" shared preferences under "tutorial_complete" and "tutorial_step". init must run
 * first, because setComplete and stepComplete write through the context it stores. setOrder and
 * setStepsInfo then supply the step sequence and the text for each step. stepComplete moves the
 * current step along that sequence, getCurrentDescription reads the text for it, and adjustArrow
 * places a pointer view based on the step and on the activity showing it.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class Tutorial {
    public static final int TUTORIAL_CITY_OVERVIEW = 1;
    public static final int TUTORIAL_CITY_HALL_PLUS_LUMBERMILL = 2;
    public static final int TUTORIAL_SPEED_UP = 3;
    public static final int TUTORIAL_MAP = 4;
    public static final int TUTORIAL_RALLY_POINT = 5;
    public static final int TUTORIAL_STORE = 6;
    public static final int TUTORIAL_QUESTS = 7;
    public static final int TUTORIAL_FINISH = 16;
    public static final int TUTORIAL_COMPLETE = 17;
    public static final String STEP_TWO_BUILDING = "b_c";
    /**
     * Step ID now shown; stays 0 when init finds the tutorial already complete, or before init
     * runs.
     */
    private static int mCurrentStep;
    /**
     * Step IDs in play order; the toString of each entry must parse as an int.
     */
    private static ArrayList<Object> mOrder;
    /**
     * Data for each step, keyed by the step number as a string, e.g. "5"; getCurrentDescription
     * reads its "descr" entry.
     */
    private static HashMap<String, HashMap<String, Object>> mStepsInfo;
    private static boolean mComplete;
    private static Context mContext;
    /**
     * Screen positions used by adjustArrow; this class never assigns them, so they hold 0 unless
     * another class does.
     */
    public static int topMenuBarY;
    public static int cityHallButtonX;
    public static int questButtonX;
    /**
     * Half the width of the first animation frame, used to centre the arrow; it is computed only
     * when init finds the tutorial unfinished.
     */
    private static int tutorialArrowHalfWidth;

    // Loads the saved tutorial state
    public static void init(Context context) {
        mContext = context;
        mComplete = (mContext.getSharedPreferences("Settings",
                Context.MODE_PRIVATE)).getBoolean("tutorial_complete", false);
        // A finished tutorial skips loading the step and the arrow width, so both keep their
        // earlier values (0 on first run).
        if (!mComplete) {
            // With no stored step, the tutorial starts at 1, TUTORIAL_CITY_OVERVIEW.
            int current_step = (mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE))
                    .getInt("tutorial_step", 1);
            mCurrentStep = current_step;
            tutorialArrowHalfWidth = ImageManager.getImageRect(context, "tutorial_arrow_anim_1")
                    .width()
                    / 2;
        }
    }

    public static String getCurrentDescription() {

        // Nothing is returned until setStepsInfo has supplied data, even for step 2.
        if (mStepsInfo != null) {

            // Step 2 takes its text from the translation table instead of from the steps data.
            if (mCurrentStep == TUTORIAL_CITY_HALL_PLUS_LUMBERMILL) {
                return Translator
                        .translate("tutorial_step_two");
            } else {
                // Step 5, for example, is looked up under "5"; a missing step or a missing "descr"
                // gives null.
                HashMap<String, Object> stepInfo = mStepsInfo.get("" + mCurrentStep);
                if (stepInfo != null) {
                    Object descr = stepInfo.get("descr");
                    if (descr != null) {
                        return descr.toString();
                    }
                }
            }
        }
        return null;
    }

    public static int getCurrentStep() {
        return mCurrentStep;
    }

    public static boolean isComplete() {
        return mComplete;
    }

    public static void setComplete(boolean b) {
        // Only the first switch to true sticks: once complete, later calls neither change the flag
        // nor write it, so the tutorial cannot be reset through here.
        if (mComplete == false) {
            mComplete = b;
            SharedPreferences.Editor editor = (mContext.getSharedPreferences("Settings",
                    Context.MODE_PRIVATE)).edit();
            editor.putBoolean("tutorial_complete", b);
            editor.commit();
        }
    }

    public static void setOrder(ArrayList<Object> order) {
        mOrder = order;

        // Fall back to the first step in the order if no valid step is set
        if (mCurrentStep <= 0 && mOrder.size() > 0) {
            // Step 0 happens when init skipped loading because the tutorial was complete, so this
            // restarts at the first entry, e.g. order [1, 2, 3] gives 1; a positive step is kept.
            mCurrentStep = Integer.parseInt(mOrder.get(0).toString());
        }
    }

    public static void setStepsInfo(HashMap<String, HashMap<String, Object>> steps_info) {
        mStepsInfo = steps_info;
    }

    public static boolean stepComplete(int step) {
        //If this is the current step then move to next step
        if (mCurrentStep == step) {
            // indexOf compares against the boxed Integer, so only Integer entries match; with no
            // order or no match, the step ID just goes up by one.
            int index = -1;
            if (mOrder != null) {
                index = mOrder.indexOf(mCurrentStep);
            }
            // With order [1, 2, 3, 4, 5, 6, 7, 16, 17] and current step 7 at index 6, the next
            // step is 16; at the last entry the step stays the same but is still saved and true is
            // returned.
            if (index >= 0) {
                index++;
                if (index < mOrder.size()) {
                    mCurrentStep = Integer.parseInt(mOrder.get(index).toString());
                }
            } else{
                mCurrentStep++;
            }

            
            // The new step is saved at once so that a restart resumes there; a call for any other
            // step returns false and writes nothing.
            SharedPreferences.Editor editor = (mContext.getSharedPreferences("Settings",
                    Context.MODE_PRIVATE)).edit();
            editor.putInt("tutorial_step", mCurrentStep);
            editor.commit();
            return true;
        }

        return false;
    }

    public static void adjustArrow(ImageView tutArrow, PMActivity a_context, int x_offset) {
        // steps up to 3 inside the GCO screen
        if (mCurrentStep <= 3 && GCOActivity.class.equals(a_context.getClass())) {
            if (ValorApplication.showGCO()) {
                GCOLayout.LayoutParams params = new GCOLayout.LayoutParams();
                GCOActivity ca = (GCOActivity) a_context;
                GCOLayout cl = (GCOLayout) ca.mCellLayout;
                // Requires the activity to have a "b_hq" entry in mBuildingViews.
                GCOLayout.LayoutParams prevParams = (GCOLayout.LayoutParams) ca.mBuildingViews.get("b_hq")
                        .getLayoutParams();
                // The arrow sits 85 px right of and 35 px above the HQ view, and its 46 by 54 size
                // is divided by the layout's dynamic scale, e.g. a scale of 2 gives 23 by 27.
                params.x = prevParams.x + 85;
                params.y = prevParams.y - 35;
                params.width = (int)(46/cl.getDynamicScale());
                params.height = (int)((54)/cl.getDynamicScale());
                tutArrow.setLayoutParams(params);
            } else
                tutArrow.setVisibility(View.GONE);
        }
        // steps 1 to 3 on other screens
        else if (mCurrentStep >= 1 && mCurrentStep <= 3
                && !GCOActivity.class.equals(a_context.getClass())
                && !CityHallActivity.class.equals(a_context.getClass())
                && !SpeedUpActivity.class.equals(a_context.getClass())) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // With x_offset 10, cityHallButtonX 120 and an arrow half-width of 20, the left margin
            // is 10 + 60 - 20 = 50; the top margin is topMenuBarY.
            params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;

            // Center the arrow under the city hall button
            params.setMargins(x_offset + (cityHallButtonX / 2) - tutorialArrowHalfWidth,
                    topMenuBarY, 0, 0);

            tutArrow.setImageDrawable(ImageManager.getImageDrawable(a_context, "tutorial_arrow"));
            tutArrow.setLayoutParams(params);
        }
        // if the tutorial isn't being drawn anyway...
        else {
            tutArrow.setVisibility(View.GONE);
        }
    }
}
