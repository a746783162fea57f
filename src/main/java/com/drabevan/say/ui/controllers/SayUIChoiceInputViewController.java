package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIChoiceAdapter;
import com.drabevan.say.ui.contentmodels.SayUIChoiceInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIAlphabeticalScrollView;
import com.drabevan.say.ui.items.SayUISearchBarView;
import com.drabevan.say.ui.items.SayUIToolbar;

/**
 * Single choice, multiple choice and ranking question shown as a list.
 *
 * The question title normally is the first row of the list, so it scrolls away with the choices.
 * With an alphabetical index the list holds the choices only (the index maps letters to list
 * positions) and the title sits in the header above the list. The search bar moves from the title
 * row into that header while the user types in it, so filtering the list does not rebuild it.
 */
public class SayUIChoiceInputViewController extends SayUIViewController {

	public SayUIChoiceInputInterface choiceInputModel;
	/**
	 * True while the search bar sits in the header; the adapter then draws the title row empty.
	 */
	public boolean isUsingSearchBar = false;

	private SayUIChoiceAdapter choiceAdapter;
	private ListView choiceListView;
	private View headerView;
	private LinearLayout headerLayout;
	private SayUISearchBarView searchBarView;
	private ImageView moreOptionsView;
	private boolean titleInList;

	public SayUIChoiceInputViewController(Context context, SayUIChoiceInputInterface choice_input_model) {
		super(context);
		this.choiceInputModel = choice_input_model;
		initViews(context, null);
	}

	@Override
	public SayUIInterface getModel() {
		return choiceInputModel;
	}

	private void initViews(Context context, AttributeSet attrs) {
		View tb = getBottomToolbar(context);

		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
		LayoutInflater.from(context).inflate(R.layout.say_ui_choice_layout, rootView);

		// Restore a previous answer, then hide the alternatives whose conditions fail, before the
		// list is built.
		choiceInputModel.setInitialValueFromAnswerPacket();
		if (choiceInputModel instanceof SayUIChoiceInputReactorModel) {
			choiceInputModel.checkAlternativeVisibility(((SayUIChoiceInputReactorModel) choiceInputModel).srvController);
		}

		headerView = rootView.findViewById(R.id.text_scroll_view_layout);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.text_layout);
		titleInList = !choiceInputModel.hasAlphabeticalScroll();
		if (titleInList) {
			headerView.setVisibility(View.GONE);
		} else {
			addTitleViews(context, headerLayout);
		}

