/*
 * Shows a vertical letter index beside a choice list and scrolls that list to the section under
 * the user's finger. createAlphaIndexer maps each section letter to the first matching item
 * position, once, from the controller's item list. A layout listener calls createTextViews
 * whenever the height changes, and it fits the letters into rows, swapping some for bullets when
 * space is short. A tap and later drags both turn the finger's y position into a letter from
 * currentAlphabet, then call scrollToSelectedLetter.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SayUIAlphabeticalScrollView extends LinearLayout
{
    /**
     * Section order for the index. The last entry, "#", collects labels that start with a digit
     * and is left out of gap filling in createAlphaIndexer.
     */
    public static final String[] ALPHABET = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    /**
     * Used when the device language is "ko": the fourteen basic consonants followed by a sparse
     * set of Latin letters.
     */
    public static final String[] KOREAN_ALPHABET = { "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "A", "D", "G", "J", "M", "P", "S", "V", "Z", "#" };
    /**
     * Static and rewritten by the layout listener: 35 dp in pixels with a search bar, otherwise 0.
     * createTextViews subtracts it from the height when counting rows.
     */
    public static int BOTTOM_PADDING = 10;
    public static int TOP_PADDING = 10;

    public SayUIChoiceInputViewController choiceInputViewController;
    private int indexListSize;
    private String[] indexList = null;
    public int sideIndexHeight;
    /**
     * Static, so every instance shares the last touch position. Each touch sets it and scroll
     * deltas then move it.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    private int textSize;  // in pixel
    private static final int DEFAULT_TEXT_SIZE = 13;  // in dp
    /**
     * TextView.setTextSize reads this as sp. textSize, 13 dp in pixels, only estimates row height
     * when deciding how many rows fit.
     */
    private static float textViewTextSize = 12;
    private static int textViewGravity = Gravity.CENTER;
    private static int textViewTopPadding = 0;
    private static int textViewBottomPadding = 0;
    private static int textViewLeftPadding = 8;
    private static int textViewRightPadding = 8;
    /**
     * Weight 1 in the vertical layout makes the rows split the spare height equally. This one
     * instance is given to every row.
     */
    private static LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
    /**
     * Section letter to the list position of its first item, either built by createAlphaIndexer or
     * swapped in through setAlphaIndexer.
     */
    HashMap<String, Integer> alphaIndexer;
    /**
     * Fed by onTouchEvent, with MyGestureListener turning drags into letter jumps.
     */
    GestureDetector simpleOnGestureListener;
    SayUIAlphabetHelper alphabetHelper;
    Locale currentLocale;
    String[] currentAlphabet;

    public SayUIAlphabeticalScrollView(Context context, SayUIChoiceInputViewController view_controller) {
        super(context);
        this.choiceInputViewController = view_controller;
        this.currentLocale = context.getResources().getConfiguration().locale;
        if("ko".equals(this.currentLocale.getLanguage())){
            this.currentAlphabet = KOREAN_ALPHABET;
        }else{
            this.currentAlphabet = ALPHABET;
        }
        this.alphabetHelper = new SayUIAlphabetHelper();
        // init reads choiceInputViewController and currentAlphabet, so both must be set before
        // this call.
        init();
    }

    private void init() {
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setOrientation(LinearLayout.VERTICAL);
        this.textSize = this.choiceInputViewController.getDpInPx(getContext(), DEFAULT_TEXT_SIZE);
        // The index is built only here, from the model's list at construction time.
        this.createAlphaIndexer();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Rebuild the index when the height has changed.
                if (sideIndexHeight != getHeight()) {
                    // sideIndexHeight changes only when createTextViews sees a non-zero height, so
                    // a zero height keeps this retrying on later layouts. The relayout caused by
                    // adding rows then finds equal heights and stops.
                    if(SayUIAlphabeticalScrollView.this.choiceInputViewController.isUsingSearchBar){
                        SayUIAlphabeticalScrollView.BOTTOM_PADDING = choiceInputViewController.getDpInPx(getContext(), 35);
                    }else{
                        SayUIAlphabeticalScrollView.BOTTOM_PADDING = 0;
                    }
                    // Padding is applied before the rows are built so the rows lay out above the
                    // search bar space.
                    setPadding(0,0,0,SayUIAlphabeticalScrollView.BOTTOM_PADDING);
                    // Create text view.
                    createTextViews();
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();

                if(getHeight() >= sideIndexY && sideIndexY >= 0){
                    float percent = sideIndexY / getHeight();
                    // Maps over the full alphabet, not the rows shown: with 27 letters, height 540
                    // and y 270, 27 × 0.5 = 13.5 truncates to 13, which is "N". A y equal to the
                    // height gives 27, which is clamped to 26.
                    int letter_number = (int)  (currentAlphabet.length * percent);
                    if(letter_number == currentAlphabet.length){
                        letter_number = currentAlphabet.length - 1;
                    }
                    String letter = currentAlphabet[letter_number];
                    scrollToSelectedLetter(letter);
                }

                // Returning false lets the event reach onTouchEvent, so the gesture detector sees
                // the down event it needs to track later scrolls.
                return false;
            }
        });
        this.simpleOnGestureListener = new GestureDetector(getContext(), new MyGestureListener());
    }

    private void createAlphaIndexer(){
        this.alphaIndexer= new HashMap<String, Integer>();
        int increase_index_with = 0;
        List<JSONObject> items = this.choiceInputViewController.choiceInputModel.getItemList(false);
        for(int i=0; i<(items.size()); i++){
            String s = items.get(i).optString("itemLabel");
            // Empty labels add nothing. Only the first character decides the section.
            if(s.length() > 0){
                String ch = s.substring(0, 1);
                ch = ch.toUpperCase();
                // For Chinese, the character becomes the first letter of its pinyin, and labels
                // without pinyin are skipped.
                if("zh".equals(this.currentLocale.getLanguage())){
                    String pinyin =  this.alphabetHelper.chineseToPinyin(ch);
                    if (pinyin == null || pinyin.equals("")) {
                        continue;
                    }
                    ch = pinyin.substring(0,1).toUpperCase(this.currentLocale);
                }
                else if("ko".equals(this.currentLocale.getLanguage())){
                    // For Korean, the character becomes the first letter returned by hangulToJamo,
                    // matching the consonant entries in KOREAN_ALPHABET.
                    String jamo =  this.alphabetHelper.hangulToJamo(ch);
                    ch = jamo.substring(0,1).toUpperCase(this.currentLocale);
                }
                // digits are grouped under "#"
                boolean test = Character.isDigit(ch.toCharArray()[0]);
                if (test) {
                    if (!this.alphaIndexer.containsKey("#")) {
                        // containsKey keeps the first, lowest, position for each section, since
                        // items are visited in list order.
                        this.alphaIndexer.put("#", i + increase_index_with);
                    }
                } else {
                    if (!this.alphaIndexer.containsKey(ch)) {
                        this.alphaIndexer.put(ch, i + increase_index_with);
                    }
                }
            }
        }
        // Sections with no items borrow the next filled section. With "Apple" at 0 and "Cherry" at
        // 1, B gets 1. "#" is never filled here, and if there are no items every lookup stays
        // null.
        String[] sections = this.currentAlphabet;
        for(int i=0; i<(sections.length-1); i++){
            Integer location = alphaIndexer.get(sections[i]);
            if(location == null){
//get next available alphabet
                for(int j=i; j<(sections.length-1); j++){
                    location = this.alphaIndexer.get(sections[j]);
                    if(location != null){
                        this.alphaIndexer.put(sections[i], location);
                        break;
                    }
                }
            }
            // With nothing filled after it, a section takes the last filled one before "#". In the
            // example above, Z gets C's 1.
            if(location == null){
//get last available alphabet
                for(int j=sections.length-2; j >= 0; j--){
                    Integer location1 = this.alphaIndexer.get(sections[j]);
                    if(location1 != null){
                        this.alphaIndexer.put(sections[i], location1);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always true, so this view keeps receiving the rest of the gesture.
        simpleOnGestureListener.onTouchEvent(event);
        return true;
    }

    public void createTextViews() {
        int height = getHeight();
        // With no height yet, the old rows and sideIndexHeight stay as they are.
        if (height != 0) {
            sideIndexHeight = height;
            removeAllViews();
            // Create a string array
            indexList = this.currentAlphabet.clone();
            indexListSize = indexList.length;
            // Integer division: with height 600 px, padding 35 px and textSize 26 px this gives 21
            // rows, so 27 letters are halved to 13 and delta = 27/13 = 2. indexMaxSize is kept at
            // least 1, so the halving stops at 1 and never reaches 0.
            int indexMaxSize = Math.max(1, (int) Math.floor((height - BOTTOM_PADDING) / textSize));
            int tmpIndexListSize = indexListSize;
            int delta;

            // halve the number of entries until they fit
            while (tmpIndexListSize > indexMaxSize) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }
            // Step between shown letters. In the 27-letter example, 27 / 13 = 2, so every other
            // letter is visited.
            delta = indexListSize / tmpIndexListSize;
            int index = 0;
            // Create TextViews
            String tmpLetter;
            TextView tmpTV;
            // With delta 2 this visits i = 1, 3, …, 23 and shows A • E • I • M • Q • U •, with odd
            // index showing the letter and even a bullet. At i = 25 the check 2·2 + 25 > 27
            // breaks.
            for (int i = 1; i <= indexListSize; i = i + delta) {
                index++;
                tmpLetter = indexList[i - 1];
                tmpTV = new TextView(getContext());

                if (delta > 1) { // middle items
                    // Stops before the final letters so the block below can add the last two.
                    if (delta * 2 + i> indexListSize) {
                        break;
                    }
                    if((index % 2) == 0){
                        tmpTV.setText("•");
                    }else{
                        tmpTV.setText(tmpLetter);
                    }
                } else {
                    tmpTV.setText(tmpLetter);
                }
                tmpTV.setGravity(textViewGravity);
                tmpTV.setTextSize(textViewTextSize);
                tmpTV.setTextColor(this.choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
                tmpTV.setLayoutParams(textViewLayoutParams);
                tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
                addView(tmpTV);
            }

            // When compressed, the last two letters are always shown in full, which for the Latin
            // alphabet are Z and #.
            if (delta > 1) { // add last two items
                tmpLetter = indexList[indexList.length - 2];
                tmpTV = new TextView(this.getContext());
                tmpTV.setText(tmpLetter);
                tmpTV.setGravity(textViewGravity);
                tmpTV.setTextSize(textViewTextSize);
                tmpTV.setTextColor(this.choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
                tmpTV.setLayoutParams(textViewLayoutParams);
                tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
                addView(tmpTV);
                tmpLetter = indexList[indexList.length - 1];
                tmpTV = new TextView(getContext());
                tmpTV.setText(tmpLetter);
                tmpTV.setGravity(textViewGravity);
                tmpTV.setTextSize(textViewTextSize);
                tmpTV.setTextColor(this.choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
                tmpTV.setLayoutParams(textViewLayoutParams);
                tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
                addView(tmpTV);
            }
        }
    }

    public void setAlphaIndexer(HashMap<String, Integer> alpha_indexer){
        this.alphaIndexer = alpha_indexer;
    }
    public HashMap<String, Integer> getAlphaIndexer(){
        return this.alphaIndexer;
    }

    /**
     * Does nothing for a letter missing from the map, such as "#" when no label starts with a
     * digit. Otherwise it puts that item at the top of the list.
     */
    public void scrollToSelectedLetter(String letter) {
        HashMap<String, Integer> alpha_index = this.getAlphaIndexer();
        Integer location = alpha_index.get(letter);
        if (location != null) {
            this.choiceInputViewController.getChoiceListView().setSelectionFromTop(location, 0);
        }
    }

    /**
     * Keeps the letter under the finger updated while it drags along the index.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)  {
            // distanceX and distanceY are the previous minus the current position, so subtracting
            // them moves the stored point with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if(getHeight() >= sideIndexY && sideIndexY >= 0){
                float percent = sideIndexY / getHeight();
                int letter_number = (int)  (currentAlphabet.length * percent);
                if(letter_number == currentAlphabet.length){
                    letter_number = currentAlphabet.length - 1;
                }
                String letter = currentAlphabet[letter_number];
                scrollToSelectedLetter(letter);
            }
            // The base listener returns false, and onTouchEvent ignores the result anyway.
            return super.onScroll(e1,e2,distanceX,distanceY);
        }
    }

    /**
     * Lets callers reserve the index width before any instance exists. It measures a throwaway
     * TextView styled like a row and at least one em wide.
     */
    public static int getAlphabeticalScrollMeasuredWidth(Context context) {
        TextView alphabeticalText = new TextView(context);
        alphabeticalText.setGravity(textViewGravity);
        alphabeticalText.setTextSize(textViewTextSize);
        alphabeticalText.setMinEms(1);
        alphabeticalText.setLayoutParams(textViewLayoutParams);
        alphabeticalText.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
        // UNSPECIFIED in both dimensions gives the view's natural width, unconstrained by any
        // parent.
        alphabeticalText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        return alphabeticalText.getMeasuredWidth();
    }

}
