/*
 * Builds and maintains the Android screen for one content object: a RelativeLayout root with an
 * optional title bar on top, a content container in the middle, and a vertical stack at the bottom
 * holding progress, banner and command views. Colours, fonts, images and flags come from style
 * values that the ReactorSection looks up by the object's style class. revalidate re-applies them,
 * and resourceLoaded calls it again when a theme or styled image arrives. Lifecycle: create stores
 * the object and section, getView builds the root once, viewWillAppear revalidates, schedules a
 * refresh and registers for resources, and viewWillDisappear undoes this and cancels timers.
 * Factory methods such as createContentView, createContentContainer and getCommandDisplayMethod
 * can be overridden to change what is built.
 */
package com.dorvovik.ui.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.StylingManager;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.XmlPacket;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.ui.CommandHelper;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.NewTitleView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the UserInterface for the Android version of Re4ctor.
 * This is the base user interface so it implements a single view, that is the
 * basis for all views. <br />
 * <br />
 * This class is intended to be extended.
 * 
 */
public class Re4ctorViewController implements UserInterface, ResourceListener {

	/**
	 * Fallback colour for progress text and for the txt-clr style when neither is styled.
	 */
	public static final int DEFAULT_TEXT_COLOR = Color.BLACK;

	/**
	 * Set at the end of createRootView. startTimedProgress inserts progress views into it only
	 * once it is non-null, so before the root is built those views are added by createRootView
	 * instead.
	 */
	LinearLayout bottomViews = null;

	/**
	 * Set by create and possibly replaced by reloadObjectsInSection. hasTopTitle,
	 * setCommandVisibleContainingTarget and getCommandIdContainingTarget cast it to
	 * DisplayableObject without checking, so they require it to be one.
	 */
	protected ContentObject contentObject;

	/**
	 * Built lazily by getContentView. revalidate and revalidateInfoBtn do their styling only when
	 * both this and contentContainer exist, which is after createRootView.
	 */
	protected View contentView = null;
	/**
	 * Countdown-style progress timer. It is cancelled when a new countdown starts and in
	 * viewWillDisappear, and it clears itself in onFinish.
	 */
	protected CountDownTimer progressCountDown;
	/**
	 * Source of every style value, object lookup and target invocation, and the route to the
	 * ReactorController and its hook manager.
	 */
	protected ReactorSection reactorSection;

	/**
	 * Set only by createInlineTitleView. revalidate refreshes it while it is non-null.
	 */
	private InlineTitleView inlineTitleView;

	/**
	 * Read inside the click listener at click time, so the value from the latest revalidateInfoBtn
	 * call is the one invoked.
	 */
	private String infoClickTarget = null;
	/**
	 * Read at click time by the title button listener, so each revalidateCustomTitle call updates
	 * what a tap invokes.
	 */
	private String titleButtonTarget = null;
	protected ProgressBar bottomProgressBar = null;
	protected TextView bottomProgressCountdown = null;
	/**
	 * Background thread driving the horizontal progress bar. It is replaced, after cancelling the
	 * old one, on each bar-style startTimedProgress call.
	 */
	protected ProgressUpdateTask progressUpdateTask = null;

	/**
	 * Holds the content view and carries the screen background and padding. Its view id anchors
	 * the info button's RelativeLayout rules.
	 */
	protected ViewGroup contentContainer = null;
	/**
	 * The command bar. setupCommands sets it to the button LinearLayout, or to null when no
	 * buttons were made, and every use checks for null.
	 */
	private View commandButtonView = null;
	/**
	 * Non-null only while banner-ad-img is styled. createRootView adds it to the bottom stack only
	 * if it exists at that moment.
	 */
	private NewTitleView bannerView = null;
	/**
	 * Read at click time by the banner listener and refreshed by every revalidateBannerView call.
	 */
	private String bannerClickTarget = null;
	/**
	 * Dialog owned by this controller. hideCurrentDialog cancels it during viewWillDisappear.
	 */
	private AlertDialog currentDialog = null;

	/**
	 * Root view created by createRootView. getView returns it once it is set instead of building
	 * another.
	 */
	RelativeLayout controllerView = null;

	/**
	 * Return a new unique view id from the ReactorUIController.
	 * 
	 * @return the generated id
	 */
	public static int getNextUniqueViewId() {
		return ReactorUIController.getNextUniqueViewId();
	}

	/**
	 * Allows custom initialization of each view controller.
	 */
	public void initController() {
		// By default nothing is done here.
	}

	/**
	 * This method can be overriden if there is a need to add additional
	 * elements to the content view.
	 * 
	 * @return The content view
	 */
	public View createContentView() {
		// The default content is an empty plain View, so a screen shows only background, title and
		// bottom stack until createContentView is overridden.
		return new View(getContext());
	}

	/**
	 * Created in createRootView when a custom title is needed or extra text exists.
	 * revalidateCustomTitle does nothing while this is null.
	 */
	NewTitleView titleView = null;

	/**
	 * Return if the UI should have an inlined title
	 */
	public boolean hasInlineTitle() {
		// Defaults to false when inline-title-flag is not styled for this style class.
		return reactorSection.getStyleFlag("inline-title-flag", getStyleClass(), false);
	}

	/**
	 * Does the controller have a sub title?
	 * 
	 * @return true if the controller has a sub title.
	 */
	public boolean hasSubtitle() {
		return reactorSection.getStyleValue("subtitle-text", getStyleClass()) != null;
	}

	/**
	 * Does the controller have a top title?
	 * 
	 * @return true if the controller has a top title.
	 */
	public boolean hasTopTitle() {
		// Only checks that the property exists. An empty top-title still counts as present.
		return ((DisplayableObject) contentObject).getProperty("top-title") != null;
	}

	/**
	 * Does the controller have an image title?
	 * 
	 * @return true if the controller has title image or title background image.
	 */
	public boolean hasTitleImg() {
		String title_img = reactorSection.getStyleValue("title-img", getStyleClass());
		String title_bkg_img = reactorSection.getStyleValue("title-bkg-img", getStyleClass());

		// Empty strings count as absent. A style with title-img "" and a non-empty title-bkg-img
		// still returns true.
		return ((title_img != null && title_img.length() > 0) || (title_bkg_img != null && title_bkg_img.length() > 0));
	}

	/**
	 * Check if the current screen is able to display a inline title view.
	 */
	public boolean currentScreenSupportsInlineTitle() {
		// Always false here, so every hasInlineTitle() && currentScreenSupportsInlineTitle() test
		// in this class is false unless an override returns true.
		return false;
	}

	/**
	 * Return the android context.
	 * 
	 * @return the android context.
	 */
	public Context getContext() {
		// Returns the application instance rather than an activity, and every view in this class
		// is created with it.
		return Re4ctorApplication.currentApp;
	}

	/**
	 * Get the content view.
	 * 
	 * @return The content view.
	 */
	public View getContentView() {
		View contentView;
		// Cached after the first call. The fading-edge flag (default true) is read only once, when
		// the view is first created.
		if (this.contentView != null) {
			contentView = this.contentView;
		} else {
			this.contentView = createContentView();
			boolean enable_fading_edge = getSection().getStyleFlag("enable-list-view-fading-edge", getStyleClass(), true);
			this.contentView.setVerticalFadingEdgeEnabled(enable_fading_edge);
			contentView = this.contentView;
		}
		return contentView;
	}

	@Override
	public void create(DisplayableObject co, ReactorSection rs, Timer timer) {
		// Builds no views. The view tree is created later, on the first getView call.
		contentObject = co;
		reactorSection = rs;
		// Runs after both fields are set, so overrides can already read the content object and
		// section.
		initController();
	}

	@Override
	public void retainState(UserInterface ui) {
	}

	@Override
	public void uiAction(int action) {
	}

	@Override
	public String invokeMethod(String method_name) {
		return null;
	}

	@Override
	public void invokeTarget(String target) {
		// The section resolves the target and gets this controller as the calling UI.
		reactorSection.invokeTarget(target, this);
	}

	@Override
	public boolean isDisposed() {
		return false;
	}

	@Override
	public ContentObject getObject() {
		return contentObject;
	}

	@Override
	public ReactorSection getSection() {
		return reactorSection;
	}

	/**
	 * Get the displayable object of the controller.
	 * 
	 * @return The displayable object of the controller.
	 */
	public DisplayableObject getDisplayableObject() {
		// Returns null for non-displayable objects, and getStyleClass maps that to the empty style
		// class.
		return (contentObject instanceof DisplayableObject) ? (DisplayableObject) contentObject : null;
	}

