/*
 * Builds the home screen: a pull-to-refresh list of surveys and a side drawer menu, each filled by
 * an adapter over its own model, plus a top bar whose menu button opens the drawer. The
 * constructor stores both models and creates the root layout, then initViews inflates the layout
 * into it and wires listeners and adapters. The public update methods post their work to a view's
 * queue, or run it through the root activity's runOnUiThread, so view changes happen on the UI
 * thread whichever thread calls them. A pull to refresh hides the offline message and asks the
 * model to refresh; reloadSurveyList, updateItemWithSurveyId or stopSurveyListRefresh later stop
 * the spinner.
 */
package com.drabevan.say.ui.controllers;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIMenuAdapter;
import com.drabevan.say.ui.adapters.SayUISurveyAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIMenuInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe layout call onRefresh directly once initViews
 * registers this object.
 */
public class SayUIHomeViewController extends SayUIViewController implements SwipeRefreshLayout.OnRefreshListener {

    // private vars
    private ListView surveyListView;
    private ListView menuListView;
    private LinearLayout homeContainer;
    private LinearLayout homeTopBar;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Kept for setCustomFontForView when the offline message label is built inside a posted
     * runnable.
     */
    private Context currentContext;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageButton menuButton;
    private ImageView menuIndicator;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;

    // public vars
    public SayUISurveyAdapter surveyAdapter;
    public SayUIMenuAdapter menuAdapter;
    /**
     * Supplies the survey rows, the placeholder flag, style strings and the reactor section used
     * for text compiling and the connection state.
     */
    public SayUISurveyListInterface surveyListModel;
    public SayUIMenuInterface menuModel;

    //-----------------------------------------------
    //  INIT PART
    //
    //-----------------------------------------------

    /**
     * Constructor. Stores the models and builds the home view.
     * @param context Context where the view is created
     * @param model Used to retrieved the data and for showing the view item in the list
     * @param menu_model Model of the side menu
     */
    public SayUIHomeViewController (Context context, SayUISurveyListInterface model, SayUIMenuInterface menu_model) {
        super(context);

        // rootView must exist before initViews, which inflates the home layout into it.
        rootView = new LinearLayout(context);
        surveyListModel = model;
        menuModel = menu_model;

        // Saved for later use by toggleMessageView.
        currentContext = context;

        initViews(context, null);
    }

    //-----------------------------------------------
    //  VIEWS INITIALISATION
    //
    //-----------------------------------------------

