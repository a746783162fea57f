/*
 * Builds a scrollable login screen by inflating a layout into a ScrollView, then filling in
 * colours, hint texts, fonts and link labels taken from the SayUILoginInterface model. Every user
 * action (login, help centre, demo survey, FAQ, privacy link, links in the terms text) is handed
 * back to that model. The model must be set before initViews runs, because initViews reads from it
 * on nearly every step. When a credential field gains focus, a delayed task uses
 * willLogoAndLoginbtnFit and isViewCompletelyVisible to scroll the form into view.
 * viewWillDisappear drops focus and hides the soft keyboard.
 */
package com.drabevan.say.ui.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.dorvovik.ui.ReactorUIController;

import java.util.Locale;

public class SayUILoginViewController extends SayUIViewController {

	/**
	 * Source of colours, texts, the country spinner and all action callbacks; getModel returns it
	 * to the base controller.
	 */
	public SayUILoginInterface loginModel;

	private EditText username;
	private EditText password;
	private View divider;
	private ImageView imgLogo;
	private Button btnLogin;

	private TableLayout tableLayout;

	/**
	 * Logo supplied by the caller; scaleLogoImage resizes it before it is shown.
	 */
	private Drawable logoImage;

	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.login_btn) {
				// The user id is lower-cased with Locale.ENGLISH, which avoids locale-specific
				// case rules such as Turkish dotted and dotless i, and is then trimmed. The
				// password is passed exactly as typed.
				loginModel.login(username.getText().toString().toLowerCase(Locale.ENGLISH).trim(), password.getText().toString());
			}
		}
	};

	public SayUILoginViewController(Context context, SayUILoginInterface login_model, Drawable logo_image) {
		super(context);

		// Assigned before initViews because that method reads loginModel and logoImage throughout.
		loginModel = login_model;
		logoImage = logo_image;

		initViews(context, null);
	}

	public SayUILoginViewController(Context context) {
		super(context);
		initViews(context, null);
	}

	public SayUILoginViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public SayUILoginViewController(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
		initViews(context, attrs);
	}

	private void initViews(final Context context, AttributeSet attrs) {
		// The ScrollView becomes rootView, and the inflated layout is attached under it.
		rootView = new ScrollView(context);
		rootView.setBackgroundColor(loginModel.getColorForIdentifier("C6"));
		rootView.setVerticalFadingEdgeEnabled(false);
		((ScrollView) rootView).setFillViewport(true);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(layoutParams);
		rootView.setPadding(0, 0, 0, 0);

		LayoutInflater.from(context).inflate(R.layout.say_ui_login_layout, rootView);

		final RelativeLayout login_container = (RelativeLayout) rootView.findViewById(R.id.login_container);
		// Only the left padding uses the horizontal margin; the top, right and bottom padding all
		// use the vertical margin.
		login_container.setPadding((int) context.getResources().getDimension(R.dimen.activity_horizontal_margin), (int) context.getResources()
				.getDimension(R.dimen.activity_vertical_margin), (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin));

		tableLayout = (TableLayout) rootView.findViewById(R.id.table_user);
		setGradientColorsWithStroke(tableLayout, 1, loginModel.getColorForIdentifier("C3"), loginModel.getColorForIdentifier("C5"));

		imgLogo = (ImageView) rootView.findViewById(R.id.logo_image);
		imgLogo.setImageDrawable(scaleLogoImage(logoImage, context));
		username = (EditText) rootView.findViewById(R.id.username);

		password = (EditText) rootView.findViewById(R.id.password);

		setCustomFontForView(context, username);
		setCustomFontForView(context, password);

		username.setHintTextColor(loginModel.getColorForIdentifier("C3"));
		password.setHintTextColor(loginModel.getColorForIdentifier("C3"));
		username.setTextColor(loginModel.getColorForIdentifier("C3"));
		password.setTextColor(loginModel.getColorForIdentifier("C3"));

		username.setHint(loginModel.getTextForIdentifier("login.userid"));
		password.setHint(loginModel.getTextForIdentifier("login.password"));

		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Runs 750 ms after focus is gained, so the fit and visibility checks read
					// positions as they are at that later moment, not at focus time.
					rootView.postDelayed(new Runnable() {
						public void run() {
							// isViewCompletelyVisible relies on View.getY, which needs API 11, so
							// older devices take the else branch and always scroll to the
							// credentials table.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

								// If the whole span from logo to login button fits in the scroll
								// view, scrolling to the logo shows everything. Otherwise it
								// scrolls to the table only when the button or the table is cut
								// off.
								if (willLogoAndLoginbtnFit()) {
									rootView.scrollTo(0, imgLogo.getTop());
								} else {
									if (!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout)) {
										rootView.scrollTo(0, tableLayout.getTop());
									}
								}
							} else {
								rootView.scrollTo(0, tableLayout.getTop());
							}
						};
					}, 750);
				}
			}
		});
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					rootView.postDelayed(new Runnable() {
						public void run() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								if (willLogoAndLoginbtnFit()) {
									rootView.scrollTo(0, imgLogo.getTop());
								} else {
									if (!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout)) {
										// Adds the password field's bottom to the table's top so
										// the scroll lands further down than it does for the user
										// id field.
										rootView.scrollTo(0, tableLayout.getTop() + password.getBottom());
									}
								}
							} else {
								rootView.scrollTo(0, tableLayout.getTop() + password.getBottom());
							}
						};
					}, 750);
				}
			}
		});

		divider = rootView.findViewById(R.id.divider);
		divider.setBackgroundColor(loginModel.getColorForIdentifier("C3"));

		// A null spinner means no country choice; the country table is then hidden further down.
		Spinner country_spinner = loginModel.getCountrySpinner(context, getTypeFace(context));

		TableLayout country_table_layout = (TableLayout) rootView.findViewById(R.id.table_country_select);
		setGradientColorsWithStroke(country_table_layout, 1, loginModel.getColorForIdentifier("C3"), loginModel.getColorForIdentifier("C5"));
		if (country_spinner != null) {
			TableRow tr = new TableRow(context);
			tr.setId(ReactorUIController.getNextUniqueViewId());
			tr.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			// Width 0 with weight 1 lets the spinner take the full width of its row.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

			country_spinner.setLayoutParams(lp);

			Drawable background = context.getResources().getDrawable(R.drawable.spinner_ab_default_holo_light);
			country_spinner.setBackgroundDrawable(background);

			int padding = getDpInPx(context, 10);
			country_spinner.setPadding(padding, padding, padding, padding);

			tr.addView(country_spinner);

			country_table_layout.addView(tr);
		}

		TextView tv_terms_and_privacy = (TextView) rootView.findViewById(R.id.terms_and_privacy);
		tv_terms_and_privacy.setTextColor(loginModel.getColorForIdentifier("C3"));
		setCustomFontForView(context, tv_terms_and_privacy);
		// The terms text is HTML; setTextViewHTML routes its links to the model instead of the
		// default URL handling.
		setTextViewHTML(tv_terms_and_privacy, loginModel.getTextForIdentifierWithHtml("login.accept_terms_privacy"),
				loginModel.getColorForIdentifier("C3"));

		if (country_spinner == null) {
			country_table_layout.setVisibility(View.GONE);
		} else {
			country_table_layout.setVisibility(View.VISIBLE);
		}
		btnLogin = (Button) rootView.findViewById(R.id.login_btn);
		btnLogin.setText(loginModel.getTextForIdentifier("login.button"));
		btnLogin.setTextColor(loginModel.getColorForIdentifier("C6"));
		btnLogin.setOnClickListener(onButtonClickListener);
		setCustomFontForView(context, btnLogin);

		// The same colour is passed twice, so the button gradient comes out as a single colour.
		setGradientColorsWithShadow(btnLogin, loginModel.getColorForIdentifier("C1"), loginModel.getColorForIdentifier("C1"));

		TextView tv_forgot_pwd = (TextView) rootView.findViewById(R.id.forgot_pwd);
		tv_forgot_pwd.setTextColor(loginModel.getColorForIdentifier("C3"));

		setCustomFontForView(context, tv_forgot_pwd);
		String str_forgot_pwd = loginModel.getTextForIdentifier("login.link_help_centre");
		SpannableString content_forgot_pwd = new SpannableString(str_forgot_pwd);
		// The underline span covers the whole label. An empty label gives a zero-length span,
		// which is allowed, and the label is then hidden below.
		content_forgot_pwd.setSpan(new UnderlineSpan(), 0, str_forgot_pwd.length(), 0);
		tv_forgot_pwd.setText(content_forgot_pwd);
		tv_forgot_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginModel.forgotPassword();
			}
		});
		// An empty help-centre text hides the label, so the model can switch this link off by
		// returning an empty string. The demo, FAQ and privacy labels below follow the same rule.
		if (str_forgot_pwd.equals("")) {
			tv_forgot_pwd.setVisibility(View.GONE);
		} else {
			tv_forgot_pwd.setVisibility(View.VISIBLE);
		}

		TextView tv_demo = (TextView) rootView.findViewById(R.id.demo);
		tv_demo.setTextColor(loginModel.getColorForIdentifier("C3"));

		setCustomFontForView(context, tv_demo);
		String str_demo = loginModel.getTextForIdentifier("login.button_demo_survey");
		SpannableString content_demo = new SpannableString(str_demo);
		content_demo.setSpan(new UnderlineSpan(), 0, str_demo.length(), 0);
		tv_demo.setText(content_demo);
		tv_demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginModel.openDemoSurvey();
			}
		});
		if (str_demo.equals("")) {
			tv_demo.setVisibility(View.GONE);
		} else {
			tv_demo.setVisibility(View.VISIBLE);
		}

		TextView tv_faq = (TextView) rootView.findViewById(R.id.panel_faq);
		tv_faq.setTextColor(loginModel.getColorForIdentifier("C3"));

		setCustomFontForView(context, tv_faq);
		String str_faq = loginModel.getTextForIdentifier("login.link_faq");
		SpannableString content_faq = new SpannableString(str_faq);
		content_faq.setSpan(new UnderlineSpan(), 0, str_faq.length(), 0);
		tv_faq.setText(content_faq);
		tv_faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginModel.openPanelFaq();
			}
		});
		if (str_faq.equals("")) {
			tv_faq.setVisibility(View.GONE);
		} else {
			tv_faq.setVisibility(View.VISIBLE);
		}

		TextView tv_terms_and_conditions = (TextView) rootView.findViewById(R.id.panel_terms_and_conditions);
		tv_terms_and_conditions.setTextColor(loginModel.getColorForIdentifier("C3"));

		setCustomFontForView(context, tv_terms_and_conditions);
		String str_terms_and_conditions = loginModel.getTextForIdentifier("login.link_privacy_policy");
		SpannableString content_terms_and_conditions = new SpannableString(str_terms_and_conditions);
		content_terms_and_conditions.setSpan(new UnderlineSpan(), 0, str_terms_and_conditions.length(), 0);
		tv_terms_and_conditions.setText(content_terms_and_conditions);
		tv_terms_and_conditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginModel.openPanelTermsAndConditions();
			}
		});
		if (str_terms_and_conditions.equals("")) {
			tv_terms_and_conditions.setVisibility(View.GONE);
		} else {
			tv_terms_and_conditions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Non-bitmap or null drawables are returned unchanged. A bitmap is scaled to 70% of the
	 * available width, but its height is capped at 30% of that width while keeping the aspect
	 * ratio. Example: screen 1080 px, margin 32 px, so area 1016. A 400x200 bitmap first gets
	 * scale 1.778 and height 355.6. That is above the 304.8 cap, so scale becomes 1.524 and the
	 * result is 609x304.
	 */
	private Drawable scaleLogoImage(Drawable drawable, Context context) {

		if ((drawable == null) || !(drawable instanceof BitmapDrawable)) {
			return drawable;
		} else {
			Bitmap bmap = ((BitmapDrawable) drawable).getBitmap();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displaymetrics);

			// The margin is truncated to int before doubling, and the vertical margin resource is
			// used for both sides.
			double area_width = displaymetrics.widthPixels - (2 * (int) (context.getResources().getDimension(R.dimen.activity_vertical_margin)));
			double new_logo_width = 0.7 * area_width;
			double scale = new_logo_width / bmap.getWidth();

			double new_logo_height = scale * bmap.getHeight();

			// The cap applies at equality too, but the scale it computes is then unchanged.
			if (new_logo_height >= 0.3 * area_width) {
				new_logo_height = 0.3 * area_width;
				scale = new_logo_height / bmap.getHeight();
			}

			// The int casts truncate fractional pixels, and true turns on filtering while scaling.
			Bitmap bmap_scaled = Bitmap.createScaledBitmap(bmap, (int) (bmap.getWidth() * scale), (int) (bmap.getHeight() * scale), true);
			drawable = new BitmapDrawable(context.getResources(), bmap_scaled);

			return drawable;
		}
	}

	/**
	 * Puts a ClickableSpan over exactly the URLSpan's range with its flags, then removes the
	 * URLSpan. That way a tap only calls loginModel.openURL, with the anchor's href.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				loginModel.openURL(span.getURL());
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void setTextViewHTML(TextView text, String html, int color) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects every anchor span across the whole converted text before any of them are
		// replaced.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
		text.setLinkTextColor(color);
		text.setLinksClickable(true);
		// LinkMovementMethod is what delivers taps to ClickableSpans; without it the links show
		// but do nothing.
		text.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public SayUIInterface getModel() {
		return loginModel;
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		// Only one field can hold focus, so the else-if covers both. The keyboard is hidden using
		// the focused field's window token, taken from the model's current application context.
		if (username.hasFocus()) {
			username.clearFocus();
			InputMethodManager imm = (InputMethodManager) loginModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
		} else if (password.hasFocus()) {
			password.clearFocus();
			InputMethodManager imm = (InputMethodManager) loginModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		}
	}

	/**
	 * Compares the root view's hit-rect height with the distance from the logo's top to the login
	 * button's bottom, both read from getTop. The fit is strict: at 800 px available, a span of
	 * 799 fits and 800 does not.
	 */
	public boolean willLogoAndLoginbtnFit() {
		Rect scrollbounds = new Rect();
		rootView.getHitRect(scrollbounds);
		final float img_logo_top = imgLogo.getTop();
		final float login_btn_bottom = btnLogin.getTop() + btnLogin.getHeight();

		int view_size = scrollbounds.bottom - scrollbounds.top;
		int required_size = (int) (login_btn_bottom - img_logo_top);
		if (required_size < view_size) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifts the root's hit rect by the current scroll offset and checks that the view's top and
	 * bottom, taken from getY plus its height, lie inside it. Example: hit rect 0 to 800, scrollY
	 * 100, view from 850 to 950. The visible range is 100 to 900, and the bottom of 950 exceeds
	 * 900, so the result is false.
	 */
	@TargetApi(11)
	public boolean isViewCompletelyVisible(View view) {
		Rect scrollbounds = new Rect();
		rootView.getHitRect(scrollbounds);
		final float top = view.getY();
		final float bottom = top + view.getHeight();
		if (scrollbounds.top + rootView.getScrollY() > top || scrollbounds.bottom + rootView.getScrollY() < bottom) {
			return false;
		} else {
			return true;
		}
	}
}
