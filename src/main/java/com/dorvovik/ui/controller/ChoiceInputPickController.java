/*
 * Shows a ChoiceInput or MultiChoiceInput as a scrolling grid of tappable cells, each holding an
 * image above a text label, with nCols cells per table row under an inline title row. A tap goes
 * from the cell's click listener to itemClicked and then itemSelected, which update the
 * checkedItems list of object ids, repaint the cell backgrounds and enable or disable the answer
 * command against the min/max selection limits. getChoiceItems can shuffle the items once per
 * content object, seeded through a hook, before the cells are built. getAnswerPacket turns
 * checkedItems into a single-choice, multi-choice or grouped answer packet. Optional page scroll
 * buttons show or hide as the scroll position changes.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Controller for both single and multiple choice. The constructor flag picks the selection
 * behaviour, while getChoiceInput and getMultiChoiceInput check the actual type of contentObject.
 */
public class ChoiceInputPickController extends Re4ctorViewController implements InputViewController
{
    // following variables are used to track clicks in Grid choice
    private LinearLayout [] cellItems;
    /**
     * Runs parallel to cellItems: cellItemIds[i] is the object id of the item drawn in
     * cellItems[i], in the order getChoiceItems returned when createCellItems ran.
     */
    private String [] cellItemIds;
    /**
     * Object ids of the checked items, shared by single and multi mode. setCheckedState never adds
     * an id twice, so the size of this list is the checked count that validation compares with
     * minSelect and maxSelect.
     */
    private ArrayList<String> checkedItems = new ArrayList<String>();

    /**
     * Command id taken from the "choice-answer-cmd" style in revalidate. When it is non-null it is
     * the one toggled by validation; answerCmd2 is looked up only when this is null.
     */
    protected String answerCmd = null;
    protected String answerCmd2 = null;

    /**
     * Placeholder limits. parseMinMaxSelect, called from revalidate, replaces them with 0 or 1 and
     * Integer.MAX_VALUE, or with the content properties.
     */
    private int minSelect = 0;
    private int maxSelect = 1;
    /**
     * Read from the content's "editable" property in createContentView. When false, itemClicked
     * and itemSelected leave the selection untouched.
     */
    private boolean isEditable = true;
    private boolean isMultiChoice = false;
    /**
     * Set by a validated "answer" macro or by "setanswered"; read by "ifanswered" to choose which
     * target to run.
     */
    private boolean isAnswered = false;
    /**
     * Ensures getChoiceItems checks the content's initially selected item only once, although it
     * is called many times.
     */
    private boolean initialSelectionApplied = false;

    /**
     * The flag must match the content object's type: createContentView calls getMultiChoiceInput()
     * or getChoiceInput() directly depending on it, and the flag decides toggle versus exclusive
     * selection in itemSelected.
     */
    public ChoiceInputPickController (boolean multichoice)
    {
        this.isMultiChoice = multichoice;
    }
    
    /**
     * Defaults to single-choice behaviour.
     */
    public ChoiceInputPickController ()
    {
        this(false);
    }

    // style values
    private static final int DEF_ITEM_BKG = 0x50FFFFFF;
    /**
     * Fallback for the "sel-clr" style, which is painted behind checked cells.
     */
    private static final int DEF_SEL_CLR = 0x5000FF00;
    private static final int DEF_PADDING = 10;
    /**
     * Default for both the selector insets and the item insets, 5 on every side.
     */
    private static final int DEF_INSET = 5;

    /**
     * The rows built by createContentView. The list is replaced on each call, so it holds only the
     * current table's rows.
     */
    private ArrayList<TableRow> pickRows = new ArrayList<TableRow>();
    private int itemBkgClr = DEF_ITEM_BKG;
    private int selClr = DEF_SEL_CLR;
    /**
     * Cells per row. It also sets the span of the title row and divides the screen width to cap
     * image width.
     */
    private int nCols = 2;
    /**
     * A value of -1 means the size is not set. When both iconWidth and iconHeight are -1, images
     * keep the default fill-width layout.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;
    /**
     * One style string that serves as a gravity keyword (bottom, topleft, ...) and as a scale
     * keyword (aspectfit, scalefill, ...).
     */
    private String iconMode = "";

    /**
     * Item property names used when the content has "generate-from-answer": genansqid names the
     * question group an item belongs to, and genanscid holds that item's numeric choice id, parsed
     * with Integer.parseInt.
     */
    public static final String GEN_ANSWER_QID_PROPERTY = "genansqid";
    public static final String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";

    /**
     * Returning true lets createContentView put createInlineTitleView() in the first table row.
     */
    @Override
    public boolean currentScreenSupportsInlineTitle()
    {
        return true;
    }

