/*
 * A vertical side index of letters that scrolls a menu list to the first item whose label starts
 * with the touched letter. init reads the subtitle font and builds the letter-to-position map from
 * the controller's items. It also registers a layout listener that rebuilds the letter TextViews
 * whenever the height changes. A touch picks a letter from its vertical fraction of the view's
 * height, and drags keep picking through the gesture detector, which moves the shared static touch
 * coordinates. scrollToSelectedLetter reads the map, so the map must be built before any touch
 * arrives.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.ReactorSection;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.MenuViewController;

import java.util.HashMap;

public class AlphabeticalScrollView extends LinearLayout {

	/**
	 * The fields are assigned before init because init reads the section, the style class and the
	 * controller.
	 */
	public AlphabeticalScrollView(Context context, ReactorSection re4Ctor, String styleClass, MenuViewController menuViewController) {
		super(context);
		this.re4ctorController = re4Ctor;
		this.styleClass = styleClass;
		this.menuViewController = menuViewController;
		init();
	}
	
	private String[] indexList = null;
	/**
	 * The final "#" collects labels that start with a digit; the fill loops in createAlphaIndexer
	 * stop before it, so it only gets a position if such a label exists.
	 */
	public static final String[] ALPHABET = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
		"V", "W", "X", "Y", "Z", "#"};
	private int indexListSize;
	public int sideIndexHeight;
	public MenuViewController menuViewController;
	private ReactorSection re4ctorController;
	private String styleClass;
	private TextProperties textProperties;
	private int textSize;
	// Maps each letter to the list position of the first item starting with it
	HashMap<String, Integer> alphaIndexer;
	GestureDetector simpleOnGestureListener;
	/**
	 * These coordinates are static, so all instances share them; onTouch sets them and onScroll
	 * shifts them by each scroll distance, so a drag is tracked from the last touch point.
	 */
	private static float sideIndexX;
	private static float sideIndexY;

	public static final int BOTTOM_PADDING = 10;

	/**
	 * Initialize.
	 */
	private void init() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(VERTICAL);
		textProperties = re4ctorController.getStyleFont("txt-font", styleClass);
		textProperties = re4ctorController.getStyleFont("subtitle-text-font", styleClass, textProperties); // get style of subtitle

		final float scale = getResources().getDisplayMetrics().density;
		// Converts the point size to pixels by display density, rounded to nearest, e.g. 12 at
		// density 2.0 gives 24.5, which becomes 24.
		textSize = (int) (textProperties.getPointSize() * scale + 0.5f);

		createAlphaIndexer();

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// createTextViews records the height it built for, so a layout at an unchanged
				// height does not rebuild, and the re-layout caused by removeAllViews and addView
				// does not loop.
				if (sideIndexHeight != getHeight()) {
					createTextViews();
				}
			}

		});
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				
				// Touches above or below the view are ignored; e.g. y 270 in a 540 px view gives
				// 0.5 * 27 = 13.5, index 13, "N".
				if (getHeight() >= sideIndexY && sideIndexY >= 0) {
					// map the touch position to a letter
					float percent = sideIndexY / (float) getHeight();
					int letter_number = (int) (ALPHABET.length * percent);
					// A touch exactly at the bottom edge gives percent 1 and index 27, which is
					// clamped to the last entry "#".
					if (letter_number == ALPHABET.length) {
						letter_number = ALPHABET.length - 1;
					}
					String letter = ALPHABET[letter_number];
					scrollToSelectedLetter(letter);
				}
				// Returning false lets the event continue to onTouchEvent, which feeds the gesture
				// detector that handles drags.
				return false;
			}
			
		});
		
		simpleOnGestureListener =  new GestureDetector(getContext(), new MyGestureListener());
	}
	
	/**
	 * Creating HashMap, key is letter and maps it's first occurrence inside list.
	 */
	private void createAlphaIndexer() {
		alphaIndexer = new HashMap<String, Integer>();
		// Stored positions are shifted by one for each of the inline title and the search bar,
		// e.g. item 3 maps to 5 when both are present.
		int increase_index_with = 0;
		if(menuViewController.hasInlineTitle()){
			increase_index_with ++;
		}
		if(menuViewController.hasSearchBar()){
			increase_index_with ++;
		}
		MenuViewController.MenuViewItem[] mvis = menuViewController.getMenuViewItems();
		for(int i=0,len=mvis.length;i<len;i++){
			String s = mvis[i].getItemLabel();
			// Empty labels are skipped, and only the first item for each key is kept; other
			// non-letter first characters become keys that ALPHABET never asks for.
			if(s.length() > 0){
				String ch = s.substring(0, 1);
				ch = ch.toUpperCase();
				if (Character.isDigit(ch.toCharArray()[0])) {
					// digit
					if (!alphaIndexer.containsKey("#")) {
						alphaIndexer.put("#", i+increase_index_with);
					}
				} else {
					if (!alphaIndexer.containsKey(ch)) {
						alphaIndexer.put(ch, i+increase_index_with);
					}
				}
			}
		}
		
		// Each letter A to Z with no items gets the position of the next letter that has one, or
		// failing that the nearest earlier letter, e.g. items only under B (0) and D (4) give A 0,
		// C 4 and E through Z 4.
		for(int i=0;i<ALPHABET.length-1;i++){
			Integer location = alphaIndexer.get(ALPHABET[i]);
			if (location == null) {
				for (int j = i; j < ALPHABET.length-1; j++) {
					location = alphaIndexer.get(ALPHABET[j]);
					if (location != null) {
						alphaIndexer.put(ALPHABET[i], location);
						break;
					}
				}
			}
			if (location == null) {
				// backward
				for (int j = ALPHABET.length-2; j >= 0; j--) {
					location = alphaIndexer.get(ALPHABET[j]);
					if (location != null) {
						alphaIndexer.put(ALPHABET[i], location);
						break;
					}
				}
			}
			
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		simpleOnGestureListener.onTouchEvent(event);
		// Returning true consumes the stream, so later move events reach the detector and onScroll
		// can fire.
		return true;

	}

	/**
	 * Create textview of index alphabet.
	 */
	public void createTextViews() {

		// Returning before recording the height makes the layout listener try again on the next
		// layout.
		if (getHeight() == 0) {
			return;
		}
		sideIndexHeight = getHeight();
		removeAllViews();

		indexList = ALPHABET.clone();
		indexListSize = indexList.length;

		// Halving drops letters until they fit: height 300 and textSize 24 give 12 slots, 27
		// halves to 13 then 6, and delta is 27 / 6 = 4.
		int indexMaxSize = (int) Math.floor(getHeight() / textSize);
		int tmpIndexListSize = indexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}

		int delta;
		if (tmpIndexListSize > 0) {
			delta = indexListSize / tmpIndexListSize;
		} else {
			// The halving reaches 0 only when not even one letter fits; delta 1 then shows all 27
			// entries.
			delta = 1;
		}

		String tmpLetter;
		TextView tmpTV;
		int index = 0; 
		for (int i = 1; i <= indexListSize; i = i + delta) {
			index++;
			tmpLetter = indexList[i - 1];
			tmpTV = new TextView(getContext());
			// With delta 4 this shows A, •, I, •, Q and stops at i 21 because 4 * 2 + 21 > 27,
			// which leaves room for the two entries appended after the loop.
			if(delta>1){
				if (delta*2+i > indexListSize){
					break;
				}
				if (index%2 == 0){
					tmpTV.setText("•");
				}else{
					tmpTV.setText(tmpLetter);
				}
			}else{
				tmpTV.setText(tmpLetter);
			}

			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(textProperties.getPointSize());
			
			// Set color
			tmpTV.setTextColor(Color.BLACK);

			// Weight 1.0 on every entry splits the height evenly among them.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			tmpTV.setPadding(8, 0, 8, 0);
			addView(tmpTV);
		}
		
		// Here these are Z and #.
		if(delta>1){
			// When dots are used, always show the last two entries
			tmpLetter = indexList[indexList.length-2];
			tmpTV = new TextView(getContext());
			tmpTV.setText(tmpLetter);
			
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(textProperties.getPointSize());
			
			// Set color
			tmpTV.setTextColor(Color.BLACK);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			tmpTV.setPadding(8, 0, 8, 0);
			addView(tmpTV);
			
			tmpLetter = indexList[indexList.length-1];
			tmpTV = new TextView(getContext());
			tmpTV.setText(tmpLetter);
			
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(textProperties.getPointSize());
			
			// Set color
			tmpTV.setTextColor(Color.BLACK);

			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			tmpTV.setPadding(8, 0, 8, 0);
			addView(tmpTV);
		}
	}

	/**
	 * Replaces the map that scrollToSelectedLetter reads; the drawn letters are not changed.
	 */
	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	public void scrollToSelectedLetter(String letter) {
		HashMap<String,Integer> alpha_index = getAlphaIndexer();
		Integer location = alpha_index.get(letter);
		if (location != null) {
			// Puts that list position at the top of the list with no offset; letters missing from
			// the map, such as "#" with no digit labels, do nothing.
			menuViewController.getMenuListView().setSelectionFromTop(location, 0);
		}

	}
	
	class MyGestureListener  extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX and distanceY are the previous position minus the current one, so
			// subtracting moves the point along with the finger.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;
			if (getHeight() >= sideIndexY && sideIndexY >= 0) {
				float percent = sideIndexY / (float) getHeight();
				int letter_number = (int) (ALPHABET.length * percent);
				if (letter_number == ALPHABET.length) {
					letter_number = ALPHABET.length - 1;
				}
				String letter = ALPHABET[letter_number];
				scrollToSelectedLetter(letter);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
	}
}