	/**
	 * Get the title text of the UI.
	 * 
	 * @return The display text.
	 */
	public CharSequence getTitle() {
		// Returns null when the object is not displayable. Otherwise the raw objectTitle goes
		// through the section's getCompiledText.
		return (contentObject != null && contentObject instanceof DisplayableObject) ? getCompiledText(((DisplayableObject) contentObject).objectTitle) : null;
	}

	/**
	 * Get the top title text of the UI.
	 * 
	 * @return The display text.
	 */
	public CharSequence getTopTitle() {
		return (contentObject != null && contentObject instanceof DisplayableObject) ? getCompiledText(((DisplayableObject) contentObject).getProperty("top-title")) : null;
	}

	/**
	 * Get the sub title text of the UI.
	 * 
	 * @return The display text.
	 */
	public CharSequence getSubtitle() {
		String subtitle = reactorSection.getStyleValue("subtitle-text", getStyleClass());
		return (subtitle != null) ? getCompiledText(subtitle) : null;
	}

	/**
	 * Get the second title text of the UI.
	 * 
	 * @return The display text.
	 */
	public CharSequence getExtraText() {
		String extra_text1 = reactorSection.getStyleValue("extra-text1", getStyleClass());
		return (extra_text1 != null) ? getCompiledText(extra_text1) : null;
	}

	/**
	 * Get the prefix of the title.
	 * 
	 * @return The prefix
	 */
	public CharSequence getTitlePrefix() {
		return (contentObject != null && contentObject instanceof DisplayableObject) ? getCompiledText(((DisplayableObject) contentObject).titlePrefix) : null;
	}

	/**
	 * Return the style class of this UI
	 * 
	 * @return The style class of this UI
	 */
	public String getStyleClass() {
		DisplayableObject dispo = getDisplayableObject();
		// The empty string is used as the style class when no displayable object is set, so style
		// lookups still get a non-null class.
		return dispo == null ? "" : dispo.getStyle();
	}