    /**
     * Builds one vertical LinearLayout per choice item (image then label) and stores it with its
     * id. Style values for grid size, insets, selection colour and icon sizing are re-read on
     * every call, so a rebuild picks up style changes. Finishes by painting the backgrounds of the
     * current checked state.
     */
    public void createCellItems ()
    {
        MenuItem [] items = getChoiceItems();
        cellItems = new LinearLayout[items.length];
        cellItemIds = new String[items.length];
        // Re-read here so createCellItems uses the current column count even when it is called
        // without createContentView.
        nCols = reactorSection.getStyleInteger("choice-style-grid-cols", getStyleClass(), 2);
        Insets selector_insets = reactorSection.getStyleInsets("choice-style-grid-selector-insets",
                                       getStyleClass(), new Insets(DEF_INSET,DEF_INSET,DEF_INSET,DEF_INSET));
        Insets item_insets = reactorSection.getStyleInsets("choice-style-grid-item-insets",
                                       getStyleClass(), new Insets(DEF_INSET,DEF_INSET,DEF_INSET,DEF_INSET));
        selClr = reactorSection.getStyleColor("sel-clr", getStyleClass(), DEF_SEL_CLR);
        // menu-icon-size is the fallback for both width and height. For example, a size of 48 with
        // no menu-icon-width gives iconWidth 48, and no size style at all leaves both at -1.
        int icon_size = reactorSection.getStyleInteger("menu-icon-size",getStyleClass(),-1);
        iconWidth = reactorSection.getStyleInteger("menu-icon-width",getStyleClass(),icon_size);
        iconHeight = reactorSection.getStyleInteger("menu-icon-height",getStyleClass(),icon_size);
        iconMode = getSection().getStyleString("menu-icon-mode", getStyleClass(), "");
        // Zero width keeps each cell's content from setting its column width; the table's
        // stretch-all-columns setting spreads the row width across the cells.
        TableRow.LayoutParams ll_params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        ll_params.width = 0;
        ll_params.setMargins((int)selector_insets.left(), (int)selector_insets.top(), (int)selector_insets.right(), (int)selector_insets.bottom());
        LinearLayout.LayoutParams content_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        // The label's top margin is fixed at 2 and the image's bottom margin at 2 (below), so the
        // label sits close under the image whatever the item insets are.
        content_params.setMargins((int)item_insets.left(), 2, (int)item_insets.right(), (int)item_insets.bottom());
        LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        image_params.setMargins((int)item_insets.left(), (int)item_insets.top(), (int)item_insets.right(), 2);

        for (int i = 0; i < items.length; i++)
        {
            final MenuItem item = items[i];
            LinearLayout cell_container = new LinearLayout(getContext());
            ImageView iv = new ImageView(getContext());
            // When getDrawable returns null the ImageView stays empty. resourceLoaded later sets
            // the image of any cell whose itemImage matches the loaded resource id.
            Drawable img = getSection().getDrawable(item.itemImage);
            if (img != null)
                iv.setImageDrawable(img);
            // With a positive column count the image width is capped at one column's share of the
            // screen.
            if (nCols > 0)
            {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                // Example: a 720 px wide screen with 2 columns and selector insets of 5 gives 360
                // - 5 - 5 = 350 px as the maximum image width.
                int image_area_width = w/nCols;
                image_area_width -= (int)selector_insets.left();
                image_area_width -= (int)selector_insets.right();
                // Neither icon dimension is styled, so only the plain image layout applies, and
                // iconMode has no effect.
                if (iconWidth == -1 && iconHeight == -1)
                {
                    // Default
                    iv.setLayoutParams(image_params);
                }
                else
                {
                    // Gravity comes from iconMode. Unrecognised or scale-only modes such as
                    // "aspectfit" fall back to CENTER, so they still centre the icon.
                    int icon_gravity = Gravity.CENTER;
                    if (iconMode.equalsIgnoreCase("bottom"))
                        icon_gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                    else if (iconMode.equalsIgnoreCase("bottomleft"))
                        icon_gravity = Gravity.BOTTOM|Gravity.LEFT;
                    else if (iconMode.equalsIgnoreCase("bottomright"))
                        icon_gravity = Gravity.BOTTOM|Gravity.RIGHT;
                    else if (iconMode.equalsIgnoreCase("center"))
                        icon_gravity = Gravity.CENTER;
                    else if (iconMode.equalsIgnoreCase("left"))
                        icon_gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                    else if (iconMode.equalsIgnoreCase("right"))
                        icon_gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    else if (iconMode.equalsIgnoreCase("top"))
                        icon_gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                    else if (iconMode.equalsIgnoreCase("topleft"))
                        icon_gravity = Gravity.TOP|Gravity.LEFT;
                    else if (iconMode.equalsIgnoreCase("topright"))
                        icon_gravity = Gravity.TOP|Gravity.RIGHT;
                    // A negative dimension becomes WRAP_CONTENT, so styling only the width (say
                    // 64) gives a 64 px wide icon whose height follows its content.
                    int width = iconWidth;
                    if (width < 0)
                        width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    int height = iconHeight;
                    if (height < 0)
                        height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    FrameLayout.LayoutParams scale_image_params = new FrameLayout.LayoutParams(width, height, icon_gravity);
                    iv.setLayoutParams(scale_image_params);
                    // The container also gets the gravity, so the icon and the label line up on
                    // the same side of the cell.
                    cell_container.setGravity(icon_gravity);

                    // The scale type is a separate choice made from the same iconMode.
                    // Gravity-only modes such as "bottom" or "left" reach the final else and use
                    // CENTER_INSIDE.
                    if (iconMode.equals("aspectfill"))
                    {
                        iv.setScaleType(ScaleType.CENTER_CROP);
                    }
                    else if (iconMode.equalsIgnoreCase("aspectfit"))
                    {
                        iv.setScaleType(ScaleType.FIT_CENTER);
                    }
                    else if (iconMode.equalsIgnoreCase("center"))
                    {
                        iv.setScaleType(ScaleType.CENTER);
                    }
                    else if (iconMode.equalsIgnoreCase("centerinside"))
                    {
                        iv.setScaleType(ScaleType.CENTER_INSIDE);
                    }
                    else if (iconMode.equalsIgnoreCase("scalefill"))
                    {
                        iv.setScaleType(ScaleType.FIT_XY);
                    }
                    else
                    {
                        iv.setScaleType(ScaleType.CENTER_INSIDE);
                    }
                }
                // Adjusting view bounds keeps the aspect ratio when setMaxWidth shrinks a wide
                // image to the column width computed above.
                iv.setAdjustViewBounds(true);
                iv.setMaxWidth(image_area_width);
            }
            else
            {
                // With zero or negative columns there is no width cap and the image uses the
                // default layout.
                iv.setLayoutParams(image_params);
            }
            cell_container.addView(iv);
            ReactorTextView tv = new ReactorTextView(getContext());
            tv.setLayoutParams(content_params);
            // use default style
            String style_class = getStyleClass();
            // Font and colour come from the txt-font and txt-clr styles. A new TextProperties and
            // the given colour are the fallbacks when the style class has no entry.
            TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
            tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, 0xFF000000));
            tp.setOnTextView(tv);
            tv.setGravity(Gravity.CENTER);
            tv.setText(item.itemLabel);
            // Turning off horizontal scrolling lets a long label wrap inside its cell instead of
            // running off to the side.
            tv.setHorizontallyScrolling(false);
            cell_container.addView(tv);
            cell_container.setLayoutParams(ll_params);
            cell_container.setOrientation(LinearLayout.VERTICAL);
            cell_container.setVisibility(LinearLayout.VISIBLE);
            // Each listener captures its own final item, so a tap reports the object id of the
            // cell that was touched.
            cell_container.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    itemClicked(item.getObjectId());
                }
            });
            // The cell and its id are stored at the same index; itemSelected and
            // setBackgroundForCheckedAlternative rely on this pairing.
            cellItems[i] = cell_container;
            cellItemIds[i] = item.getObjectId();
        }
        // Paints the state that already exists, for example the initial selection checked by
        // getChoiceItems at the start of this method.
        setBackgroundForCheckedAlternative();
    }

    /**
     * Builds the content as a ScrollView holding a TableLayout. The title row spans every column,
     * and the cells from createCellItems follow, packed nCols to a row, each row painted with the
     * item background colour.
     */
    @Override
    public View createContentView ()
    {
        // Read before createCellItems because the title row's span needs it.
        nCols = reactorSection.getStyleInteger("choice-style-grid-cols", getStyleClass(), 2);
        itemBkgClr = reactorSection.getStyleColor("choice-style-grid-item-bkg-clr", getStyleClass(), DEF_ITEM_BKG);
        pickRows = new ArrayList<TableRow>();

        // The constructor flag, not the content type, decides which getter is dereferenced to read
        // "editable" and the title.
        if (isMultiChoice)
        {
            isEditable = getMultiChoiceInput().getBooleanProperty("editable", true);
            getCompiledText(getMultiChoiceInput().getTitle());
        }
        else
        {
            isEditable = getChoiceInput().getBooleanProperty("editable", true);
            getCompiledText(getChoiceInput().getTitle());
        }
        FrameLayout.LayoutParams main_params = new FrameLayout.LayoutParams (
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams (
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        TableLayout.LayoutParams row_params = new TableLayout.LayoutParams (
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Weight 1 on every row, together with setFillViewport below, spreads extra vertical space
        // evenly across the rows when the grid is shorter than the screen.
        row_params.weight = 1;
        // The overrides read contentView cast to ScrollView, whose first child is the table,
        // rather than this view. They therefore depend on contentView being a ScrollView laid out
        // that way.
        ScrollView sr = new ScrollView(getContext())
        {
            @Override
            protected void onScrollChanged (int x,int y,int oldx,int oldy)
            {
                super.onScrollChanged(x,y,oldx,oldy);
                updatePageUpDownButtons();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
            {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
                // During measurement the layout height is not updated yet, so measured heights are
                // passed in to decide whether the page buttons are needed.
                updatePageUpDownButtons(((ScrollView)contentView).getChildAt(0).getMeasuredHeight(),contentView.getMeasuredHeight());
            }
        };
        sr.setLayoutParams(main_params);
        sr.setFillViewport(true);
        TableLayout rl = new TableLayout(getContext());
        rl.setLayoutParams(table_params);
        rl.setStretchAllColumns(true);
        rl.setScrollContainer(true);
        rl.setVerticalScrollBarEnabled(true);
        TableRow.LayoutParams content_params_header = new TableRow.LayoutParams (
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        content_params_header.weight = 1;
        content_params_header.span = nCols;
        // The title spans nCols columns, so it stretches across the full grid width.
        rl.addView(createInlineTitleView(), content_params_header);

        createCellItems();

        // Packing example: 5 items with nCols 2 give rows [0,1], [2,3] and [4]. A full row is
        // flushed only when the next cell arrives, and the last, possibly partial, row is added
        // after the loop.
        int row_index = 0;
        TableRow current_row = new TableRow(getContext());
        if (cellItems != null && cellItems.length > 0)
        {
            for (int i = 0; i < cellItems.length; i++)
            {
                // When nCols is 0 or less this check passes on every pass, so an empty row comes
                // first and then each cell gets a row of its own.
                if (row_index >= nCols)
                {
                    current_row.setLayoutParams(row_params);
                    current_row.setBackgroundColor(itemBkgClr);
                    rl.addView(current_row,row_params);
                    pickRows.add(current_row);
                    current_row = new TableRow(getContext());
                    row_index = 0;
                }
                current_row.addView(cellItems[i]);
                row_index++;
            }
            // With no items this block is skipped, and the table holds only the title row.
            current_row.setLayoutParams(row_params);
            current_row.setBackgroundColor(itemBkgClr);
            rl.addView(current_row,row_params);
            pickRows.add(current_row);
        }
        
        sr.addView(rl);
        return sr;
    }

    /**
     * These stay null until createPageScrollButtons runs. updatePageUpDownButtons returns at once
     * while either is null, so the scroll callbacks are harmless without buttons.
     */
    ImageButton pageUpButton = null;
    ImageButton pageDownButton = null;

    /**
     * Page buttons are added only when the "show-page-scroll-buttons" flag is set. Their
     * visibility is updated at once so the first frame shows the right arrows.
     */
    @Override
    public View createRootView()
    {
        View sv = super.createRootView();
        String style_class = getStyleClass();
        if (getSection().getStyleFlag("show-page-scroll-buttons", style_class, false) == true)
        {
            createPageScrollButtons();
            updatePageUpDownButtons();
        }
        return sv;
    }

    /**
     * Buttons are created only when controllerView is a RelativeLayout and contentContainer is
     * non-null. Otherwise the button fields stay null.
     */
    public void createPageScrollButtons ()
    {
        RelativeLayout rl = null;
        if (controllerView instanceof RelativeLayout)
            rl = (RelativeLayout)controllerView;
        View content_view = contentContainer;
        if (rl != null && content_view != null)
        {
            createPageScrollButtons(rl,content_view);
        }
    }

    /**
     * Both buttons are positioned relative to content_view's id. Margin defaults to 5 and padding
     * to 10 through the page-scroll-img styles. A custom drawable replaces the platform arrow when
     * the style supplies one.
     */
    public void createPageScrollButtons (RelativeLayout rl, View content_view)
    {
        String style_class = getStyleClass();
        ReactorSection rs = getSection();
        int margin = rs.getStyleInteger("page-scroll-img-margin", style_class, 5);
        int padding = rs.getStyleInteger("page-scroll-img-padding", style_class, 10);
        pageUpButton = new ImageButton(getContext());
        pageUpButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { scrollPageUp(); }
        });

        Drawable up_img = rs.getStyleDrawable("page-scroll-up-img", style_class);
        if (up_img != null)
            pageUpButton.setImageDrawable(up_img);
        else
            pageUpButton.setImageResource(android.R.drawable.arrow_up_float);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // A disabled up button is still created and still gets its visibility set later, but it is
        // never added to the layout, so it is not shown.
        if (rs.getStyleFlag("page-scroll-up-enabled", style_class, true))
        {
            // The button aligns to the top of the content. The horizontal rule comes from
            // "page-scroll-up-align" (default "right"); any value other than left, right or center
            // adds no horizontal rule.
            lp.addRule(RelativeLayout.ALIGN_TOP, content_view.getId());
            String top_align = rs.getStyleString("page-scroll-up-align", style_class, "right");
            if (top_align.equals("left"))
                lp.addRule(RelativeLayout.ALIGN_LEFT, content_view.getId());
            else if (top_align.equals("right"))
                lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
            else if (top_align.equals("center"))
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, content_view.getId());
            lp.setMargins(margin,margin,margin,margin);
            rl.addView(pageUpButton,lp);
        }

        pageDownButton = new ImageButton(getContext());
        pageDownButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { scrollPageDown(); }
        });

        Drawable down_img = rs.getStyleDrawable("page-scroll-down-img", style_class);
        if (down_img != null)
            pageDownButton.setImageDrawable(down_img);
        else
            pageDownButton.setImageResource(android.R.drawable.arrow_down_float);
        if (rs.getStyleFlag("page-scroll-down-enabled", style_class, true))
        {
            // New params object, because the earlier one is now attached to the up button.
            lp = new RelativeLayout.LayoutParams(
                          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, content_view.getId());
            String bot_align = rs.getStyleString("page-scroll-down-align", style_class, "right");
            if (bot_align.equals("left"))
                lp.addRule(RelativeLayout.ALIGN_LEFT, content_view.getId());
            else if (bot_align.equals("right"))
                lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
            else if (bot_align.equals("center"))
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, content_view.getId());
            lp.setMargins(margin,margin,margin,margin);
            rl.addView(pageDownButton,lp);
        }
        // The background is replaced only when the style string is non-empty;
        // StyleClass.parseColor falls back to 0 if the string cannot be read.
        String bkg_clr = rs.getStyleString("page-scroll-bkg-clr", style_class, "");
        if (bkg_clr.length() > 0)
        {
            int clr = StyleClass.parseColor(bkg_clr, 0);
            pageUpButton.setBackgroundColor(clr);
            pageDownButton.setBackgroundColor(clr);
        }
        // Both buttons share one alpha on the 0 to 255 scale of ImageView.setAlpha(int); the
        // default of 255 leaves them opaque.
        int btn_alpha = rs.getStyleInteger("scroll-img-transparency", style_class, 255);
        pageUpButton.setAlpha(btn_alpha);
        pageDownButton.setAlpha(btn_alpha);
        pageUpButton.setPadding(padding,padding,padding,padding);
        pageDownButton.setPadding(padding,padding,padding,padding);
    }

    /**
     * fullScroll with FOCUS_UP jumps straight to the top rather than one screen; the buttons are
     * refreshed afterwards for the new position. scrollPageDown does the same toward the bottom.
     */
    public void scrollPageUp ()
    {
        if (contentView instanceof ScrollView)
            ((ScrollView)contentView).fullScroll(View.FOCUS_UP);
        updatePageUpDownButtons();
    }

    public void scrollPageDown ()
    {
        if (contentView instanceof ScrollView)
            ((ScrollView)contentView).fullScroll(View.FOCUS_DOWN);
        updatePageUpDownButtons();
    }
    
    /**
     * Derived by updateScrollInfo. When both are true the content fits without scrolling.
     */
    boolean positionSetToTop = false;
    boolean positionSetToBottom = false;

    public void updatePageUpDownButtons()
    {
        updatePageUpDownButtons( ((ScrollView)contentView).getChildAt(0).getHeight(), contentView.getHeight());
    }

    /**
     * Visibility table: content fits, both buttons hidden; at top, only down shown; at bottom,
     * only up shown; in between, both shown. INVISIBLE keeps the buttons' space in the layout.
     */
    public void updatePageUpDownButtons(int child_height, int content_height)
    {
        // Not touching the button visibility if they are not initialized
        // they are currently null until the createPageScrollButtons() is called
        if (pageDownButton == null || pageUpButton == null)
            return;

        updateScrollInfo(child_height,content_height);

        if (positionSetToTop && positionSetToBottom)
        {
            pageUpButton.setVisibility(View.INVISIBLE);
            pageDownButton.setVisibility(View.INVISIBLE);
        }
        else if (positionSetToTop)
        {
            pageUpButton.setVisibility(View.INVISIBLE);
            pageDownButton.setVisibility(View.VISIBLE);
        }
        else if (positionSetToBottom)
        {
            pageUpButton.setVisibility(View.VISIBLE);
            pageDownButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            pageUpButton.setVisibility(View.VISIBLE);
            pageDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: table height 1000 in a 400 high viewport. scrollY 0 means top; scrollY 600 means
     * bottom, since 600 + 400 = 1000; scrollY 300 means neither. Equal heights count as both top
     * and bottom. The match must be exact.
     */
    public void updateScrollInfo(int child_height, int content_height)
    {
        if (child_height == content_height)
        {
            positionSetToTop = true;
            positionSetToBottom = true;
        }
        else if (((ScrollView)contentView).getScrollY() == 0)
        {
           positionSetToTop = true;
           positionSetToBottom = false;
        }
        else if (((ScrollView)contentView).getScrollY() + content_height == child_height)
        {
           positionSetToTop = false;
           positionSetToBottom = true;
        }
        else
        {
           positionSetToTop = false;
           positionSetToBottom = false;
        }

    }

    /**
     * Reloads every cell image and the icon styles, re-parses the selection limits, and then
     * enables the answer command only while the current selection passes validation.
     */
    @Override
    public void revalidate()
    {
        super.revalidate();
        String style_class = getStyleClass();
        MenuItem [] items = getChoiceItems();
        for (int i = 0; i < cellItems.length;i++)
        {
            LinearLayout current_cell = cellItems[i];
            for (int j = 0; j < current_cell.getChildCount(); j++)
            {
                if (current_cell.getChildAt(j) instanceof ImageView)
                {
                    ImageView iv = (ImageView)current_cell.getChildAt(j);
                    // items[i] still matches cellItems[i]: randomizeChoiceInput shuffles a content
                    // object only once, so repeated getChoiceItems calls return the same order.
                    Drawable img = getSection().getDrawable(items[i].itemImage);
                    iv.setImageDrawable(img);
                }
            }
        }
        int icon_size = reactorSection.getStyleInteger("menu-icon-size",style_class,-1);
        iconWidth = reactorSection.getStyleInteger("menu-icon-width",style_class,icon_size);
        iconHeight = reactorSection.getStyleInteger("menu-icon-height",style_class,icon_size);
        iconMode = reactorSection.getStyleString("menu-icon-mode",style_class,"");
        // Limits are parsed before validateAnswer below, which compares the checked count against
        // them.
        parseMinMaxSelect();
        answerCmd = reactorSection.getStyleValue("choice-answer-cmd", style_class);
        if (answerCmd != null)
            setCommandEnabled(answerCmd, validateAnswer(false));
        else
        {
            // Without a styled answer command, the fallback is the command whose target contains
            // "__answer", if there is one.
            answerCmd2 = getCommandIdContainingTarget("__answer");
            if (answerCmd2 != null)
            {
                setCommandEnabled(answerCmd2, validateAnswer(false));
            }
        }
    }

    /**
     * The selection is updated first, so the default command runs against the new choice, for
     * example an answer macro that validates and sends it.
     */
    public void itemClicked (String id)
    {
        Console.println(id + " clicked");
        if (isEditable)
        {
            itemSelected (id);
            invokeDefaultCommand();
        }
    }
    
    /**
     * An empty defaultCommand does nothing. Otherwise its target goes through this class's
     * invokeTarget, so macros such as "answer" are handled here before reaching the superclass.
     */
    public void invokeDefaultCommand()
    {        
        DisplayableObject dobj = (DisplayableObject)contentObject;
        if (dobj.defaultCommand.length() > 0)
        {
            String cmd_target = dobj.getCommandTarget(dobj.defaultCommand);           
            invokeTarget(cmd_target);
        }
    }

    /**
     * When this is invoked, then this should set the selected
     * item in the view controller.
     * @param id
     */
    public void itemSelected (String id)
    {
        // Called from itemClicked. A non-editable input ignores the id, so nothing changes.
        if (isEditable)
        {
            // Multi-choice toggles: an id already in checkedItems is unchecked and any other id is
            // checked. checkExclusiveItem then clears items that the "single_choice" property
            // excludes.
            if (isMultiChoice)
            {
                boolean set_checked = true;
                for (int i = 0; i < checkedItems.size(); i++)
                {
                    if (((String)checkedItems.get(i)).equals(id))
                        set_checked = false;
                }
                if (set_checked)
                {
                    setCheckedState(id,true);
                }
                else
                {
                    setCheckedState(id,false);
                }
                checkExclusiveItem(id,set_checked);
            }
            else
            {
                // Single choice checks exactly the matching cell and clears the rest. Tapping the
                // checked cell again keeps it checked, and an unknown id clears every cell.
                Console.println("itemSelected id = " + id);
                for (int i = 0; i < cellItems.length;i++)
                {
                    setCheckedState(cellItemIds[i],cellItemIds[i].equals(id));
                }
            }
            // Repaints, then re-validates so the answer command follows the new count. For
            // example, a single choice with minSelect 1 becomes answerable once a cell is picked.
            setBackgroundForCheckedAlternative();
            if (answerCmd != null)
                setCommandEnabled(answerCmd, validateAnswer(false));
            else if (answerCmd2 != null)
                setCommandEnabled(answerCmd2, validateAnswer(false));
        }
    }

    /**
     * Checked cells get selClr and the rest become transparent, so the row's itemBkgClr shows
     * through unchecked cells.
     */
    private void setBackgroundForCheckedAlternative ()
    {
        // set selected color for selected alternatives
        for (int i = 0; i < cellItems.length;i++)
        {
            if (checkedItems.contains(cellItemIds[i]))
                cellItems[i].setBackgroundColor(selClr);
            else
                cellItems[i].setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Only cells whose itemImage equals the loaded resource's id are refreshed, which fills images
     * that were missing when the cells were built.
     */
    public void resourceLoaded (MidpResource rs)
    {
        super.resourceLoaded(rs);
        MenuItem [] items = getChoiceItems();
        for (int i = 0; i < cellItems.length;i++)
        {
            LinearLayout current_cell = cellItems[i];
            for (int j = 0; j < current_cell.getChildCount(); j++)
            {
                if (current_cell.getChildAt(j) instanceof ImageView &&
                    items[i].itemImage.equals(rs.getResourceId()))
                {
                    ImageView iv = (ImageView)current_cell.getChildAt(j);
                    Drawable img = getSection().getDrawable(items[i].itemImage);
                    iv.setImageDrawable(img);
                }
            }
        }
    }

    /**
     * Restores the checks from an earlier answer by calling setCheckedState for each item. The
     * cell backgrounds change at the next setBackgroundForCheckedAlternative call, for example in
     * createCellItems or itemSelected.
     */
    public void setInitialValueFromAnswerPacket (AnswerPacket ap)
    {
        Console.w("ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is "+ap);
        if (ap == null)
        {
            Console.w("AnswerPacket is null");
        }
        else
        {
            ChoiceInput ci = getChoiceInput();
            MultiChoiceInput mi = getMultiChoiceInput();

            // A single-choice packet is matched item by item through each item's numeric id.
            if ((ci != null && ap.getType() == 10))  // choice answer packet type == 10
            {
                for (int i = 0; i < ci.choiceItems.length; i++)
                {
                    setCheckedState(ci.choiceItems[i].objectId,  ap.isSelected(ci.choiceItems[i].getNumericId()));
                }
            }
            else if (mi != null)
            {
                if (ap.getType() == 45) // multichoiceinput answer packet type == 45
                {
                    for (int i = 0; i < mi.choiceItems.length; i++)
                    {
                        setCheckedState(mi.choiceItems[i].objectId,  ap.isSelected(mi.choiceItems[i].getNumericId()));
                    }
                }
                else if (ap.getType() == 37) // grouped answer packets, type == 37
                {
                    // Grouped packets: each item's genansqid picks the sub-packet with the same
                    // answerId, and its genanscid gives the choice number to look up there. Any
                    // exception, such as a non-numeric genanscid, stops restoring the remaining
                    // items and prints the stack trace.
                    try
                    {
                        for (int i = 0; i < mi.choiceItems.length; i++)
                        {
                            String qid = mi.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY);
                            for (int j = 0; j < ap.ansPackets.length; j++)
                            {
                                AnswerPacket mca = (AnswerPacket)ap.ansPackets[j];
                                if (mca.answerId.equals(qid))
                                {
                                    setCheckedState(mi.choiceItems[i].objectId,  mca.isSelected(Integer.parseInt(mi.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY))));
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // Reached when a ChoiceInput gets a packet type other than 10, or when the content
                // is neither input type.
                Console.w("AnswerPacket type and input type does not match. AnswerPacket type = " + ap.getType() + ", input class = " + contentObject.getClass().getName());
            }
        }
    }


    /**
     * Idempotent: checking an id that is already checked, or unchecking one that is not, leaves
     * checkedItems unchanged, so no id is ever listed twice.
     */
    public void setCheckedState (String item_id, boolean checked)
    {
        if (checked)
        {
            if (!getCheckedState(item_id))
            {
                checkedItems.add(item_id);
            }
        }
        else
        {
            if (getCheckedState(item_id))
            {
                // remove(Object) removes by equals, not by index, because item_id is a String.
                checkedItems.remove(item_id);
            }
        }
    }
    public boolean getCheckedState (String item_id)
    {
        return checkedItems.contains(item_id);
    }

    /**
     * Index i of the result corresponds to index i of the current item order, which a randomized
     * input keeps stable after its first shuffle.
     */
    public boolean[] getCheckedStateArray ()
    {
        MenuItem[] items = getChoiceItems();
        boolean[] checklist = new boolean[items.length];
        for (int i = 0; i < checklist.length; i++)
        {
            checklist[i] = getCheckedState(items[i].objectId);
        }
        return checklist;
    }
    
    /**
     * Returns null when contentObject is not a ChoiceInput, and callers branch on that null.
     * getMultiChoiceInput works the same way.
     */
    public ChoiceInput getChoiceInput()
    {
        return (contentObject instanceof ChoiceInput ? (ChoiceInput)contentObject : null);
    }

    public MultiChoiceInput getMultiChoiceInput()
    {
        return (contentObject instanceof MultiChoiceInput ? (MultiChoiceInput)contentObject : null);
    }
    
       
    /**
     * Returns the (possibly shuffled) items of whichever input type contentObject is, or null for
     * any other content.
     */
    public MenuItem[] getChoiceItems()
    {
        MenuItem[] items = null;
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("randomSeed", null);
        hook_data.put("view_controller", this);
        hook_data.put("content_object", contentObject);
        // Hook listeners may put a String seed under "randomSeed"; if the value stays null,
        // randomizeItems uses an unseeded Random.
        getSection().getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed", hook_data);
        String random_seed = (String) hook_data.get("randomSeed");

        if (getChoiceInput() != null)
        {
            randomizeChoiceInput(getChoiceInput(),random_seed);
            items = getChoiceInput().choiceItems;
            // The initially selected item is checked only on the first fetch, so later fetches
            // keep the user's pick. The index refers to the array after randomization.
            int initial_selection = getChoiceInput().getInitiallySelectedIndex();
            Console.println("Setting initial selection " + initial_selection);
            if (initial_selection > -1 && !initialSelectionApplied)
                setCheckedState(items[initial_selection].getObjectId(),true);
            initialSelectionApplied = true;
        }
        else if (getMultiChoiceInput() != null)
        {
            randomizeChoiceInput(getMultiChoiceInput(),random_seed);
            items = getMultiChoiceInput().choiceItems;
        }
        return items;
    }

    /**
     * Shuffles only when the "randomize" property is exactly "1". "anchor" is a comma-separated
     * list of object ids that keep their positions. The itemsRandomized flag makes the shuffle
     * happen once per content object, so the order stays stable across the many getChoiceItems
     * calls.
     */
    public static void randomizeChoiceInput(ContentObject co, String random_seed)
    {
        ChoiceInput ci = null;
        MultiChoiceInput mi = null;

        if (co instanceof ChoiceInput)
            ci = (ChoiceInput) co;
        else if (co instanceof MultiChoiceInput)
            mi = (MultiChoiceInput) co;
        else
            return;
        // Only the two choice input types get this far; any other content returned above.
        if (co.getProperty("randomize") != null && co.getProperty("randomize").equals("1"))
        {
            String [] anchor;
            if (co.getProperty("anchor") != null)
                anchor = co.getProperty("anchor").split(",");
            else
                anchor = new String[0];
            if (ci != null && ci.itemsRandomized == false)
            {
                randomizeItems(ci.choiceItems,anchor,random_seed);
                ci.itemsRandomized = true;
            }
            if (mi != null && mi.itemsRandomized == false)
            {
                randomizeItems(mi.choiceItems,anchor,random_seed);
                mi.itemsRandomized = true;
            }
        }
    }

    /**
     * Shuffles in place, keeping anchored slots fixed. Example: items [a,b,c,d] with anchor "d"
     * give anchorpos [3]; each of indexes 0 to 2 swaps with a random index among 0 to 2, and draws
     * of 3 are retried. The seed is read with Long.valueOf, so the same decimal seed reproduces
     * the same order.
     */
    public static void randomizeItems (MenuItem [] items, String [] anchor, String random_seed)
    {
        int items_len = items.length;
        Random rgen;
        if (random_seed != null)
            rgen = new Random(Long.valueOf(random_seed));
        else
            rgen = new Random();
        // Turns anchor ids into array indexes; if an id appears on more than one item, the last
        // match wins.
        int [] anchorpos = new int[anchor.length];
        for (int i = 0; i < anchorpos.length; i++)
        {
            for (int j = 0; j < items_len; j++)
            {
                if (items[j].objectId.equals(anchor[i]))
                {
                    anchorpos[i] = j;
                }
            }
        }
        // Anchored indexes are skipped as sources, and the loop below keeps them from being swap
        // targets, so anchored items never move.
        for (int i = 0; i < items_len ;i++)
        {
            // check if current interation is anchored
            boolean skip = false;
            for (int j = 0; j < anchorpos.length; j++)
            {
                if (i == anchorpos[j])
                    skip = true;
            }
            if (skip)
                continue;
            // Redraws until it gets a non-anchored index. It cannot spin forever, because index i
            // itself is not an anchor and is always a possible draw.
            while (true)
            {
                boolean randomswitch = false;
                int randompos = rgen.nextInt(items_len);
                for (int j = 0; j < anchorpos.length; j++)
                {
                    if (anchorpos[j] == randompos)
                        randomswitch = true;
                }
                if (!randomswitch)
                {
                    MenuItem temp = items[i];
                    items[i] = items[randompos];
                    items[randompos] = temp;
                    break;
                }
            }
        }
    }

    /**
     * Uses the current section's id as the packet's section.
     */
    public AnswerPacket getAnswerPacket()
    {
        return getAnswerPacket(reactorSection.getId());
    }

    /**
     * Builds the answer packet for the current selection.
     * @param section_id
     * @return
     */
    public AnswerPacket getAnswerPacket (String section_id)
    {
        // Three cases: a single-choice answer from the numeric id of the checked item, a flat
        // multi-choice answer from the checked-state array, or a packet holding one grouped
        // sub-packet per question id. Content of neither type gives null.
        AnswerPacket answer;
        ChoiceInput ci = getChoiceInput();
        if (ci != null)
        {
            answer = ci.getAnswer(section_id, getSingleChoiceAnswer());
        }
        else
        {
            MultiChoiceInput mi = getMultiChoiceInput();
            if (mi != null)
            {
                // Without "generate-from-answer", the multi-choice answer is one boolean per item
                // in display order.
                if (mi.getProperty("generate-from-answer") == null)
                {
                    answer = mi.getAnswer(section_id,getCheckedStateArray());
                }
                else
                {
                    // Each group is Object[]{qid, Vector of choice-id strings, Vector of
                    // Booleans}. Example: items whose qids are q1, q1, q2 give two groups, q1 with
                    // two choices and q2 with one, in order of first appearance.
                    ArrayList<Object[]> groups = new ArrayList<Object[]>();
                    for (int i = 0; i < mi.choiceItems.length; i++)
                    {
                        addToGroupAnswer(groups,mi.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY),
                                         mi.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY),
                                         getCheckedState(mi.choiceItems[i].objectId));
                    }
                    ReactorPacket [] aps = new ReactorPacket[groups.size()];
                    for (int i = 0; i < aps.length; i++)
                    {
                        aps[i] = getGroupedAnswerPacket(groups.get(i), section_id);
                    }
                    answer = new AnswerPacket(section_id,mi.objectId,aps);
                }
            }
            else
            {
                answer = null;
            }
        }
        return answer;
    }

    /**
     * Searches for an existing group by qid and creates one if none is found. The choice id and
     * its selected flag are appended at the same position, so the two vectors stay parallel.
     */
    void addToGroupAnswer (ArrayList<Object[]> groups, String qid, String cid, boolean selected)
    {
        Object[] answergroup = null;
        for (int i = 0; i < groups.size();i++)
        {
            Object[] check_item = groups.get(i);
            if (check_item[0].equals(qid))
            {
                answergroup = check_item;
                break;
            }
        }
        if (answergroup == null)
        {
            answergroup = new Object[] {qid,new Vector<String>(),new Vector<Boolean>() };
            groups.add(answergroup);
        }
        ((Vector)answergroup[1]).addElement(cid);
        ((Vector)answergroup[2]).addElement(new Boolean(selected));
    }

    /**
     * Turns one group into parallel int and boolean arrays. Each choice id string must parse as an
     * int, or Integer.parseInt throws.
     */
    AnswerPacket getGroupedAnswerPacket(Object[] answergroup, String section_id)
    {
        Vector cidlist = (Vector)answergroup[1];
        Vector sellist = (Vector)answergroup[2];
        int [] cids = new int[cidlist.size()];
        boolean [] sels = new boolean[cids.length];
        for (int i = 0; i < cids.length; i++)
        {
            cids[i] = Integer.parseInt((String)cidlist.elementAt(i));
            sels[i] = ((Boolean)sellist.elementAt(i)).booleanValue();
        }
        return new AnswerPacket(section_id,(String)answergroup[0],cids,sels);
    }

    /**
     * Returns the numeric id of the first checked item in the current order, or -1 when nothing is
     * checked or the content is not a ChoiceInput.
     */
    public int getSingleChoiceAnswer ()
    {
        int selected_index = -1;
        ChoiceInput ci = getChoiceInput();
        if (ci != null)
        {
            for (int i = 0; i < ci.choiceItems.length;i++)
            {
                if (getCheckedState(ci.choiceItems[i].objectId))
                {
                    selected_index = ci.choiceItems[i].getNumericId();
                    break;
                }
            }
        }

        return selected_index;
    }

    /**
     * Because && short-circuits, a failed minimum skips the maximum check, so one call shows at
     * most one toast.
     */
    public boolean validateAnswer (boolean show_message)
    {
        return validateMinSelect(show_message) && validateMaxSelect(show_message);
    }

    public boolean validateMaxSelect (boolean show_message)
    {
        boolean valid = true;
        if (getCheckedCount() > getMaxSelect())
        {
            valid = false;
            if (show_message)
            {
                // "$max" in the styled or default text is replaced with the limit; min-select-txt
                // below does the same with "$min".
                String alert = reactorSection.getStyleString("max-select-txt",getStyleClass(),"You cannot select more than $max items");
                alert = alert.replace("$max", Integer.toString(getMaxSelect()));
                Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
            }
        }
        return valid;
    }

    public boolean validateMinSelect (boolean show_message)
    {
        boolean valid = true;
        if (getCheckedCount() < getMinSelect())
        {
            valid = false;
            if (show_message)
            {
                String alert = reactorSection.getStyleString("min-select-txt",getStyleClass(),"You must select at least $min item");
                alert = alert.replace("$min", Integer.toString(getMinSelect()));
                Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
            }
        }
        return valid;
    }

    public int getCheckedCount ()
    {
        return checkedItems.size();
    }

    public int getMinSelect ()
    {
        return minSelect;
    }

    public int getMaxSelect ()
    {
        return maxSelect;
    }

    /**
     * Handles the answer, setanswered, ifanswered, saveform and checkanswer macros here; every
     * other target goes to the superclass.
     */
    @Override
    public void invokeTarget(String target)
    {
        if (Script.isMacro(target, "answer"))
        {
            // The packet is sent only when the selection passes validation, and the input counts
            // as answered only after sending. An invalid selection shows a toast instead.
            if (validateAnswer(true))
            {
                getSection().getReactorController().sendPacket(getAnswerPacket());
                isAnswered = true;
            }
        }
        else if (Script.isMacro(target, "setanswered"))
        {
            isAnswered = Script.parseBoolean(Script.getFirstParameter(target));
        }
        else if (Script.isMacro(target, "ifanswered"))
        {
            // Runs the first parameter when answered and the second otherwise. A missing parameter
            // does nothing. The call recurses through invokeTarget, so the branches can be macros
            // too.
            if (isAnswered)
            {
                String t = Script.getFirstParameter(target);
                if (t != null)
                    invokeTarget(t);
            }
            else
            {
                String t = Script.getSecondParameter(target);
                if (t != null)
                    invokeTarget(t);
            }
        }
        else
        if( Script.isMacro(target, "saveform"))
        {
            // Wraps a client start time, the FormSaveId when formSaveId is positive, and the
            // current answer into one packet keyed by the answer's answerId. FormFileStore then
            // saves it under the same start time.
            long formSaveStartTime = System.currentTimeMillis();
            AnswerPacket ans_pack = getAnswerPacket();
            ReactorPacket [] ret = null;
            if ( FormViewController.formSaveId > 0 )

            {
                ret = new ReactorPacket[3];
                ret[0] = new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(formSaveStartTime));
                ret[1] = new AnswerPacket(getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId));
                ret[2] = ans_pack;
            }
            else
                ret = new ReactorPacket[] { new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(formSaveStartTime)), ans_pack };
            AnswerPacket newPacket = new AnswerPacket(getSection().getId(), ans_pack.answerId, ret);
            FormFileStore.saveForm(newPacket, formSaveStartTime);
        }
        else
        if( Script.isMacro( target, "checkanswer") )
        {
            // Parameters 0, 1 and 2 are the targets for a correct, a wrong and an unknown answer.
            String correct_target = Script.getParameter(target, 0);
            String wrong_target = Script.getParameter(target, 1);
            String unknown_target = Script.getParameter(target, 2);

        	String correct_answer = contentObject.getProperty("correct-answer");
        	if (   null != correct_answer &&
        		  0 != correct_answer.length() )
        	{
        		AnswerPacket ap = getAnswerPacket();
        		// The choice answer id is compared as a string, so correct-answer "3" matches a
        		// choice answer id of 3. A missing or empty correct-answer always takes the
        		// unknown target.
        		if ( correct_answer.equals( "" + ap.getChoiceAnswerId() ) )
        		{
        			invokeTarget( correct_target );
        		}
        		else
        		{
        			invokeTarget( wrong_target );
        		}
        	}
        	else
        	{
        		invokeTarget( unknown_target );
        	}
        }


        else
        {
            super.invokeTarget(target);
        }
    }

    @Override
    public int getCommandDisplayMethod (CommandObject cmd, String cmd_target)
    {
        // Stays 0 for the default command in multi-choice mode. In single-choice mode it becomes 1
        // only when the "choice-show-default-command" flag is set; every other command uses the
        // superclass decision.
        int ret = 0;
        DisplayableObject dobj = (DisplayableObject)contentObject;
        if (cmd.objectId.equals(dobj.defaultCommand))
        {
            // Remove defaultCommand from the button row
            if (!isMultiChoice)
            {
                boolean show_def_cmd = getSection().getStyleFlag("choice-show-default-command", getStyleClass(), false);
                if (show_def_cmd)
                    ret = 1;
                else
                    ret = 0;
            }
        }
        else
        {
            ret = super.getCommandDisplayMethod(cmd, cmd_target);
        }
        return ret;
    }
    
    /**
     * Defaults are min 0 for multi-choice and 1 for single choice, with no upper limit.
     * "min_select" and "max_select" override them when they parse as ints; a missing or
     * non-numeric property makes parseInt throw, and the catch keeps the default.
     */
    protected void parseMinMaxSelect ()
    {
        minSelect = 0;
        if (!isMultiChoice)
            minSelect = 1;
        try
        {
            minSelect = Integer.parseInt(contentObject.getProperty("min_select"));
        }
        catch (Exception e)
        {
        }
        maxSelect = Integer.MAX_VALUE;
        try
        {
            maxSelect = Integer.parseInt(contentObject.getProperty("max_select"));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Acts only when an item is being checked. Checking an id listed in "single_choice" clears
     * every other item, and checking any item clears each listed id other than itself. For
     * example, with single_choice "none", checking "none" clears all other picks and checking "a"
     * clears "none".
     */
    private void checkExclusiveItem(String id, boolean set_checked)
    {
        // Items listed in "single_choice" exclude every other selection
        if(contentObject.getProperty("single_choice")!= null && set_checked)
        {
            String [] single = contentObject.getProperty("single_choice").split(",");

            MenuItem [] items = getChoiceItems();

            if(items != null)
            {
                for(int i=0;i<single.length;i++)
                {
                    // The else belongs to this if, because the for loop's braced body ends before
                    // it. For each listed entry other than the clicked id, that entry is
                    // unchecked.
                    if(single[i].equals(id))
                        for(int j=0;j<items.length;j++)
                        {
                           if(!items[j].objectId.equals(id))
                                setCheckedState(items[j].objectId, false);
                        }
                    else
                    {
                        for(int j=0;j<items.length;j++)
                            if(items[j].objectId.equals(single[i]))
                                if(getCheckedState(items[j].objectId))
                                    setCheckedState(items[j].objectId, false);
                    }
                }
            }
        }
    }

}