		choiceListView = (ListView) rootView.findViewById(R.id.choiceList);
		choiceListView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
		choiceListView.setDivider(new ColorDrawable(choiceInputModel.getColorForIdentifier("C6")));
		choiceListView.setDividerHeight(1);
		choiceAdapter = new SayUIChoiceAdapter(context, choiceInputModel.getItemList(titleInList), choiceInputModel, this);
		choiceListView.setAdapter(choiceAdapter);
		choiceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updateScrollState();
			}
		});

		if (choiceInputModel.hasAlphabeticalScroll()) {
			LinearLayout list_layout = (LinearLayout) rootView.findViewById(R.id.choice_list_layout);
			SayUIAlphabeticalScrollView alphabetical_scroll = new SayUIAlphabeticalScrollView(context, this);
			list_layout.addView(alphabetical_scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		// Arrow above the toolbar telling that the list goes on below the visible rows.
		moreOptionsView = new ImageView(context);
		moreOptionsView.setImageResource(R.drawable.arrow_bold_down);
		moreOptionsView.getDrawable().mutate().setColorFilter(choiceInputModel.getColorForIdentifier("C9"), PorterDuff.Mode.MULTIPLY);
		moreOptionsView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams arrow_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		arrow_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		arrow_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		arrow_lp.bottomMargin = getDpInPx(context, 55);
		rootView.addView(moreOptionsView, arrow_lp);

		rootView.addView(tb);
		validateAnswer();
	}

	/**
	 * Question text, subtitle, question image and search bar, as the adapter builds its title row.
	 */
	private void addTitleViews(Context context, LinearLayout container) {
		int DP_20 = getDpInPx(context, 20);
		TextView question_view = getQuestionTextView(context, choiceInputModel.getHtmlQuestionText(), choiceInputModel.getColorForIdentifier("C2"));
		question_view.setPadding(DP_20, DP_20, DP_20, DP_20);
		container.addView(question_view);

		TextView subtitle_view = getSubtitleTextView(context, choiceInputModel.getSubtitle().toString(), choiceInputModel.getColorForIdentifier("C9"));
		subtitle_view.setPadding(DP_20, 0, DP_20, DP_20);
		container.addView(subtitle_view);

		if (choiceInputModel.getQuestionImage(context) != null) {
			container.addView(getImageView(context));
		}
		if (choiceInputModel.hasSearchBar()) {
			container.addView(createSearchBarView(context));
		}
	}

	/**
	 * Returns the one search bar of this screen, taken out of the row or header that held it.
	 */
	public View createSearchBarView(final Context context) {
		if (searchBarView == null) {
			searchBarView = new SayUISearchBarView(context, choiceInputModel);
			final EditText search_field = searchBarView.getEditTextView();
			search_field.setHint(choiceInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_SEARCH_BAR_HINT_TXT, "Search"));
			setCustomFontForView(context, search_field);
			search_field.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					searchBarView.setSearchString(s.toString());
					choiceInputModel.setSearchFilterString(s.toString());
					choiceAdapter.updateItemList(choiceInputModel.getItemList(titleInList));
				}
			});
			search_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus && !isUsingSearchBar) {
						// Moved out of the focus dispatch, since the bar may leave its list row.
						rootView.post(new Runnable() {
							@Override
							public void run() {
								startUsingSearchBar();
							}
						});
					}
				}
			});
			searchBarView.getCancelButton().setText(choiceInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT, "DONE"));
			searchBarView.getCancelButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopUsingSearchBar();
				}
			});
		}
		if (searchBarView.getParent() != null) {
			((ViewGroup) searchBarView.getParent()).removeView(searchBarView);
		}
		return searchBarView;
	}

	private void startUsingSearchBar() {
		if (isUsingSearchBar) {
			return;
		}
		isUsingSearchBar = true;
		searchBarView.getCancelButton().setVisibility(View.VISIBLE);
		if (titleInList) {
			headerLayout.addView(createSearchBarView(rootView.getContext()));
			headerView.setVisibility(View.VISIBLE);
			choiceAdapter.notifyDataSetChanged();
			EditText search_field = searchBarView.getEditTextView();
			search_field.requestFocus();
			InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(search_field, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void stopUsingSearchBar() {
		EditText search_field = searchBarView.getEditTextView();
		InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
		search_field.clearFocus();
		searchBarView.getCancelButton().setVisibility(View.GONE);
		isUsingSearchBar = false;
		if (titleInList) {
			// The title row takes the search bar back when it is drawn again.
			headerLayout.removeView(searchBarView);
			headerView.setVisibility(View.GONE);
			choiceAdapter.notifyDataSetChanged();
		}
	}

	public ListView getChoiceListView() {
		return choiceListView;
	}

	/**
	 * Lifts the must-scroll-down rule once the last row is fully visible, and shows the arrow while
	 * rows are hidden below.
	 */
	private void updateScrollState() {
		if (choiceListView.getChildCount() == 0) {
			// Not laid out yet.
			return;
		}
		View last_child = choiceListView.getChildAt(choiceListView.getChildCount() - 1);
		boolean at_end = choiceListView.getLastVisiblePosition() == choiceListView.getCount() - 1
				&& last_child.getBottom() <= choiceListView.getHeight() - choiceListView.getPaddingBottom();
		if (at_end && choiceInputModel.mustScrollDown()) {
			choiceInputModel.removeMustScrollDown();
			validateAnswer();
		}
		moreOptionsView.setVisibility(!at_end && choiceInputModel.isShowMoreOptionsEnabled() ? View.VISIBLE : View.GONE);
	}

	public void validateAnswer() {
		String alert = choiceInputModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;

		if (choiceInputModel.isOptionalResponse()) {
			alert = choiceInputModel.getToolbarText("SKIP");
			state = SayUIToolbar.ToolbarState.StateSkip;
		} else if (!choiceInputModel.validateAnswer()) {
			alert = choiceInputModel.getValidationErrorString();
			state = SayUIToolbar.ToolbarState.StateInfo;
		}
		toolbar.updateNextButton(alert, state);
	}

	@Override
	public Object getAnswer() {
		return choiceInputModel.getAnswer();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		if (isUsingSearchBar) {
			stopUsingSearchBar();
		}
	}
}