	/**
	 * Used to adjust the view when a theme or the dimensions of this
	 * UserInterface has been changed.
	 */
	public void revalidate() {
		// Read once and shared by every lookup below, so a style change shows up only on the next
		// revalidate call.
		String style_class = getStyleClass();

		if (contentView != null && contentContainer != null) {
			// bkg-clr defaults to white. It is also reused below as the bottom layer under any
			// background image.
			int clr = reactorSection.getStyleColor("bkg-clr", style_class, Color.WHITE);
			contentContainer.setBackgroundColor(clr);
			Insets padding = reactorSection.getStyleInsets("padding", style_class, Insets.zeroInsets());
			contentContainer.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());

			Drawable bkg_img = reactorSection.getStyleDrawable("bkg-img", style_class);
			if (bkg_img != null) {
				int anchor = reactorSection.getStyleInteger("bkg-anchor", style_class, 0);
				// The style anchor number is turned into an Android gravity by StyleClass and
				// applied to the bitmap.
				int gravity = StyleClass.anchorToGravity(anchor);

				if (bkg_img instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) bkg_img;
					bd.setGravity(gravity);
				}

				// For an animation, each frame that is a bitmap gets the same gravity, so every
				// frame is placed the same way.
				if (bkg_img instanceof AnimationDrawable) {
					AnimationDrawable anim = (AnimationDrawable) bkg_img;
					for (int i = 0; i < anim.getNumberOfFrames(); i++) {
						Drawable d = anim.getFrame(i);
						if (d instanceof BitmapDrawable) {
							((BitmapDrawable) d).setGravity(gravity);
						}
					}
				}

				ColorDrawable color_drawable = new ColorDrawable(clr);
				// LayerDrawable draws in array order: first the solid colour, then the image on
				// top, so transparent image areas show bkg-clr.
				LayerDrawable bkg_drawable = new LayerDrawable(new Drawable[] { color_drawable, bkg_img });
				// Replaces the plain background colour set above whenever a bkg-img exists.
				contentContainer.setBackgroundDrawable(bkg_drawable);

				if (bkg_img instanceof AnimationDrawable) {
					final AnimationDrawable anim = (AnimationDrawable) bkg_img;
					// The start is posted to the container's message queue, so it runs on the UI
					// thread after the current work finishes rather than inside revalidate.
					contentContainer.post(new Runnable() {
						public void run() {
							anim.start();
						}
					});
				}

			}
			// Makes the content view transparent so the container's colour or image shows through
			// it.
			contentView.setBackgroundColor(Color.TRANSPARENT);
		}
		if (commandButtonView != null) {
			// Uses the cmd-bkg-clr style, default white.
			commandButtonView.setBackgroundColor(getCommandBackgroundColor(style_class));

			if (commandButtonView instanceof LinearLayout) {
				// Per-button styling applies only to a LinearLayout command bar, which is the kind
				// setupCommands builds.
				setCommandButtonStyle((LinearLayout) commandButtonView, style_class);
			}
		}
		// The title, banner and info button are revalidated on every call, even when the content
		// views do not exist yet.
		revalidateCustomTitle();
		revalidateBannerView();
		revalidateInfoBtn();

		if (inlineTitleView != null) {
			revalidateInlineTitleView(inlineTitleView);
		}
	}

	/**
	 * Styles every ReactorButton child of the command bar: theme, background and border colours,
	 * text colours, font and padding. It then picks the left-most and right-most buttons for the
	 * bottom-left and bottom-right colours, when those are styled.
	 */
	private void setCommandButtonStyle(LinearLayout button_container, String style_class) {
		boolean left_most_command_found = false;
		ReactorButton left_most_command = null, right_most_command = null;

		Integer cmd_btn_bkg_clr = getSection().getStyleColor("cmd-btn-bkg-clr", style_class);
		Integer cmd_btn_bkg_clr_highlighted = getSection().getStyleColor("cmd-btn-bkg-clr-highlighted", style_class);
		Integer cmd_btn_border_clr = getSection().getStyleColor("cmd-btn-border-clr", style_class);
		Integer bottom_left_bkg_clr = getSection().getStyleColor("cmd-bottomleft-bkg-clr", style_class);
		Integer bottom_right_bkg_clr = getSection().getStyleColor("cmd-bottomright-bkg-clr", style_class);
		Integer bottom_left_bkg_clr_highlighted = getSection().getStyleColor("cmd-bottomleft-bkg-clr-highlighted", style_class);
		Integer bottom_right_bkg_clr_highlighted = getSection().getStyleColor("cmd-bottomright-bkg-clr-highlighted", style_class);
		Integer cmd_txt_clr = getSection().getStyleColor("cmd-txt-clr", style_class);
		Integer cmd_txt_clr_highlighted = getSection().getStyleColor("cmd-txt-clr-highlighted", style_class);
		// -1 is the marker for an unset alpha. It is turned into null or into a fallback just
		// below.
		Integer cmd_btn_bkg_alpha_disabled = getSection().getStyleInteger("cmd-btn-bkg-alpha-disabled", style_class, -1);
		Integer cmd_btn_txt_alpha_disabled = getSection().getStyleInteger("cmd-txt-alpha-disabled", style_class, -1);

		// Null means no disabled-state background alpha is passed to the button.
		if (cmd_btn_bkg_alpha_disabled == -1) {
			cmd_btn_bkg_alpha_disabled = null;
		}

		// Text alpha falls back to the background alpha. For example, a background alpha of 128
		// with no text alpha gives both 128; with neither set, both are null.
		if (cmd_btn_txt_alpha_disabled == -1) {
			cmd_btn_txt_alpha_disabled = cmd_btn_bkg_alpha_disabled;
		}

		for (int i = 0, childcount = button_container.getChildCount(); i < childcount; i++) {
			View v = button_container.getChildAt(i);
			if (v instanceof ReactorButton) {
				ReactorButton button = (ReactorButton) v;

				// The theme lookup chain can throw a NullPointerException when no theme resource
				// is loaded. The exception is logged and styling continues with the colours below.
				try {
					ReactorButton.applyTheme(button, getSection().getThemeResource().getTheme().objectId);
				} catch (NullPointerException e) {
					Console.println("No theme found!");
				}

				button.applyButtonBackgroundAndBorderColors(cmd_btn_bkg_clr, cmd_btn_bkg_clr_highlighted, cmd_btn_bkg_alpha_disabled, cmd_btn_border_clr);
				button.applyButtonTextColors(cmd_txt_clr, cmd_txt_clr_highlighted, cmd_btn_txt_alpha_disabled);

				// The first button becomes the left-most only if a bottom-left colour is styled.
				// Each later button overwrites right_most_command while a bottom-right colour is
				// styled. For three buttons A, B, C with both colours set, left is A and right
				// ends as C.
				if ((bottom_left_bkg_clr != null || bottom_left_bkg_clr_highlighted != null) && left_most_command_found == false) {
					left_most_command = button;
					left_most_command_found = true;
				} else if ((bottom_right_bkg_clr != null || bottom_right_bkg_clr_highlighted != null)) {
					right_most_command = button;
				}

				// Apply styles for command button font and padding
				TextProperties tp = getSection().getStyleFont("btn-font", style_class, null);
				if (tp != null) {
					button.setTypeface(tp.getFontFace());
					button.setTextSize(tp.getPointSize());
				}

				Insets pad = getSection().getStyleInsets("btn-pad", style_class, null);
				if (pad != null) {
					button.setPadding(pad.left(), pad.top(), pad.right(), pad.bottom());
				}
			}
		}

		// Applied only when both ends were found and are different buttons. A single button, or
		// only one corner colour styled, gets no corner colours.
		if (left_most_command != null && right_most_command != null && left_most_command != right_most_command) {
			left_most_command.applyButtonBackgroundColors(bottom_left_bkg_clr, bottom_left_bkg_clr_highlighted, null);
			right_most_command.applyButtonBackgroundColors(bottom_right_bkg_clr, bottom_right_bkg_clr_highlighted, null);
		}
	}

	/**
	 * Return the background color of the command bar.
	 * 
	 * @param style_class
	 *            The style class to read the color from.
	 * @return The background color of the command bar.
	 */
	private int getCommandBackgroundColor(String style_class) {
		// cmd-bkg-clr with a white default, shared by revalidate and createRootView.
		return reactorSection.getStyleColor("cmd-bkg-clr", style_class, Color.WHITE);
	}

	private LinearLayout infoBtn = null;

	/**
	 * Revalidate the information button at the bottom right of the content
	 * container.
	 * 
	 */
	public void revalidateInfoBtn() {
		// Adds an info button only when info-img is styled and the content views exist. Otherwise
		// nothing is changed.
		String style_class = getStyleClass();

		if (contentView != null && contentContainer != null) {

			Drawable info_img = reactorSection.getStyleDrawable("info-img", style_class);

			if (info_img != null) {

				infoBtn = new LinearLayout(getContext());
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.height = info_img.getMinimumHeight();
				lp.width = info_img.getMinimumWidth();
				infoBtn.setBackgroundDrawable(info_img);
				infoBtn.setLayoutParams(lp);

				// Stored in a field so the listener reads the value from this revalidation when
				// clicked.
				infoClickTarget = reactorSection.getStyleValue("info-target", style_class);

				infoBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null or empty target makes the tap do nothing.
						if (infoClickTarget != null && infoClickTarget.length() > 0) {
							invokeTarget(infoClickTarget);
						}

					}
				});

				LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Anchored by id to the bottom-right corner of the content container, with a 10 px
				// margin on each side.
				rlp.addRule(RelativeLayout.ALIGN_BOTTOM, contentContainer.getId());
				rlp.addRule(RelativeLayout.ALIGN_RIGHT, contentContainer.getId());
				rlp.setMargins(10, 10, 10, 10);

				controllerView.addView(infoBtn, rlp);
			}

		}
	}

	/**
	 * Shows the banner only when banner-ad-img is non-empty. Otherwise any existing banner is
	 * hidden and the field is cleared, so createRootView adds no banner. An existing banner is
	 * kept and restyled rather than recreated.
	 */
	public void revalidateBannerView() {
		String style_class = getStyleClass();

		String banner_img = reactorSection.getStyleValue("banner-ad-img", style_class);
		String banner_bkg_img = reactorSection.getStyleValue("banner-ad-bkg-img", style_class);
		// Re-read on every call. The banner listener reads the field at click time.
		bannerClickTarget = reactorSection.getStyleValue("banner-ad-target", style_class);

		if (banner_img == null || banner_img.length() == 0) {
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
			}
			bannerView = null;
		} else {
			if (bannerView != null) {
				bannerView.setVisibility(View.VISIBLE);
			}

			if (bannerView == null) {
				// The inline argument is false unless currentScreenSupportsInlineTitle is
				// overridden. The listener is attached once, when the view is created.
				bannerView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
				bannerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (bannerClickTarget != null && bannerClickTarget.length() > 0) {
							invokeTarget(bannerClickTarget);
						}
					}
				});

			}

			// The banner background uses the screen's bkg-clr style, defaulting to black rather
			// than white.
			bannerView.setTitleBackgroundColor(reactorSection.getStyleColor("bkg-clr", style_class, Color.BLACK));
			bannerView.setBackgroundImageAnchor(3);

			if (banner_bkg_img == null || banner_bkg_img.length() == 0) {
				bannerView.setBackgroundTile(null);
			} else {
				// An empty banner-ad-bkg-img clears the tile. Otherwise the bitmap named by the
				// style value is tiled.
				bannerView.setBackgroundTile(getSection().getBitmapImage(banner_bkg_img));
			}

			if (banner_img == null || banner_img.length() == 0) {
				bannerView.setTitleImage(null);
			} else {
				// Bitmap banners are centred. Other drawable types are passed as they are.
				Drawable d = getSection().getDrawable(banner_img);
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).setGravity(Gravity.CENTER);
				}

				bannerView.setTitleImage(d);
			}

		}

	}

	/**
	 * Revalidate the inline title bar
	 * 
	 * @param itv
	 *            The inline title view to be revalidated.
	 */
	public void revalidateInlineTitleView(InlineTitleView itv) {
		// Cascade: title-bkg-clr, default 0xFFFFFF, is the fallback for inline-title-bkg-clr, so
		// the inline value wins whenever it is styled.
		int bkg_clr = reactorSection.getStyleColor("title-bkg-clr", getStyleClass(), 0xFFFFFF);
		bkg_clr = reactorSection.getStyleColor("inline-title-bkg-clr", getStyleClass(), bkg_clr);
		Integer sdw_clr = reactorSection.getStyleColor("inline-title-shadow-clr", getStyleClass());
		Integer bdr_clr = reactorSection.getStyleColor("inline-title-border-clr", getStyleClass());

		// The text and subtitle are styled before the background is applied to the whole view.
		revalidateInlineTitleTextView(itv.getTextView());

		// The subtitle view is styled only when a subtitle-text style exists.
		if (hasSubtitle()) {
			revalidateInlineTitleSubtitle(itv.getSubtitle());
		}

		// Border plus shadow when both colours are set, border alone when only the border colour
		// is set, and plain colour otherwise. A shadow colour without a border colour is not used.
		if (sdw_clr != null && bdr_clr != null) {
			StylingManager.createBorderWithShadow(itv, bdr_clr, 1, 0, bkg_clr, sdw_clr, false);
		} else if (bdr_clr != null) {
			StylingManager.createBorder(itv, bdr_clr, 1, 0, bkg_clr);
		} else {
			itv.setBackgroundColor(bkg_clr);
		}
	}

	/**
	 * Sets the inline title text, padding, font, colour and alignment, or hides the view when the
	 * title is blank. getTitle must return non-null here, because length() is called before any
	 * null check.
	 */
	public void revalidateInlineTitleTextView(TextView tv) {
		String style_class = getStyleClass();
		ReactorSection rs = getSection();
		CharSequence title = getTitle();
		CharSequence title_prefix = getTitlePrefix();

		if (title.length() == 0) {
			title = "";
		}

		// With show-question-id, the prefix goes in parentheses before the title. For example,
		// prefix "Q3" and title "Age" give "(Q3) Age".
		if (rs.getStyleFlag("show-question-id", style_class, false)) {
			tv.setText("(" + title_prefix + ") " + title);
		} else {
			tv.setText(title);
		}

		// Visibility depends on the title alone, so a whitespace-only title hides the view even
		// when a prefix was written.
		if (title == null || title.toString().trim().equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			// inline-title-bottom-padding (default 5) feeds one side of the fallback insets, which
			// are used only when inline-title-padding is not styled.
			int inline_title_bottom_padding = rs.getStyleInteger("inline-title-bottom-padding", style_class, 5);
			Insets padding = reactorSection.getStyleInsets("inline-title-padding", style_class, new Insets(5, 5, inline_title_bottom_padding, 5));
			tv.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());

			// Font cascade: title-font, then inline-title-txt-font if styled. Colour cascade:
			// title-txt-clr (default 0xFFFFFF), then inline-title-txt-clr.
			TextProperties tp = rs.getStyleFont("title-font", style_class);
			int clr = rs.getStyleColor("title-txt-clr", style_class, 0xFFFFFF);
			tp = rs.getStyleFont("inline-title-txt-font", style_class, tp);
			tp.setTextColor(rs.getStyleColor("inline-title-txt-clr", style_class, clr));

			tp.setOnTextView(tv);

			String alignment = rs.getStyleString("inline-title-alignment", style_class, "left");
			// Only "center", case-insensitive, centres the text. Any other value aligns it left
			// and top.
			if (alignment.equalsIgnoreCase("center")) {
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
			} else {
				tv.setGravity(Gravity.LEFT | Gravity.TOP);
			}

			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Styles the inline subtitle with a three-level font cascade: title-font, then
	 * inline-title-txt-font, then subtitle-text-font.
	 */
	public void revalidateInlineTitleSubtitle(TextView stv) {
		String style_class = getStyleClass();
		ReactorSection rs = getSection();
		CharSequence subtitle = getSubtitle();

		if (subtitle == "") {
			stv.setVisibility(View.GONE);
		} else {
			stv.setText(subtitle);
			// Uses the same inline-title-padding style as the title, defaulting to 5 on all sides.
			Insets padding = reactorSection.getStyleInsets("inline-title-padding", style_class, new Insets(5, 5, 5, 5));
			stv.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());

			TextProperties tp = rs.getStyleFont("title-font", style_class);
			int clr = rs.getStyleColor("title-txt-clr", style_class, 0xFFFFFF);
			tp = rs.getStyleFont("inline-title-txt-font", style_class, tp);
			tp.setTextColor(rs.getStyleColor("inline-title-txt-clr", style_class, clr));
			tp = rs.getStyleFont("subtitle-text-font", style_class, tp);
			// The final colour is subtitle-text-clr, falling back to title-txt-clr. This replaces
			// the inline colour set two lines above.
			tp.setTextColor(rs.getStyleColor("subtitle-text-clr", style_class, clr));
			tp.setOnTextView(stv);

			stv.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Return a new inline title view.
	 * 
	 * @return The new inline title view.
	 */
	public InlineTitleView createInlineTitleView() {

		// Each call replaces the stored view, so only the latest one is refreshed by revalidate.
		inlineTitleView = new InlineTitleView(getContext());
		// A unique id lets RelativeLayout rules in a caller's layout refer to this view.
		inlineTitleView.setId(getNextUniqueViewId());
		revalidateInlineTitleView(inlineTitleView);
		return inlineTitleView;
	}

	/**
	 * Return the inline title view if any is set.
	 * 
	 * @return The inline title view or null if none exist.
	 */
	public InlineTitleView getInlineTitleView() {
		return inlineTitleView;
	}

	/**
	 * Revalidate the Title and the background image if any.
	 */
	public void revalidateCustomTitle() {
		// Fills the custom title bar from styles: text, extra text, colours, fonts, icon, images,
		// title button, tiling, anchor and padding. It hides the bar when there is nothing to
		// show.
		String style_class = getStyleClass();
		if (titleView != null) {
			CharSequence title;
			// A title view built for a top title shows the top-title property instead of the
			// object title.
			if (titleView.hasTopTitle) {
				title = getTopTitle();
			} else {
				title = getTitle();
			}
			CharSequence extra_text = getExtraText();
			CharSequence title_prefix = getTitlePrefix();

			// title must be non-null at this point, because length() is called on it directly.
			if (title.length() == 0) {
				title = "";
			}

			String title_img = reactorSection.getStyleValue("title-img", style_class);
			if (title_img == null) {
				title_img = "";
			}

			// Hidden only when there is no title text, no title-img and no extra text at all.
			if (title.length() == 0 && title_img.length() == 0 && extra_text == null) {
				titleView.setVisibility(View.GONE);
			} else {
				// Defaults: a grey title background and a white bottom bar.
				int title_bkg_clr = reactorSection.getStyleColor("title-bkg-clr", getStyleClass(), 0x848284);
				int title_bar_clr = reactorSection.getStyleColor("title-bar-clr", getStyleClass(), Color.WHITE);
				Integer title_sdw_clr = reactorSection.getStyleColor("title-shadow-clr", getStyleClass());

				// With a shadow colour, the background becomes a shadowed shape. Otherwise a plain
				// colour is used.
				if (title_sdw_clr != null) {
					StylingManager.createBorderWithShadow(titleView, 0, 0, 0, title_bkg_clr, title_sdw_clr, true);
				} else {
					titleView.setTitleBackgroundColor(title_bkg_clr);
				}
				titleView.setBottomBarColor(title_bar_clr);

				TextProperties font = reactorSection.getStyleFont("title-font", style_class);
				font.setTextColor(reactorSection.getStyleColor("title-txt-clr", getStyleClass(), 0xFFFFFF));
				titleView.setTextProperty(font);

				// A styled extra-text1-font gets extra-text1-clr, defaulting to the title colour.
				// Otherwise the title's own font object is given the extra colour and used for the
				// extra text.
				TextProperties extraFont = reactorSection.getStyleFont("extra-text1-font", style_class);
				if (extraFont != null) {
					extraFont.setTextColor(reactorSection.getStyleColor("extra-text1-clr", getStyleClass(), font.textColor));
					titleView.setExtraTextProperty(extraFont);
				} else {
					font.setTextColor(reactorSection.getStyleColor("extra-text1-clr", getStyleClass(), font.textColor));
					titleView.setExtraTextProperty(font);
				}

				// Same "(prefix) title" format as the inline title. The inline argument is false
				// unless currentScreenSupportsInlineTitle is overridden.
				if (reactorSection.getStyleFlag("show-question-id", style_class, false)) {
					titleView.setText("(" + title_prefix + ") " + title, hasInlineTitle() && currentScreenSupportsInlineTitle());
				} else {
					titleView.setText(title, hasInlineTitle() && currentScreenSupportsInlineTitle());
				}

				if (extra_text != null) {
					titleView.setExtraText(extra_text);
				}

				// One alignment value, default "left", is used for both the title and the extra
				// text.
				String alignment = getSection().getStyleString("title-txt-align", style_class, "left");
				titleView.setTextAlignment(alignment);
				titleView.setExtraTextAlignment(alignment);

				String title_icon = reactorSection.getStyleValue("title-icon", style_class);
				if (title_icon == null) {
					titleView.setTitleIcon(null);
				} else {
					Console.println("Getting title bitmap icon: " + title_icon);
					titleView.setTitleIcon(getSection().getBitmapImage(title_icon));
				}

				// An empty title-img clears the image. A non-empty one is fetched with the
				// title-bkg-anchor gravity.
				if (title_img.length() == 0) {
					titleView.setTitleImage(null);
				} else {
					Console.println("Getting title bitmap image: " + title_img);

					int anchor = reactorSection.getStyleInteger("title-bkg-anchor", style_class, 0);
					int gravity = StyleClass.anchorToGravity(anchor);
					Drawable d = getSection().getDrawable(title_img);
					if (d instanceof BitmapDrawable) {
						((BitmapDrawable) d).setGravity(gravity);
					}
					titleView.setTitleImage(getSection().getDrawable(title_img));
				}

				String title_button_img = reactorSection.getStyleValue("title-button-img", style_class);
				// Without title-button-img, the title button is left untouched and no listener is
				// set.
				if (title_button_img == null) {
				} else {
					Console.println("Getting title button bitmap image: " + title_button_img);
					titleView.setTitleButtonImage(getSection().getBitmapImage(title_button_img));

					titleButtonTarget = reactorSection.getStyleValue("title-button-target", style_class);

					// The listener reads titleButtonTarget at tap time. Null or empty targets are
					// ignored.
					titleView.titleButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (titleButtonTarget != null && titleButtonTarget.length() > 0) {
								invokeTarget(titleButtonTarget);
							}

						}
					});

				}

				String text_icon_layout_img = reactorSection.getStyleValue("text-icon-layout-img", style_class);
				if (text_icon_layout_img == null) {
				} else {
					titleView.getTextIconLayout().setBackgroundDrawable(getSection().getDrawable(text_icon_layout_img));
				}

				String title_bkg_tile = reactorSection.getStyleValue("title-bkg-img", style_class);
				if (title_bkg_tile == null) {
					titleView.setBackgroundTile(null);
				} else {
					Console.println("Getting title tile bitmap: " + title_bkg_tile);
					titleView.setBackgroundTile(getSection().getBitmapImage(title_bkg_tile));
				}

				// The view's current anchor is the default, so an unstyled anchor keeps its
				// previous value.
				titleView.setBackgroundImageAnchor(reactorSection.getStyleInteger("title-bkg-anchor", style_class, titleView.getBackgroundImageAnchor()));

				Insets padding = reactorSection.getStyleInsets("title-padding", style_class, new Insets(5, 5, 5, 5));
				titleView.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());

				Insets til_padding = reactorSection.getStyleInsets("text-icon-layout-padding", style_class, new Insets(0, 0, 0, 0));
				titleView.getTextIconLayout().setPadding(til_padding.left(), til_padding.top(), til_padding.right(), til_padding.bottom());

				titleView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Called when the UserInterface is about to be displayed on the screen.
	 * Override this method to take action when the UserInterface is displayed.
	 */
	public void viewWillAppear() {
		// The no-argument form always lets the activity title be set.
		viewWillAppear(true);
	}

	/**
	 * Fires the on-appeared targets and hook. It is called separately from viewWillAppear, after
	 * the view is shown.
	 */
	public void viewDidAppear() {
		onViewAppeared();
	}

	/**
	 * invalidateOptionsMenu exists only from API 11. Keeping the call in its own class means it is
	 * only resolved when this class is loaded, which happens only behind the version check.
	 */
	class containerForAndroid11Method {

		public void invalidate() {
			ReactorController.reactorController.getRootActivity().invalidateOptionsMenu();

		}
	}

	/**
	 * Empty hook. It runs on the UI thread when the refresh-interval timer fires.
	 */
	public void refreshViewWithTimer() {

	}

	/**
	 * Pending one-shot refresh. It is cancelled and cleared in viewWillDisappear.
	 */
	protected TimerTask refreshTask = null;

	/**
	 * Order: refresh the options menu, throw the viewWillAppear hook, revalidate, set the activity
	 * title, schedule the refresh, register for resources, then fire the on-appear targets and
	 * hook.
	 */
	public void viewWillAppear(boolean set_activity_title) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			containerForAndroid11Method m = new containerForAndroid11Method();
			m.invalidate();
		}

		Console.println("viewWillAppear() " + contentObject.objectId);

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("content_object", contentObject);
		hook_data.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook("viewWillAppear", hook_data);

		// Styles are re-applied on every appearance, so changes made while hidden take effect
		// here.
		revalidate();

		// The activity title is set only when custom titles are off. A null title becomes "".
		if (set_activity_title && !Re4ctorApplication.currentApp.getRe4ctorConfig().isCustomTitleEnabled()) {
			CharSequence title = getTitle();
			if (title == null) {
				title = "";
			}

			ReactorController.reactorController.rootActivity.setTitle(title);
		}

		DisplayableObject disp_obj = getDisplayableObject();
		if (disp_obj != null) {
			// Timer.schedule with a delay runs the task once, after refresh-interval milliseconds.
			// A value of 0 or less schedules nothing.
			int refresh_interval = disp_obj.getPropertyInt("refresh-interval", 0);
			if (refresh_interval > 0) {
				refreshTask = new TimerTask() {

					@Override
					public void run() {
						// The timer fires on its own thread, so the refresh is handed to the
						// activity's UI thread before views are touched.
						reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable() {
							public void run() {
								refreshViewWithTimer();
							}
						});
					}
				};
				reactorSection.getReactorController().getTimer().schedule(refreshTask, refresh_interval);
			}
		}

		// Registration lets resourceLoaded revalidate while visible. viewWillDisappear removes it
		// again.
		ReactorController.reactorController.addResourceListener(this);

		onViewAppear();
	}

	/**
	 * Called when the UserInterface is scheduled to not be the top-most
	 * interface. This can either be after a navigation is started or after a
	 * view is closed. The UserInterface should clean up here if the view
	 * controller is not kept in memory.
	 */
	public void viewScheduledToDisappear() {
		Console.println("viewScheduledToDisappear() " + contentObject.objectId);

	}

	/**
	 * Reverses viewWillAppear: unregister for resources, throw the hook, stop the progress thread,
	 * countdown and refresh task, fire the on-disappear targets and hook, then cancel the dialog.
	 */
	public void viewWillDisappear() {
		Console.println("viewWillDisappear() " + contentObject.objectId);

		ReactorController.reactorController.removeResourceListener(this);

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("content_object", contentObject);
		hook_data.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook("viewWillDisappear", hook_data);

		// Only a thread that is still running is cancelled.
		if (progressUpdateTask != null && progressUpdateTask.isAlive()) {
			progressUpdateTask.cancel();
		}

		if (progressCountDown != null) {
			progressCountDown.cancel();
		}

		if (refreshTask != null) {
			refreshTask.cancel();
			// Cleared so a later viewWillAppear can schedule a fresh task.
			refreshTask = null;
		}

		onViewDisappear();

		hideCurrentDialog();
	}

	public void viewDidDisappear() {
		onViewDisappeared();
	}

	/**
	 * Called after the UserInterface has disappeared from the screen. Invokes
	 * the on-disappeared targets and throws the onViewDisappeared hook.
	 */
	public void onViewDisappeared() {
		invokePropertyAndStyleTargets("on-disappeared");

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook("onViewDisappeared", hook_data);
	}

	/**
	 * Called when the UserInterface starts to disappear from the screen.
	 * Invokes the on-disappear targets and throws the onViewDisappear hook.
	 */
	public void onViewDisappear() {
		invokePropertyAndStyleTargets("on-disappear");

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook("onViewDisappear", hook_data);
	}

	/**
	 * Called after the UserInterface has appeared on the screen. Invokes the
	 * on-appeared targets and throws the onViewAppeared hook.
	 */
	public void onViewAppeared() {
		invokePropertyAndStyleTargets("on-appeared");

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook("onViewAppeared", hook_data);
	}

	/**
	 * Called when the UserInterface is about to appear on the screen. Invokes
	 * the on-appear targets and throws the onViewAppear hook.
	 */
	public void onViewAppear() {
		invokePropertyAndStyleTargets("on-appear");

		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook("onViewAppear", hook_data);
	}

	/**
	 * Invokes all targets under the property names on-* or style values
	 * on-*-target.
	 * 
	 * @param name
	 *            The name of the property to be queried.
	 */
	public void invokePropertyAndStyleTargets(String name) {
		// The property named exactly name is invoked first, then the style string name +
		// "-target". For "on-appear", both the on-appear property and the on-appear-target style
		// run if both are set.
		String on_disappeared = getObject().getProperty(name);
		if (on_disappeared != null) {
			invokeTarget(on_disappeared);
		}

		on_disappeared = reactorSection.getStyleString(name + "-target", getStyleClass(), null);
		if (on_disappeared != null) {
			invokeTarget(on_disappeared);
		}
	}

	@Override
	public void resourceLoaded(MidpResource rs) {
		Console.println("resourceLoaded(" + rs.getResourceId() + ")");
		// Any resource whose id starts with "__theme" triggers a full revalidate.
		if (rs.getResourceId().startsWith("__theme")) {
			revalidate();
		}

		// Each check compares the loaded id with the style value. One resource can match several,
		// for example the same image used for title-img and bkg-img.
		String title_img = reactorSection.getStyleValue("title-img", getStyleClass());
		if (title_img != null) {
			if (rs.getResourceId().equals(title_img)) {
				revalidateCustomTitle();
			}
		}

		String bkg_img = reactorSection.getStyleValue("bkg-img", getStyleClass());
		if (bkg_img != null) {
			if (rs.getResourceId().equals(bkg_img)) {
				revalidate();
			}
		}

		String info_img = reactorSection.getStyleValue("info-img", getStyleClass());
		if (info_img != null) {
			if (rs.getResourceId().equals(info_img)) {
				// An info-img arrival re-runs revalidateInfoBtn, which adds a button for the
				// now-available drawable.
				revalidateInfoBtn();
			}
		}

	}

	@Override
	public void resourceDownloadProgress(MidpResource rs, int downloaded, int max) {
	}

	@Override
	public void resourceNotModified(MidpResource rs) {
		// Logged only. No view is changed.
		Console.println("resourceNotModified(" + rs.getResourceId() + ")");
	}

	/**
	 * Get the root view of this view controller. This method will call
	 * createRootView if no root view has been created.
	 */
	public View getView() {
		View controllerView;
		// The cached root is returned as is. The loadView hook is thrown only when the root is
		// built here.
		if (this.controllerView != null) {

			controllerView = this.controllerView;
		} else {
			// createRootView assigns the controllerView field itself, so later calls take the
			// cached branch.
			controllerView = createRootView();

			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			hook_data.put("view_controller", this);
			hook_data.put("section", reactorSection);
			reactorSection.getReactorController().getHookManager().throwHook("loadView", hook_data);
		}
		return controllerView;
	}

	public FrameLayout.LayoutParams getContentViewLayoutParams() {
		// The content view fills the container's width and wraps its height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		return lp;
	}

	public View createRootView() {
		return createRootView(null);
	}

	protected ViewGroup createContentContainer() {
		// The default container is a FrameLayout that stacks the content view.
		return new FrameLayout(getContext());
	}

	/**
	 * Create the root view that will be used as the whole root view.
	 * 
	 * @param view_to_add
	 *            Additional views that will be added above the command bar.
	 */
	public View createRootView(View view_to_add) {
		// setupCommands runs first so commandButtonView is known when the bottom stack is built.
		// It also overwrites any value given earlier to setCommandButtonView.
		setupCommands();

		controllerView = new RelativeLayout(getContext());

		// A custom title is built only when custom titles are enabled and the title is not fully
		// handled inline. With the base currentScreenSupportsInlineTitle returning false, this
		// reduces to shouldShowCustomTitle().
		if (shouldShowCustomTitle() && (!hasInlineTitle() || !currentScreenSupportsInlineTitle() || hasTitleImg() || hasTopTitle())) {
			titleView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
			revalidateCustomTitle();
		} else {
			titleView = null;
		}

		// Non-empty extra text creates a title view even when custom titles are disabled.
		CharSequence extra_text = getExtraText();
		if (extra_text != null && extra_text.length() > 0) {
			if (titleView == null) {
				titleView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
				titleView.setExtraText(extra_text);
				revalidateCustomTitle();
			} else {
				titleView.setExtraText(extra_text);
				revalidateCustomTitle();
			}
		}

		contentContainer = createContentContainer();
		// The id lets the info button's ALIGN_BOTTOM and ALIGN_RIGHT rules refer to the container.
		contentContainer.setId(getNextUniqueViewId());
		contentContainer.addView(getContentView(), getContentViewLayoutParams());

		LinearLayout bottom_views = new LinearLayout(getContext());
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll_lp.gravity = Gravity.FILL;
		bottom_views.setOrientation(LinearLayout.VERTICAL);

		// A caller-supplied view goes first in the bottom stack, above progress, banner and
		// commands.
		if (view_to_add != null) {
			bottom_views.addView(view_to_add);
		}

		// A progress bar takes precedence. The countdown text is added only when no bar exists.
		if (bottomProgressBar != null) {
			bottom_views.addView(bottomProgressBar, ll_lp);
		} else if (bottomProgressCountdown != null) {
			TextProperties tp = reactorSection.getStyleFont("progress-txt-font", getStyleClass(), new TextProperties());
			tp.setTextColor(reactorSection.getStyleColor("progress-txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR));
			tp.setOnTextView(bottomProgressCountdown);
			bottomProgressCountdown.setGravity(Gravity.CENTER_HORIZONTAL);
			bottomProgressCountdown.setPadding(10, 10, 10, 10);
			bottomProgressCountdown.setBackgroundColor(reactorSection.getStyleColor("progress-bkg-clr", getStyleClass(), Color.YELLOW));
			bottom_views.addView(bottomProgressCountdown, ll_lp);
		}

		// Revalidated here so bannerView reflects the current style before the null check below.
		revalidateBannerView();
		if (bannerView != null) {
			bottom_views.addView(bannerView, ll_lp);
		}

		if (commandButtonView != null) {
			// The stack gets the command background colour and margins only when a command bar
			// exists.
			int cmd_bkg_color = getCommandBackgroundColor(getStyleClass());
			bottom_views.setBackgroundColor(cmd_bkg_color);

			Insets margins = reactorSection.getStyleInsets("cmd-item-margin", getStyleClass(), Insets.zeroInsets());
			ll_lp.setMargins(margins.left(), margins.top(), margins.right(), margins.bottom());

			bottom_views.addView(commandButtonView, ll_lp);
		}

		controllerView.setBackgroundColor(reactorSection.getStyleColor("bkg-clr", getStyleClass(), Color.WHITE));

		// Stored so startTimedProgress can insert progress views later.
		bottomViews = bottom_views;

		setViews(titleView, contentContainer, bottom_views);

		// An onclick property makes the whole root clickable and invokes that target.
		if (contentObject.getProperty("onclick") != null) {
			final String onclick_target = contentObject.getProperty("onclick");

			controllerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					invokeTarget(onclick_target);
				}
			});
		}

		return controllerView;
	}

	/**
	 * Places the three parts in the RelativeLayout. Normally the bottom part is pinned to the
	 * screen bottom and the middle fills the space between. Without a status bar,
	 * single-text-input forms and text input controllers instead stack the parts top to bottom.
	 */
	private void setViews(View top_view, View middle_view, View bottom_view) {

		boolean alignBottomViewToScreenBottom = true;

		if (!Re4ctorApplication.currentApp.getRe4ctorConfig().isStatusBarEnabled()) {
			if ((this instanceof FormViewController && ((FormViewController) this).isSingleTextInput()) || (this instanceof TextInputController)) {
				alignBottomViewToScreenBottom = false;
			}
		}
		if (alignBottomViewToScreenBottom) {
			if (top_view != null) {
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// A fresh id is assigned before adding, so the middle view's BELOW and ABOVE rules
				// can refer to it.
				top_view.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(top_view, lp);
			}

			if (bottom_view != null) {
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottom_view.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(bottom_view, lp);
			}

			if (middle_view != null) {
				// The middle view fills the space between the top and bottom parts through the
				// BELOW and ABOVE rules.
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				if (top_view != null) {
					lp.addRule(RelativeLayout.BELOW, top_view.getId());
				}

				if (bottom_view != null) {
					lp.addRule(RelativeLayout.ABOVE, bottom_view.getId());
				}
				// This replaces the id the content container got in createRootView. The info
				// button reads the id later, so it anchors to this one.
				middle_view.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(middle_view, lp);
			}

		} else {
			if (top_view != null) {
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				top_view.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(top_view, lp);
			}

			if (middle_view != null) {
				// In the stacked layout the middle view wraps its content, so the bottom part
				// follows right after it.
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				if (top_view != null) {
					lp.addRule(RelativeLayout.BELOW, top_view.getId());
				}

				middle_view.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(middle_view, lp);
			}

			if (bottom_view != null) {

				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				// The bottom part goes below the middle view if there is one, otherwise below the
				// title. With neither, it sits at the top.
				if (middle_view != null) {
					lp.addRule(RelativeLayout.BELOW, middle_view.getId());
				} else if (top_view != null) {
					lp.addRule(RelativeLayout.BELOW, top_view.getId());
				}

				// Adds 20 px of space above the bottom part in the stacked layout.
				bottom_view.setPadding(0, 20, 0, 0);
				controllerView.addView(bottom_view, lp);
			}
		}
	}

	/**
	 * Builds a ReactorButton for each of the object's commands whose display method is 1. The back
	 * command is skipped unless show-back-command is set. Stores the resulting layout, or null, as
	 * the command bar.
	 */
	public void setupCommands() {
		String style_class = getStyleClass();
		CommandObject back_cmd = CommandHelper.getBackCommandId(this);
		boolean show_back_cmd = getSection().getStyleFlag("show-back-command", style_class, false);
		LinearLayout button_layout = new LinearLayout(getContext());

		// Only the exact value "horizontal" lays out buttons in a row. Any other value stacks them
		// vertically.
		if (getSection().getStyleString("command-layout", style_class, "vertical").equals("horizontal")) {
			button_layout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			button_layout.setOrientation(LinearLayout.VERTICAL);
		}

		if (contentObject instanceof DisplayableObject) {
			DisplayableObject dobj = (DisplayableObject) contentObject;
			// commandIds and commandTargets are parallel arrays, and index i of one matches index
			// i of the other.
			if (dobj.commandIds.length > 0) {
				for (int i = 0; i < dobj.commandIds.length; i++) {
					ContentObject cobj = reactorSection.getObject(dobj.commandIds[i]);
					// Ids that do not resolve to a CommandObject in the section are skipped.
					if (cobj instanceof CommandObject) {
						final CommandObject cmd = (CommandObject) cobj;
						if (cmd != back_cmd || show_back_cmd) {
							final String cmd_target = dobj.commandTargets[i];

							int display_method = getCommandDisplayMethod(cmd, cmd_target);
							// Only display method 1 makes a button. The base method always returns
							// 1.
							if (display_method == 1) {
								ReactorButton button = new ReactorButton(getContext());
								button.setText(cmd.commandLabel);
								// The tag lets getCommandButton find this button by its command
								// id.
								button.setTag(cmd);

								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The shared buttonClicked flag blocks re-entrant taps. It
										// is set before handling and cleared in finally, even if
										// commandSelected throws. canClickButtonInUI can still
										// veto the tap.
										if (!getSection().getReactorController().uiController.getButtonClicked()) {
											try {
												getSection().getReactorController().uiController.setButtonClicked(true);
												if (getSection().getReactorController().uiController.canClickButtonInUI(Re4ctorViewController.this)) {
													commandSelected(cmd_target);
												}
											} finally {
												getSection().getReactorController().uiController.setButtonClicked(false);
											}
										}
									}
								});

								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								lp.gravity = Gravity.FILL;
								// Equal weights split the bar evenly among the buttons.
								lp.weight = 0.5f;

								button_layout.addView(button, lp);
							}
						}
					}
				}
			}
		}

		// An empty layout becomes null, so no command bar is added and revalidate skips command
		// styling.
		if (button_layout.getChildCount() == 0) {
			commandButtonView = null;

		} else {
			commandButtonView = button_layout;
		}
	}

	/**
	 * Set the view holding the command buttons.
	 * 
	 * @param cmd_btn_vw
	 *            The command button view.
	 */
	public void setCommandButtonView(View cmd_btn_vw) {
		// Takes effect only after createRootView has run, because createRootView calls
		// setupCommands first, which overwrites this field.
		commandButtonView = cmd_btn_vw;
	}

	public void setCommandEnabled(String cmd_id, boolean enabled) {
		Button button = getCommandButton(cmd_id);
		if (button != null) {
			// Does nothing when no button exists for the id.
			button.setEnabled(enabled);
		}
	}

	public void setCommandVisible(String cmd_id, boolean visible) {
		Button button = getCommandButton(cmd_id);
		if (button != null) {
			if (visible) {
				button.setVisibility(View.VISIBLE);
			} else {
				// GONE also frees the button's space in the layout.
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows or hides every command whose target can invoke the given target. Macro matches count.
	 */
	public void setCommandVisibleContainingTarget(String target, boolean visible) {

		DisplayableObject dobj = (DisplayableObject) contentObject;

		for (int i = 0; i < dobj.commandIds.length; i++) {

			if (doesTargetContainTarget(dobj.commandTargets[i], target, true)) {
				setCommandVisible(dobj.commandIds[i], visible);
			}

		}
	}

	protected Button getCommandButton(String cmd_id) {
		// Null when no id is given or when the command bar is not a ViewGroup.
		if (cmd_id == null || !(commandButtonView instanceof ViewGroup)) {
			return null;
		}

		ViewGroup vg = (ViewGroup) commandButtonView;
		for (int i = 0; i < vg.getChildCount(); i++) {
			Object tag = vg.getChildAt(i).getTag();
			// Matches by the objectId of the CommandObject stored as the tag. The first match
			// wins.
			if (vg.getChildAt(i) instanceof Button && tag instanceof CommandObject && ((CommandObject) tag).objectId.equals(cmd_id)) {
				return (Button) vg.getChildAt(i);
			}
		}

		return null;
	}

	public int getCommandDisplayMethod(CommandObject cmd, String cmd_target) {
		// Returning anything other than 1 keeps setupCommands from making a button for that
		// command.
		return 1;
	}

	/**
	 * Called when the command, represented by the given target, has been
	 * selected.
	 * 
	 * @param cmd_target
	 *            The command target that will be invoked.
	 */
	public void commandSelected(String cmd_target) {
		// A target string holds space-separated targets, invoked in order. For example, "save
		// next" invokes save, then next.
		String[] split = ReactorController.splitString(cmd_target, " ");
		for (int i = 0; i < split.length; i++) {
			invokeTarget(split[i]);
		}
	}

	/**
	 * Invoke the target of the back command, if the object has one.
	 */
	public void backSelected() {
		// Invokes the target paired with the first command id equal to the back command's id.
		// Nothing happens when there is no back command.
		CommandObject back_cmd = CommandHelper.getBackCommandId(this);
		Console.println("Back selected!!");
		if (back_cmd != null) {
			DisplayableObject obj = getDisplayableObject();
			for (int i = 0; i < obj.commandIds.length; i++) {
				Console.println("Cmd: " + obj.commandIds[i]);
				if (obj.commandIds[i].equals(back_cmd.objectId)) {
					invokeTarget(obj.commandTargets[i]);
					break;
				}
			}
		}
	}

	public CharSequence getCompiledText(String text) {
		// All title and subtitle text passes through the section's compilation here.
		return reactorSection.getCompiledText(text);
	}

	public void onContentObjectUpdate(ContentObject new_object) {
		if (new_object instanceof DisplayableObject) {
			// A new controller is built for the updated object and swapped in for this one.
			// Non-displayable updates are ignored. The result must be a Re4ctorViewController for
			// the cast to succeed.
			Re4ctorViewController new_ui = (Re4ctorViewController) ReactorController.reactorController.uiController.createUI((DisplayableObject) new_object, getSection());
			ReactorController.reactorController.uiController.replaceUI(this, new_ui);
		}
	}

	/**
	 * Return all sub-controllers.
	 * 
	 * @return A collection of sub-controllers or null if none exist.
	 */
	public Collection<Re4ctorViewController> getSubControllers() {
		// The base controller has no children.
		return null;
	}

	/**
	 * progress-style "countdown" shows a seconds text, and "bar" (the default) shows a horizontal
	 * bar. Any other value starts nothing. duration is in milliseconds.
	 */
	public void startTimedProgress(int duration, String end_target) {
		String bar_style = reactorSection.getStyleString("progress-style", getStyleClass(), "bar");
		if (bar_style.equals("countdown")) {
			// A new TextView is created on each call. It is inserted at the top of the bottom
			// stack only if that stack already exists.
			bottomProgressCountdown = new TextView(getContext());
			final String endTarget = end_target;

			if (bottomViews != null) {
				LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				TextProperties tp = reactorSection.getStyleFont("progress-txt-font", getStyleClass(), new TextProperties());
				tp.setTextColor(reactorSection.getStyleColor("progress-txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR));
				tp.setOnTextView(bottomProgressCountdown);
				bottomProgressCountdown.setBackgroundColor(reactorSection.getStyleColor("progress-bkg-clr", getStyleClass(), Color.YELLOW));
				bottomProgressCountdown.setGravity(Gravity.CENTER_HORIZONTAL);
				bottomProgressCountdown.setPadding(10, 10, 10, 10);
				bottomViews.addView(bottomProgressCountdown, 0, ll_lp);
			}

			// Any running countdown is cancelled first, so only one can invoke its end target.
			if (progressCountDown != null) {
				progressCountDown.cancel();
			}
			// Ticks every 1000 ms. The text shows whole seconds left, so 4500 ms remaining
			// displays "Countdown : 4".
			progressCountDown = new CountDownTimer(duration, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

					bottomProgressCountdown.setText("Countdown : " + (millisUntilFinished / 1000));

				}

				@Override
				public void onFinish() {

					if (endTarget != null) {
						invokeTarget(endTarget);
					}
					// Cleared after finishing, so viewWillDisappear finds nothing to cancel.
					progressCountDown = null;
				}
			};
			progressCountDown.start();
		} else if (bar_style.equals("bar")) {
			// The bar is created once and reused. Later calls only reset its max and progress.
			if (bottomProgressBar == null) {
				bottomProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

				bottomProgressBar.setIndeterminate(false);

				if (bottomViews != null) {
					LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					ll_lp.gravity = Gravity.FILL;

					bottomViews.addView(bottomProgressBar, 0, ll_lp);
				}
			}
			// max equals the duration, so progress is measured in elapsed milliseconds.
			bottomProgressBar.setMax(duration);
			bottomProgressBar.setProgress(0);

			long now = System.currentTimeMillis();
			// The previous thread is cancelled so it stops updating and does not invoke its end
			// target.
			if (progressUpdateTask != null) {
				progressUpdateTask.cancel();
			}

			Console.println("Starting timed progress " + duration);
			progressUpdateTask = new ProgressUpdateTask(now, duration, end_target);
			progressUpdateTask.start();
		}
	}

	/**
	 * Thread that polls every 100 ms and sets the bar to the elapsed time. Once the duration has
	 * passed, it invokes the end target unless it was cancelled. The target is invoked from this
	 * background thread.
	 */
	public class ProgressUpdateTask extends Thread {
		long startTime;
		int progressDuration;
		String endTarget;
		boolean timer_cancelled = false;

		public ProgressUpdateTask(long start_time, int duration, String end_target) {
			this.startTime = start_time;
			this.progressDuration = duration;
			this.endTarget = end_target;
		}

		@Override
		public void run() {
			try {
				int progress;
				// cancel sets startTime and progressDuration to 0, so this check becomes false on
				// the next pass and the loop ends.
				while (System.currentTimeMillis() < startTime + progressDuration) {
					// Elapsed milliseconds since start. For example, start 1000 and now 1350 give
					// progress 350.
					progress = (int) (System.currentTimeMillis() - startTime);

					bottomProgressBar.setProgress(progress);

					Thread.sleep(100);
				}

				// The cancel flag keeps a stopped task from invoking its end target after the loop
				// exits.
				if (endTarget != null && !timer_cancelled) {
					invokeTarget(endTarget);
				}

			} catch (Exception e) {
				// Any failure, including an interrupted sleep, is logged and ends the thread
				// without invoking the target.
				Console.println("Could not perform progress update", e);
			}
		}

		public void cancel() {
			timer_cancelled = true;
			startTime = 0;
			progressDuration = 0;
		}
	}

	/**
	 * Returns true if a given target is contained in another target or intended
	 * to be invoked by the other target. If a macro or combination of target
	 * has the target_to_find within sub targets it will be treated as the
	 * target_to_find has been found. Macro matches are accepted.
	 * 
	 * @param current_target
	 *            The target to be searched for another target.
	 * @param target_to_find
	 *            The target to search for.
	 * @return true if the current target is designed to be able to invoke the
	 *         target_to_find.
	 */
	public boolean doesTargetContainTarget(String current_target, String target_to_find) {
		// Convenience overload that always accepts macro matches.
		return doesTargetContainTarget(current_target, target_to_find, true);
	}

	/**
	 * Returns true if a given target is contained in another target or intended
	 * to be invoked by the other target. If a macro or combination of target
	 * has the target_to_find within sub targets it will be treated as the
	 * target_to_find has been found.
	 * 
	 * @param current_target
	 *            The target to be searched for another target.
	 * @param target_to_find
	 *            The target to search for.
	 * @param accept_macro_match
	 *            Accept macros that points to the target_to_find.
	 * @return true if the current target is designed to be able to invoke the
	 *         target_to_find.
	 */
	public boolean doesTargetContainTarget(String current_target, String target_to_find, boolean accept_macro_match) {
		String[] split;

		split = ReactorController.splitString(current_target, " ");

		// With several space-separated targets, the result is true if any one of them, checked
		// recursively, contains the target.
		if (split.length > 1) {
			for (int i = 0; i < split.length; i++) {
				if (doesTargetContainTarget(split[i], target_to_find, accept_macro_match)) {
					return true;
				}
			}
		} else {
			// A single target matches by exact equality or, when allowed, by being a macro for the
			// target.
			if (current_target.equals(target_to_find) || (accept_macro_match && Script.isMacro(current_target, target_to_find))) {
				return true;
			} else {
				// For a "ct" macro, parameters are read by index until getParameter returns null,
				// and each is checked recursively.
				if (Script.isMacro(current_target, "ct")) {
					int i = 0;
					String p;
					while (((p = Script.getParameter(current_target, i)) != null)) {
						if (doesTargetContainTarget(p, target_to_find, accept_macro_match)) {
							return true;
						}
						i++;
					}
				}
				// A section object with this id that is a CompositeTarget is also searched. For
				// example, "a b" where b is a composite listing x contains x.
				ContentObject co = getSection().getObject(current_target);
				if (co instanceof CompositeTarget) {
					CompositeTarget ct = (CompositeTarget) co;
					String[] targets = ct.getTargets();
					for (int i = 0; i < targets.length; i++) {
						if (doesTargetContainTarget(targets[i], target_to_find, accept_macro_match)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the command id that contain the given target.
	 * 
	 * @param target_to_find
	 *            The target to be searched for.
	 * @return the command id that contain the given target, else null.
	 */
	public String getCommandIdContainingTarget(String target_to_find) {
		// Returns the first command, in commandIds order, whose target can invoke target_to_find.
		DisplayableObject dobj = (DisplayableObject) contentObject;
		for (int i = 0; i < dobj.commandIds.length; i++) {

			if (doesTargetContainTarget(dobj.commandTargets[i], target_to_find, true)) {
				return dobj.commandIds[i];
			}

		}

		return null;
	}

	/**
	 * Return the command button that contains the given target.
	 * 
	 * @param target_to_find
	 *            The target to be searched for.
	 * @return The command button that contain the given target, else null.
	 */
	public Button getCommandButtonContainingTarget(String target_to_find) {
		// A null id from the search makes getCommandButton return null.
		return getCommandButton(getCommandIdContainingTarget(target_to_find));
	}

	public TextProperties getTextFont() {
		// txt-font defaults to a new TextProperties, and its colour is always overwritten with
		// getTextColor.
		TextProperties tp = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		tp.setTextColor(getTextColor());

		return tp;
	}

	public int getTextColor() {
		return reactorSection.getStyleColor("txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR);
	}

	public void setCurrentDialog(AlertDialog ad) {

		// Stored so hideCurrentDialog can cancel it when the view disappears.
		currentDialog = ad;
	}

	public AlertDialog getCurrentDialog() {
		return currentDialog;
	}

	public void hideCurrentDialog() {
		if (currentDialog != null) {
			// Cancelled, then cleared, so a second call does nothing.
			currentDialog.cancel();
			currentDialog = null;
		}
	}

	@Deprecated
	/** This method may not be supported */
	public int getDisplayRotation() {
		// Returns the rotation reported by the root activity's default display.
		return ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation();
	}

	public void xmlMessage(XmlPacket xp) {

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	public boolean onContextItemSelected(MenuItem item) {

		return false;
	}

	/**
	 * @return the result of Re4ctorApplication.currentApp.getRe4ctorConfig().isCustomTitleEnabled()
	 */
	public boolean shouldShowCustomTitle() {
		return Re4ctorApplication.currentApp.getRe4ctorConfig().isCustomTitleEnabled();
	}

	/**
	 * Replace the content object with the displayable object of the same id
	 * currently stored in the section.
	 */
	public void reloadObjectsInSection() {
		// Swaps in the section's current object only when it is a different instance with the same
		// id and is displayable. Views are not rebuilt here.
		ContentObject co = reactorSection.getObject(this.contentObject.getObjectId());
		if (co != this.contentObject && co instanceof DisplayableObject) {
			this.contentObject = co;
		}
	}

	/**
	 * Show the input method picker when the "input-method-selection-flag" style
	 * is set and the hardware keyboard is not hidden.
	 */
	public void checkInputMethod() {
		// Only a flag value of exactly 1 enables the picker.
		if (reactorSection.getStyleInteger("input-method-selection-flag", getStyleClass(), 0) == 1) {
			InputMethodManager imeManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imeManager != null) {
				Configuration config = getContext().getResources().getConfiguration();
				// HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed. Only then is the
				// input method picker shown.
				if (config != null && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
					imeManager.showInputMethodPicker();
				}
			}
		}
	}

}