    /**
     * Inflates the home layout and sets up the survey list, the menu and the pull to refresh.
     * @param context Context where the view is created
     * @param attrs Attributes given to the view at creation
     */
    private void initViews (Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing rootView as parent attaches the inflated children to it, so every findViewById
        // below searches that tree.
        inflater.inflate(R.layout.say_ui_home_layout, rootView);


        this.swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        this.swipeLayout.setOnRefreshListener(this);
        // The spinner cycles through these four colour resources while refreshing.
        this.swipeLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        this.surveyListView = (ListView)rootView.findViewById(R.id.surveyList);
        // Both list backgrounds and the top bar colour are read from the menu model, not the
        // survey model.
        this.surveyListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));

        this.menuListView = (ListView) rootView.findViewById(R.id.menuList);
        this.menuListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));

        homeContainer = (LinearLayout)rootView.findViewById(R.id.homeContainer);
        homeTopBar = (LinearLayout)rootView.findViewById(R.id.homeTopBar);
        homeTopBar.setBackgroundColor(menuModel.getColorForIdentifier("C6"));

        this.mDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        menuButton =  (ImageButton)rootView.findViewById(R.id.menuButton);
        menuButton.getDrawable().setColorFilter(menuModel.getColorForIdentifier("C1"), PorterDuff.Mode.MULTIPLY);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gravity.LEFT opens the drawer that slides in from the left edge.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        menuIndicator = (ImageView) rootView.findViewById(R.id.menuIndicator);
        // Starts hidden; only menuIndicatorUpdated(true) shows it.
        menuIndicator.setVisibility(View.GONE);


        // The helper rebuilds the model's survey list before reading it, so the adapter starts
        // with fresh rows.
        surveyAdapter = new SayUISurveyAdapter(context, generateJSONArraySurveyListForAdapter(), surveyListModel, this);

        menuAdapter = new SayUIMenuAdapter(context, menuModel.getMenuItemList(), menuModel, this);
        this.menuListView.setAdapter(menuAdapter);

        this.surveyListView.setAdapter(surveyAdapter);
        // With a placeholder row the list has no dividers; otherwise rows get a 1 pixel divider in
        // colour C6. toggleMessageView repeats this check so dividers follow later list changes.
        if (surveyListModel.hasAddedPlaceholder()) {
            surveyListView.setDivider(null);
            surveyListView.setDividerHeight(0);
        } else {
            surveyListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C6")));
            surveyListView.setDividerHeight(1);
        }
    }

    /**
     * Shows or hides the "no internet connection" message view
     * @param is_connection true: message is removed / false: message is shown
     */
    public void toggleMessageView (final boolean is_connection) {
        // Posted so the view work runs on the UI thread in the container's queue.
        homeContainer.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier message view is removed first, so repeated calls never stack more
                // than one message.
                View previous_message_view = homeContainer.findViewById(R.id.messageView);
                if (previous_message_view != null) {
                    homeContainer.removeView(previous_message_view);
                }
                if (!is_connection) {
                    String message_text = surveyListModel.getStyleString("sayui-no-internet-connection-txt", "No internet connection");
                    // The style string, or the fallback text if the key is absent, is run through
                    // the reactor section's compiler before display.
                    message_text = surveyListModel.getReactorSection().getCompiledText(message_text).toString();

                    // Not attached here (false) so it can be inserted at a chosen index below.
                    FrameLayout message_view = (FrameLayout) LayoutInflater.from(rootView.getContext()).inflate(R.layout.say_ui_message_view, homeContainer, false);
                    // Inserting at the swipe layout's index puts the message just above the list:
                    // if swipeLayout is child 1, the message becomes child 1 and the list moves to
                    // 2.
                    int index = homeContainer.indexOfChild(swipeLayout);
                    TextView message_label = (TextView)message_view.findViewById(R.id.messageLabel);
                    message_label.setText(message_text);
                    setCustomFontForView(currentContext, message_label);
                    homeContainer.addView(message_view, index);

                }
                if (surveyListModel.hasAddedPlaceholder()) {
                    surveyListView.setDivider(null);
                    surveyListView.setDividerHeight(0);
                } else {
                    surveyListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C6")));
                    surveyListView.setDividerHeight(1);
                }
            }
        });
    }

    /**
     * Updates the list item of the given survey if the list is not empty
     * @param survey_id id of the survey to update
     */
    public void updateItemWithSurveyId (final String survey_id, double survey_download_progress) {
        this.surveyListView.post(new Runnable() {
            @Override
            public void run() {
                // With an empty adapter nothing is updated, the connection check is skipped and
                // the spinner keeps running.
                if (surveyAdapter.getCount() != 0) {
                    surveyListModel.updateItemInSurveyList(survey_id);
                    updateViewWithSurveyId(survey_id);
                    // toggleMessageView posts again, so the message refresh runs in a later pass
                    // of the queue.
                    toggleMessageView(surveyListModel.getReactorSection().getReactorController().isConnected());
                }
            }

            private void updateViewWithSurveyId (String survey_id) {
                // The whole list is regenerated just to read the one row for this survey.
                List<JSONObject> array = generateJSONArraySurveyListForAdapter();
                // A negative position means no row matches; then the row, spinner and list stay as
                // they were.
                int position = surveyListModel.getPositionToUpdateBySurveyId(survey_id);
                if (position >= 0) {
                    JSONObject survey = array.get(position);
                    surveyAdapter.updateSurveyListIndex(position, survey);

                    swipeLayout.setRefreshing(false);

                    int visiblePosition = surveyListView.getFirstVisiblePosition();
                    // Converts the list position to a child index: position 7 with first visible 5
                    // gives child 2. If the row is off screen the index is out of range and view
                    // is null.
                    View view = surveyListView.getChildAt(position - visiblePosition);
                    // Asks the adapter to rebind just this row instead of reloading the whole
                    // list; the returned view is not used.
                    surveyListView.getAdapter().getView(position, view, surveyListView);
                }
            }
        });
    }

    /**
     * Regenerates the survey list and reloads it in the surveyAdapter.
     */
    public void reloadSurveyList () {
        this.surveyListView.post(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> array = generateJSONArraySurveyListForAdapter();
                // The adapter gets the new rows, then notifyDataSetChanged makes the ListView
                // redraw them.
                surveyAdapter.updateSurveyList(array);
                swipeLayout.setRefreshing(false);
                surveyAdapter.notifyDataSetChanged();
                // Re-evaluates the offline message after onRefresh hid it.
                toggleMessageView(surveyListModel.getReactorSection().getReactorController().isConnected());
            }
        });
    }

    /**
     * Stop animation on the swipeListLayout if the user has been pulling on the listview to refresh.
     */
    public void stopSurveyListRefresh () {
        this.surveyListView.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Generate a list of JSONObject based on the responseList of each survey
     * @return List<JSONObject> used by the survey adapter
     */
    private List<JSONObject> generateJSONArraySurveyListForAdapter() {
        // Generate the response list for each survey
        surveyListModel.generateSurveyList();

        // Read only after generateSurveyList has rebuilt the list; reading first would return the
        // previous rows.
        return surveyListModel.getSurveyListForAdapter();
    }

    //-----------------------------------------------
    //  OVERRIDDEN FUNCTIONS
    //
    //-----------------------------------------------

    @Override
    public SayUIInterface getModel()
    {
        // Returns the survey list model; the menu model is reached through menuModel.
        return surveyListModel;
    }

    //-----------------------------------------------
    //  PULL TO REFRESH LISTENER
    //
    //-----------------------------------------------

    @Override
    public void onRefresh () {
        // The message is hidden while refreshing; reloadSurveyList and updateItemWithSurveyId
        // later show it again if isConnected reports no connection.
        toggleMessageView(true);
        // The spinner keeps turning until one of the update methods or stopSurveyListRefresh calls
        // setRefreshing(false).
        surveyListModel.refreshSurveyList();
    }

    /**
     * Callback method when menu item list has been updated
     */
    public void menuListUpdated() {
        // Runs through the menu model's root activity rather than a view post; the adapter
        // receives the model's current item list.
        this.menuModel.getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menuAdapter.updateItemList(menuModel.getMenuItemList());
            }
        });
    }

    /**
     * On off menu indicator callback
     * @param should_show if true, the indicator is shown, otherwise it is hidden
     */
    public void menuIndicatorUpdated (boolean should_show) {
        // Each call queues one runnable with a fixed visibility, and queued runnables run in
        // order, so the last call decides whether the indicator shows.
        if (should_show) {
            this.menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuIndicator.setVisibility(View.VISIBLE);
                }
            });
        } else {
            this.menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuIndicator.setVisibility(View.GONE);
                }
            });
        }

    }
}
