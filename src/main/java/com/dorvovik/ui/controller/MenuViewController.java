/*
 * Shows a Menu content object either as a scrolling list or, when its "menu-type" property is
 * "dock", as a tab host with one tab per item. createItems builds the MenuViewItem array that
 * every adapter index maps into, dropping items that a hook, the "menu-item-visible" style or the
 * search string rejects. MenuListAdapter and MenuListPageAdapter map list positions onto that
 * array: the full-list adapter puts an inline title row and a search-bar row in front of the items
 * unless the search bar is in use, and the page adapter shows only the items between two
 * pagebreaks. revalidate copies style values into the controller and into each MenuViewItem, and
 * configureItemView later applies them to a MenuItemView. Page up/down buttons and a scroll-down
 * image are shown or hidden from the page index or from list scroll metrics read through
 * reflection. In dock mode, child controllers are created lazily per item target and receive this
 * controller's appear, disappear, back and resource-loaded calls.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.StylingManager;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.AlphabeticalScrollView;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.MenuButton;
import com.dorvovik.ui.view.MenuItemView;
import com.dorvovik.ui.view.MenuListView;
import com.dorvovik.ui.view.Re4ctorTabHost;
import com.dorvovik.ui.view.ReactorColorDrawable;
import com.dorvovik.ui.view.ReactorTextView;
import com.dorvovik.ui.view.SearchBarView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
* View controller for menu items.
*/
public class MenuViewController extends Re4ctorViewController
    implements AdapterView.OnItemClickListener, TabHost.TabContentFactory, TabHost.OnTabChangeListener,
	       AbsListView.OnScrollListener, View.OnClickListener
{

    /**
     * Key of the boolean content property read by hasSearchBar; when true, the list gains a
     * search-bar header row and items whose label lacks the typed string are filtered out.
     */
    public static final String PROPERTY_SEARCH_BAR = "search-bar";

    public static final String PROPERTY_SEARCH_BAR_HIDE_ITEMS = "search-bar-hide-items";

    public static final int DEFAULT_ITEM_TEXT_SIZE = 24;
    /**
     * Opaque light grey in ARGB form, used by revalidate as the divider color when the style gives
     * no "list-sep-clr".
     */
    public static final int DEFAULT_SEPARATOR_COLOR = 0xFFCCCCCC;
    /**
     * Padding used on all four sides when the style gives no "menu-cell-padding"; it is also the
     * starting value of each MenuViewItem.itemPadding.
     */
    public static final Insets DEFAULT_ITEM_PADDING =
		new Insets(
			    StyleClass.getScaledPixelValue(10),
			    StyleClass.getScaledPixelValue(10),
			    StyleClass.getScaledPixelValue(10),
			    StyleClass.getScaledPixelValue(10)
			    );
    /**
     * Bottom padding put under an item's label view when that item has both a label and a text.
     */
    public static final int DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING = StyleClass.getScaledPixelValue(2);

    /**
     * Fallback margins of each item's container frame when the style gives no "menu-cell-margin".
     */
    public static final Insets DEFAULT_MENU_CELL_MARGIN = new Insets(0, 0, 0, 0);

    /**
     * Filled from the "menu-alt-num-lines" style, default 1, on every revalidate.
     */
    public int altNumLines = 0;
    
    /**
     * Child controllers in dock mode, keyed by item target string; createTabContent fills this map
     * on first use and reuses its entries afterwards, and revalidate and resourceLoaded pass their
     * calls on to every entry.
     */
    public HashMap<String, Re4ctorViewController> subControllers = new HashMap<String, Re4ctorViewController>();
    
    // current inner view controller (for tabs support)
    public Re4ctorViewController currentController = null;

    /**
     * Rebuilt from "txt-font" and "txt-clr" on each revalidate; its text color is also the
     * fallback color of tab labels in addTabs.
     */
    protected TextProperties labelTextProperties = new TextProperties();

    /**
     * Rebuilt from "txt2-font" and "txt2-clr" on each revalidate.
     */
    protected TextProperties detailsLabelTextProperties = new TextProperties();

    /**
     * Row height from "menu-row-height"; -1 when that style is absent.
     */
    protected int rowHeight = -1;

    /**
     * Null in dock mode, so list-related code checks it before use.
     */
    protected ListView menuListView = null;
    /**
     * The list's own selector, recorded when the list is created so MenuViewItem.revalidate can
     * put it back after swapping in a transparent one.
     */
    protected Drawable defaultMenuListSelector = null;

    /**
     * Replaced wholesale by createItems; both adapters, click handling and context menus index
     * into this array.
     */
    protected MenuViewItem[] menuViewItems = new MenuViewItem[0];

    /**
     * Indexed like menuViewItems and rebuilt by addTabs; an entry of tabImageViews is null when
     * that tab shows only a label.
     */
    protected TabHost.TabSpec[] tabSpecs = new TabHost.TabSpec[0];
    protected ImageView[] tabImageViews = new ImageView[0];

    /**
     * Zero-based page index, meaningful only when the "pagebreaks" property exists.
     */
    int currentPage = 0;
    ImageButton pageUpButton = null;
    ImageButton pageDownButton = null;
    TextView scrollDownText = null;
    /**
     * Stays null unless createScrollDownImage runs; onScroll and viewDidAppear test it before use.
     */
    ImageView scrollDownImage=null;
    
    /**
     * Latches that make updatePageUpDownButtons and updateScrollDownImage call setSelection once
     * on reaching an edge rather than on every scroll callback.
     */
    public boolean positionSetToBottom = false;
    public boolean positionSetToTop = false;
    
    // ListView scroll metric methods, accessed with reflection
    private Method computeVerticalScrollOffset = null;
    /**
     * Cached reflective handles to the list's protected scroll-metric methods; looked up only
     * once, in updateScrollInfo.
     */
    private Method computeVerticalScrollRange = null;
    private Method computeVerticalScrollExtent = null;
    
    // last scroll metrics read from the list view
    protected int verticalScrollRange;
    /**
     * Metrics share the list's scroll units: the list is at the end when offset plus extent equals
     * range, and at the top when offset is 0.
     */
    protected int verticalScrollOffset;
    protected int verticalScrollExtent;
    
    /**
     * Tab indicator highlighted last, so onTabChanged can return it to the plain tab background
     * color.
     */
    View previousTab = null;
    
    /**
     * True between viewWillAppear and viewWillDisappear; onTabChanged forwards appear and
     * disappear calls to child controllers only while it is true.
     */
    private boolean hasAppeared = false;
    
    protected SearchBarView searchBarView;
    /**
     * Created on the first text change and reposted on each later one, so the filter runs once
     * typing pauses.
     */
    protected Runnable editSearchBarRunnable = null;
    /**
     * True while the real search bar is open; the adapters then drop the title and search-bar
     * header rows, so list positions equal item indices.
     */
    private boolean isUsingSearchBar = false;
    
    protected AlphabeticalScrollView alphabeticalScrollView;
    /**
    * Perform initialization of the controller after creation and
    * before the creation of the content view.
    */
    public void initController()
    {
	// Items are built here, before the content view exists, because the adapters created in
	// createContentView read menuViewItems.
	super.initController();
	menuViewItems = createItems();
    }

    /**
    * Return the menu items being displayed.  Intended for use by subclasses.
    */
    public MenuViewItem[] getItems()
    {
	return menuViewItems;
    }

    /**
    * Return the tab specs being displayed.  Intended for use by subclasses.
    */
    public TabHost.TabSpec[] getTabSpecs()
    {
	return tabSpecs;
    }

    /**
    * Return the tab icon views being displayed.  Intended for use by subclasses.
    * If a tab does not have an icon, the corresponding image view will be null.
    */
    public ImageView[] getImageViews()
    {
	return tabImageViews;
    }
    
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		//if current icon is an animation drawable we need to start the animation
		if (scrollDownImage != null) {
			// An AnimationDrawable does not run until start is called, so an animated scroll-down
			// icon is started each time the view appears.
			if (scrollDownImage.getDrawable() instanceof AnimationDrawable) {
				AnimationDrawable anim = (AnimationDrawable) scrollDownImage
						.getDrawable();
				anim.start();
			}
		}
	}

    public boolean currentScreenSupportsInlineTitle() {
	return true;
    }
    
    /**
    * Test whether this view controller has pagebreaks
    */
    public boolean hasPagebreaks()
    {
	// Pagebreak mode is chosen only by the presence of the property, whatever its value.
	return getObject().hasProperty("pagebreaks");
    }

    /**
    * Get the number of pages when pagebreaks are used.
    */
    public int getPageCount()
    {
	String[] pagebreaks = getObject().getPropertyArray("pagebreaks");
	// One more page than breaks: two break ids give three pages, and a missing array gives one.
	return pagebreaks == null ? 1 : pagebreaks.length + 1;
    }
    
    /**
    * Get the index of the first menu item for the given pagebreak index.
    * @param page_index index of the page
    * @return index of the first menu item on the page
    */
    public int getPageStartIndex(int page_index)
    {
	// Page 0 starts at item 0; for page k the (k-1)th break names the id of the item that starts
	// that page.
	if (page_index == 0) {
	    return 0;
	}
	String[] pagebreaks = getObject().getPropertyArray("pagebreaks");
	if (pagebreaks == null) {
	    return 0;
	}
	else if (page_index <= pagebreaks.length) {
	    // If the id is absent, for example because the item was filtered out, the start of the
	    // previous page is reused. With items a, b, c, d and breaks "c", "x": page 1 starts at 2,
	    // page 2 falls back to 2 and page 3 gives 4, so page 1 holds no items and page 2 holds c
	    // and d.
	    String start_id = pagebreaks[page_index - 1];
	    for (int i = 0; i<menuViewItems.length; i++) {
		if (menuViewItems[i].menuItem.getObjectId().equals(start_id)) {
		    return i;
		}
	    }
	    return getPageStartIndex(page_index - 1);
	}
	else {
	    // A page index past the last break returns the item count, which setPage uses as the end
	    // of the last page.
	    return menuViewItems.length;
	}
    }
	    
    /**
    * Set the current page when pagebreaks are used.
    */
    public void setPage(int page_index)
    {
	// The adapter range is always recomputed from the index, but the list is told to redraw only
	// when the page actually changes.
	int prev_index = currentPage;
	currentPage = page_index;
	if (menuListView != null && menuListView.getAdapter() instanceof MenuListPageAdapter) {
	    MenuListPageAdapter mlpa = (MenuListPageAdapter)menuListView.getAdapter();
	    mlpa.setPage(page_index);
	    if (prev_index != page_index) {
		mlpa.notifyDataSetChanged();
	    }
	}
    }
    
    /**
    * Scroll (page) up.
    */
    public void scrollPageUp()
    {
	// With pagebreaks this moves to the previous page, if any; without them it scrolls back by one
	// screenful of rows.
	if (hasPagebreaks()) {
	    if (currentPage > 0) {
		int new_page = currentPage - 1;
		setPage(new_page);
	    }
	    updatePageUpDownButtons();
	}
	else {
	    int first_visible = menuListView.getFirstVisiblePosition();
	    int last_visible = menuListView.getLastVisiblePosition();
	    // Example: rows 10 to 15 visible gives a length of 5 and a target of 5; with row 3 first,
	    // the target -2 is clamped to 0.
	    int len = last_visible - first_visible;
	    int new_pos = first_visible - len;
	    if (new_pos < 0) {
		new_pos = 0;
	    }
	    Console.println("Page up to "+new_pos);
	    menuListView.setSelectionFromTop(new_pos,0);
	    updatePageUpDownButtons();
	}
    }

    /**
    * Scroll (page) down.
    */
    public void scrollPageDown()
    {
	// With pagebreaks this moves to the next page, if one exists; without them it puts the last
	// visible row at the top, so that row stays in view.
	if (hasPagebreaks()) {
	    int new_page = currentPage + 1;
	    if (new_page < getPageCount()) {
		setPage(new_page);
	    }
	    updatePageUpDownButtons();
	}
	else {
	    int first_visible = menuListView.getFirstVisiblePosition();
	    int last_visible = menuListView.getLastVisiblePosition();
	    int len = last_visible - first_visible;
	    int new_pos = last_visible;
	    // Clamps the target to the last valid row index.
	    if (new_pos >= menuListView.getCount()) {
		new_pos = menuListView.getCount() - 1;
	    }
	    Console.println("Page down to "+new_pos);
	    menuListView.setSelectionFromTop(new_pos,0);
	    updatePageUpDownButtons();
	}
    }
    
    /**
     * Scroll to the top.
    */
    public void scrollToTop()
    {
      	menuListView.setSelectionFromTop(0,0);
    }
    
    /*
    * Uses reflection to read the protected scroll metrics of the ListView.
    */
    public void updateScrollInfo(){
    	// The method handles are resolved once and setAccessible is applied because the methods
    	// are protected; any reflection failure is only printed, and the metric fields keep their
    	// previous values.
    	try {
	    	//only retrieve the reflection method the first time
    		if( computeVerticalScrollOffset == null ||
    				computeVerticalScrollRange == null ||
    				computeVerticalScrollExtent == null){
    			
		    	computeVerticalScrollOffset = AbsListView.class.getDeclaredMethod("computeVerticalScrollOffset", (Class[]) null);
		    	computeVerticalScrollRange = AbsListView.class.getDeclaredMethod("computeVerticalScrollRange", (Class[])null);
		    	computeVerticalScrollExtent = AbsListView.class.getDeclaredMethod("computeVerticalScrollExtent", (Class[])null);
		    	
		    	computeVerticalScrollOffset.setAccessible(true);
		    	computeVerticalScrollRange.setAccessible(true);
		    	computeVerticalScrollExtent.setAccessible(true);
    		}

    		//now invoke the protected methods to read the current scroll values
    		if (menuListView != null){
		    	// Each metric is read afresh from the current list view, with the returned Integer
		    	// unboxed.
		    	verticalScrollOffset = (Integer) computeVerticalScrollOffset.invoke(menuListView,(Object[])null);
		    	verticalScrollRange = (Integer) computeVerticalScrollRange.invoke(menuListView,(Object[])null);
		    	verticalScrollExtent = (Integer) computeVerticalScrollExtent.invoke(menuListView,(Object[])null);
    		}

    	} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
    
    /**
    * Update the page up and down arrows (enable / disable appropriately).
    */
    public void updatePageUpDownButtons()
    {
	// Does nothing until createPageScrollButtons has made both buttons.
	if (pageDownButton == null || pageUpButton == null) {
	    return;
	}
	// In page mode, the up arrow is hidden on the first page and the down arrow and its text are
	// hidden on the last page.
	if (hasPagebreaks()) {
	    Console.println("update arrows " + currentPage + " " + getPageCount());
	    if (currentPage == 0) {
		pageUpButton.setVisibility(View.INVISIBLE);
	    }
	    else {
		pageUpButton.setVisibility(View.VISIBLE);
	    }
	    if (currentPage == getPageCount() - 1) {
		pageDownButton.setVisibility(View.INVISIBLE);
		if(scrollDownText!=null)	scrollDownText.setVisibility(View.INVISIBLE);
	    }
	    else {
		pageDownButton.setVisibility(View.VISIBLE);
		if(scrollDownText!=null)	scrollDownText.setVisibility(View.VISIBLE);
	    }
	}
	else {
		
            // Without pagebreaks, visibility follows the scroll metrics read through reflection
            // instead of row positions.
            updateScrollInfo();
        	int first_visible = menuListView.getFirstVisiblePosition();
    		int total_count = menuListView.getCount();
    		
  	        if ( verticalScrollOffset==0 ){
    			pageUpButton.setVisibility(View.INVISIBLE);
    			//only set selection if not setToTop already, prevents ListView stutter on scroll
    			if(!positionSetToTop)	menuListView.setSelection(first_visible);
    			
    			positionSetToTop=true;
    		}else{
    			pageUpButton.setVisibility(View.VISIBLE);
    			positionSetToTop=false;
    		}
    		
    		// The end is reached when offset plus extent equals range, or when the content is
    		// shorter than the view; for example offset 300, extent 500 and range 800 hide the
    		// down arrow.
    		if (verticalScrollOffset+verticalScrollExtent == verticalScrollRange || verticalScrollExtent > verticalScrollRange){
    			pageDownButton.setVisibility(View.INVISIBLE);
    			if(scrollDownText!=null)	scrollDownText.setVisibility(View.INVISIBLE);
    			//only set selection if not setToBottom already, prevents ListView stutter on scroll
    			if(!positionSetToBottom)	menuListView.setSelection(total_count);
    			
        		positionSetToBottom = true;
    		}
    		else{
    			pageDownButton.setVisibility(View.VISIBLE);
    			if(scrollDownText!=null)	scrollDownText.setVisibility(View.VISIBLE);
        		positionSetToBottom = false;	
    		}
	}
    }
    
    /**
    * enable / disable  the scroll down image that says to users to scroll down.
    */
    public void updateScrollDownImage()
    {
 
    	    	// Uses the same end-of-list test as updatePageUpDownButtons but toggles the
    	    	// scroll-down image and its text instead of the buttons.
    	    	int last_visible = menuListView.getLastVisiblePosition();
    		int total_count = menuListView.getCount();
    		
    		
            updateScrollInfo();
    		
    		if (verticalScrollOffset+verticalScrollExtent == verticalScrollRange || verticalScrollExtent > verticalScrollRange){
    			if(scrollDownImage!=null){	
    				scrollDownImage.setVisibility(View.INVISIBLE);
    			}
    			if(scrollDownText!=null){
    				scrollDownText.setVisibility(View.INVISIBLE);
    			}
    			
    			//only set selection if not setToBottom already, prevents ListView stutter on scroll
    			if(!positionSetToBottom)	menuListView.setSelection(total_count);
    			
        		positionSetToBottom = true;
    		}
    		else{
    			if(scrollDownImage!=null)	scrollDownImage.setVisibility(View.VISIBLE);
    			if(scrollDownText!=null)	scrollDownText.setVisibility(View.VISIBLE);

        		positionSetToBottom = false;	
    		}
  
    }
    
    /**
    * Create items.
    */
    public MenuViewItem[] createItems()
    {

	Menu menu = getMenu();
	// An empty menu with non-empty empty-text is shown as a single placeholder item, given a
	// derived id, the compiled empty text and this controller's style class; its target is empty.
	if (menu.menuItems.length == 0 && menu != null &&
	    menu.getEmptyText().length() > 0) {
	    MenuItem mi = new MenuItem(menu.objectId + "__emptytext_item");
	    mi.itemText = getCompiledText(menu.getEmptyText()).toString();
	    mi.itemStyle = getStyleClass();
	    return new MenuViewItem[] {
		new MenuViewItem(new TargetedMenuItem(mi.objectId, ""), mi)
	    };
	}
	else {
	    // Otherwise each targeted id is resolved to its MenuItem and passed through the filters in
	    // menu order.
	    Vector<MenuViewItem> mvis = new Vector<MenuViewItem>();
	    for (int i = 0; i<menu.menuItems.length; i++) {
		TargetedMenuItem tmi = menu.menuItems[i];
		// Ids with no matching MenuItem object are skipped, as are items that shouldDisplayItem
		// rejects and items that the search bar filters out.
		MenuItem mi = (MenuItem)reactorSection.getObject(tmi.itemId);
		if (mi != null && shouldDisplayItem(mi, tmi.itemTarget) && !searchBarFilteredItem(mi)) {
		    mvis.add(new MenuViewItem(tmi, mi));
		}
	    }

	    //Fire the "recreateItemsForMenu" hook and pass
	    //in the view controller, the current menuViewItems
	    //and a reference to the section.
	    //Hook handlers may modify the list of menuViewItems
	    //before it is stored and displayed.
	    HashMap<String, Object> hook_data = new HashMap<String, Object>();
	    // The live vector is passed to the hook, and the array is taken from it afterwards, so
	    // additions, removals or reordering by handlers are what gets displayed.
	    hook_data.put("view_controller", this);
	    hook_data.put("menu_view_items", mvis);
	    hook_data.put("section", reactorSection);
	    reactorSection.getReactorController().getHookManager().throwHook("recreateItemsForMenu", hook_data);

	    return mvis.toArray(new MenuViewItem[mvis.size()]);
	}
    }

	// reload the items then rebuild the rest
	@Override
	public void refreshViewWithTimer() {
		// Items are rebuilt before the superclass refresh so the refreshed view shows the current
		// items.
		Console.println("refreshing menu");
		reloadItems();
		super.refreshViewWithTimer();
	}

    /**
    * Recreate the list of displayed items after a dataset change.
    */
    public void recreateItems()
    {
	// Order matters: items are rebuilt, revalidate styles the new items, the page range is
	// recomputed because item indices may have shifted, and only then is the list told to redraw.
	menuViewItems = createItems();
	revalidate();
	if (menuListView != null) {
	    if (menuListView.getAdapter() instanceof MenuListPageAdapter) {
		MenuListPageAdapter mlpa = (MenuListPageAdapter)menuListView.getAdapter();
		mlpa.setPage(currentPage);
	    }
	    ((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged();
	}
    }

    /**
    * Test if the menu item is visible.
    */
    private boolean shouldDisplayItem(MenuItem mi, String target)
    {
        //Fire the "shouldDisplayMenuItem" hook and pass
        //in the view controller, menuItem object, item target, and reference to the section.
        //A hook handler can decide whether the item is displayed by
        //putting a Boolean under "should_display" in the hook data.
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("view_controller", this);
        hook_data.put("menu_item", mi);
        hook_data.put("item_target", target);
        hook_data.put("section", reactorSection);
        reactorSection.getReactorController().getHookManager().throwHook("shouldDisplayMenuItem", hook_data);

        boolean should_display;

        //Check to see if the hook_data map contains a map object
        //that has the key "should_display" assigned to it with
        //a value of true or false
        Object should_display_obj = hook_data.get("should_display");
        // A non-Boolean or missing "should_display" value falls through to the style check.
        if( should_display_obj != null &&
                should_display_obj instanceof Boolean) { 
                should_display = (Boolean)should_display_obj;
        }
        else {
            //If not set then do the normal processing on whether or not
            //the item should be displayed.

            String style_class = mi.itemStyle + " " + getStyleClass();
            String item_visible_str = reactorSection.getStyleValue("menu-item-visible", style_class);
            should_display = item_visible_str == null || !item_visible_str.equals("false");
        }

        return should_display;
    }

    /**
    * Add tabs to a tab control.
    */
    public void addTabs(TabHost th)
    {
	// One tab per item, tagged with the item's object id; createTabContent maps that tag back to
	// the item target.
	tabSpecs = new TabHost.TabSpec[menuViewItems.length];
	tabImageViews = new ImageView[menuViewItems.length];
	for (int i = 0; i<menuViewItems.length; i++) {
	    MenuItem mi = menuViewItems[i].menuItem;
	    TabHost.TabSpec tab_spec = th.newTabSpec(mi.objectId);
	    ImageView iconview = new ImageView(getContext());
	    Drawable icon = null;
	    // An empty image name, or a drawable that cannot be had yet, gives a label-only tab and a
	    // null entry in tabImageViews.
	    if (mi.itemImage.length() > 0) {
		icon = getSection().getDrawable(mi.itemImage);
		iconview.setImageDrawable(icon);
	    }
	    if (icon == null) {
		tab_spec.setIndicator(mi.itemLabel);
		tabImageViews[i] = null;
	    }
	    else {
		// With both an icon and a label, the indicator is a vertical stack of icon above centred
		// label.
		if (mi.itemLabel.length() > 0) {
		    LinearLayout ll = new LinearLayout(getContext());
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.addView(iconview);
		    TextView tv = new TextView(getContext());
		    tv.setText(mi.itemLabel);
		    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    tv.setTextColor(getSection().getStyleColor("tab-txt-clr", getStyleClass(), labelTextProperties.getTextColor()));
		    ll.addView(tv);
		    tab_spec.setIndicator(ll);
		}
		else {
		    tab_spec.setIndicator(iconview);
		}
		tabImageViews[i] = iconview;
	    }
	    // This controller is the content factory, so each tab's view comes from createTabContent.
	    tab_spec.setContent(this);
	    tabSpecs[i] = tab_spec;
	    Log.i("Dock menu", "tab spec: " + tab_spec + " " + mi.itemLabel + " " + mi.objectId);
	    th.addTab(tab_spec);
	}
    }
    
    /**
     * Create the main view for this view controller.  Subclasses can override this method.
     *
     * @return the main view for the view controller
     */
    public View createContentView()
    {
	ViewGroup group;
	// Dock mode uses a tab host and no list view; any other menu type gets a list.
	if (contentObject.getPropertyString("menu-type", "").equals("dock")) {
            Re4ctorTabHost host = new Re4ctorTabHost(getContext());
            group = host;
            host.setTabLayout(contentObject.getPropertyString("menu-valign", "top"));
            host.setOnTabChangedListener(this);
	    addTabs(host);
	    menuListView = null;
	    // The first tab starts highlighted, and previousTab remembers it for the next
	    // onTabChanged.
	    previousTab = host.getCurrentTabView();  
	    host.getTabWidget().setBackgroundColor(
		    getSection().getStyleColor("tab-bkg-color", getStyleClass(), Color.argb(80, 200, 200, 200)));
	    previousTab.setBackgroundColor(
		    getSection().getStyleColor("tab-select-clr", getStyleClass(), Color.argb(80, 200, 200, 200)));
	}
	else {
	    // The list's vertical fading edge is enabled unless the style turns it off.
	    boolean enable_fading_edge = getSection().getStyleFlag("enable-list-view-fading-edge", getStyleClass(), true);
	    menuListView = createListView(enable_fading_edge);
	    if (hasSearchBar()) {
		    createSearchBarView();
	    }
	    if (hasAlphabeticalScroll()) {
		    createAlphabeticalScrollView();
	    }

	    // The list is used directly when neither a search bar nor an alphabetical scroller is
	    // wanted; otherwise the three are placed in a RelativeLayout.
	    if(searchBarView==null && alphabeticalScrollView==null)
		    group=menuListView;
	    else{
		    RelativeLayout rl = new RelativeLayout(getContext());
		    rl.setId(getNextUniqueViewId());
		    RelativeLayout.LayoutParams rlvlp = 
			    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		    rl.setGravity(Gravity.CENTER);
		    rl.setLayoutParams(rlvlp);
		    
		    RelativeLayout.LayoutParams mlwlp = new RelativeLayout.LayoutParams(
		                                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
		                                                    RelativeLayout.LayoutParams.FILL_PARENT);
		    if (searchBarView != null) {
		        // The list sits below the search bar and left of the alphabetical strip, with each
		        // rule added only when that view exists.
		        mlwlp.addRule(RelativeLayout.BELOW, searchBarView.getId());
		    }
		    if (alphabeticalScrollView != null) {
		        mlwlp.addRule(RelativeLayout.LEFT_OF, alphabeticalScrollView.getId());
		    }
		    mlwlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    menuListView.setLayoutParams(mlwlp);
		    rl.addView(menuListView);
		    
		    if (searchBarView != null) {
		        RelativeLayout.LayoutParams sblp = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.FILL_PARENT, 
		                RelativeLayout.LayoutParams.WRAP_CONTENT);
		        searchBarView.setLayoutParams(sblp);
	            // The real search bar starts hidden; a tap on the search-bar initiator row shows
	            // it.
	            searchBarView.setVisibility(View.GONE);
		        rl.addView(searchBarView);
		    }
		    if (alphabeticalScrollView != null) {
		        RelativeLayout.LayoutParams ablp = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.WRAP_CONTENT, 
		                RelativeLayout.LayoutParams.FILL_PARENT);
		        ablp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                alphabeticalScrollView.setLayoutParams(ablp);
		        rl.addView(alphabeticalScrollView);
		    }
		    group = rl;
	    }
	}
	return group;
    }

    /**
    * Create the list view.
    */
    public ListView createListView(View title_view)
    {
	// Builds a plain ListView, sets this controller as its scroll and click listener and picks the
	// page adapter when pagebreaks exist; unlike the boolean overload, it does not record the
	// default selector or set the fading edge.
	ListView lv = new ListView(getContext());
	lv.setOnScrollListener(this);
	if (hasPagebreaks()) {
	    MenuListPageAdapter mlpa = new MenuListPageAdapter();
	    mlpa.setPage(currentPage);
	    lv.setAdapter(mlpa);
	}
	else {
	    MenuListAdapter adapter = new MenuListAdapter();
	    lv.setAdapter(adapter);
	}
	// Registering with the root activity lets long presses reach onCreateContextMenu.
	ReactorController.reactorController.rootActivity.registerForContextMenu(lv);
	lv.setOnItemClickListener(this);
	return lv;
    }

    /**
    * Create the list view.
    */
    public ListView createListView(boolean enable_fading_edge)
    {
	// Uses the MenuListView subclass so revalidate can set its scrollbar item height.
	ListView lv = new MenuListView(getContext());
	lv.setOnScrollListener(this);
	// The default selector must be taken here, before any MenuViewItem.revalidate can swap in a
	// transparent one.
	defaultMenuListSelector = lv.getSelector();
	if (hasPagebreaks()) {
	    MenuListPageAdapter mlpa = new MenuListPageAdapter();
	    mlpa.setPage(currentPage);
	    lv.setAdapter(mlpa);
	}
	else {
	    MenuListAdapter adapter = new MenuListAdapter();
	    lv.setAdapter(adapter);
	}
	ReactorController.reactorController.rootActivity.registerForContextMenu(lv);
	lv.setOnItemClickListener(this);
	lv.setVerticalFadingEdgeEnabled(enable_fading_edge);
	return lv;
    }

    public InlineTitleView createInlineTitleView() {
	InlineTitleView itv = super.createInlineTitleView();
	return itv;
    }

    public void revalidateInlineTitleView(InlineTitleView itv) {
	super.revalidateInlineTitleView(itv);
	// The "qimg" image is applied only if its drawable is available now; resourceLoaded calls this
	// again when that resource arrives.
	String qimg = contentObject.getPropertyString("qimg", null);
	if (qimg != null) {
	    Drawable d = getSection().getDrawable(qimg);
	    if (d != null) {
		itv.setImageDrawable(d);
	    }
	}
    }
     
    /**
     * Builds the search-bar header row: an EditText for display with a transparent overlay view
     * stretched over it, so a tap reaches the overlay's listener rather than the EditText.
     */
    public View createSearchBarInitiator() {
    	RelativeLayout test = new RelativeLayout(getContext());
    	RelativeLayout.LayoutParams tlp = 
    		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	
    	
    	//is there a way to prevent the keyboard from showing up but still have an editText box?
    	EditText search_et = new EditText(getContext());
    	((EditText)search_et).setId(getNextUniqueViewId());
    	search_et.setHint(getSection().getStyleString("search-bar-hint-txt", getStyleClass(), "Search"));
	    LinearLayout.LayoutParams lp_et = new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    search_et.setLayoutParams(lp_et);
	    
    	
    	View overlay = new View(getContext());
    	// A tap forces the keyboard, marks the search bar as in use, which drops the header rows
    	// from the adapter, and focuses the real search bar's text field.
    	overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						  Context.INPUT_METHOD_SERVICE);
	    		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				isUsingSearchBar = true;
				if (searchBarView.getVisibility() == View.GONE) {
		            if (!searchBarView.hasFocus()) {
		            	searchBarView.getEditTextView().requestFocus();
		                searchBarView.getEditTextView().setSelection(searchBarView.getEditTextView().getText().length());
		            }
		            
		            // Showing the bar, hiding the alphabetical strip and redrawing the list are
		            // posted with zero delay and then run on the UI thread, so they happen after
		            // the current click has been handled.
		            controllerView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(alphabeticalScrollView!=null){
										alphabeticalScrollView.setVisibility(View.GONE);
									}
						            searchBarView.setVisibility(View.VISIBLE);    
						            ((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged();
								}
							});
						}
					}, 0);
				}
			}
		});
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
    	lp.addRule(RelativeLayout.ALIGN_BOTTOM, search_et.getId());
    	lp.addRule(RelativeLayout.ALIGN_TOP, search_et.getId());
    	
    	overlay.setLayoutParams(lp);
    	test.addView(search_et);
    	test.addView(overlay);
    	overlay.bringToFront();
	return test;
    }
    
    public SearchBarView createSearchBarView() {
    	// The previous search string, if any, is carried over so rebuilding the bar does not lose
    	// the filter.
    	String old_search_string = "";
        if (searchBarView != null) {
            old_search_string = searchBarView.getSearchString();
        }
	    searchBarView = new SearchBarView(getContext());
	    searchBarView.setSearchString(old_search_string);
	    searchBarView.getEditTextView().setHint(getSection().getStyleString("search-bar-hint-txt", getStyleClass(), "Search"));
	    searchBarView.getCancelButton().setText(getSection().getStyleString("search-bar-cancel-button-txt", getStyleClass(), "Done"));
	    searchBarView.getEditTextView().setText(old_search_string);
	    searchBarView.setId(getNextUniqueViewId());
	    
	    // Typing is debounced: each change removes the pending runnable and reposts it 1000 ms
	    // later, so typing "ab" quickly runs one filter 1 s after the "b".
	    searchBarView.getEditTextView().addTextChangedListener(new TextWatcher() {
	    	// The watcher keeps the text from just before and just after the latest change; the
	    	// shared runnable reads these fields when it runs.
	    	String original_text = null;
	    	String new_text = null;
		    @Override
		    public void onTextChanged(CharSequence charsequence, int i, int j,
			    int k) {
			}
		    @Override
		    public void beforeTextChanged(CharSequence charsequence, int i,
			    int j, int k){
				original_text = charsequence.toString();
			}
		    @Override
		    public void afterTextChanged(Editable editable) {
		    	searchBarView.setSearchString(editable.toString());
		    	new_text = editable.toString();
		        if (editSearchBarRunnable == null) {
		            editSearchBarRunnable = new Runnable() {
		                public void run() {
		                    if (!new_text.equals(original_text)) {  // Don't search if the search string hasn't changed
		                        reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable() {
		    					
		                            @Override
		                            public void run() {
		                                doSearchBarFilter();
		                            }
		                        });
		                    }
		                }
		            };
		        }
		        controllerView.removeCallbacks(editSearchBarRunnable);
		        controllerView.postDelayed(editSearchBarRunnable, 1000);
		    }
	    });
	    
	    searchBarView.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Clearing a non-empty field fires the text watcher as well.
		        if (!searchBarView.getEditTextView().getText().toString().equals("")) {
		            searchBarView.getEditTextView().setText("");
		        }
		        //Turn focusability off so the EditText loses its focus,
		        //then turn it back on so the EditText
		        //can be selected and modified in the future.
		        searchBarView.getEditTextView().setFocusable(false);
		        searchBarView.getEditTextView().setFocusableInTouchMode(false);
		        searchBarView.getEditTextView().setFocusable(true);
				searchBarView.getEditTextView().setFocusableInTouchMode(true);
				
				// The search string is reset directly too, so the next filter sees no text
				// whatever the watcher has posted.
				searchBarView.setSearchString("");
	            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
	    				  Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// The list goes back to the top, and the filter is reposted with no delay so the
				// full item list is rebuilt.
				scrollToTop();

		        controllerView.removeCallbacks(editSearchBarRunnable);
		        controllerView.postDelayed(editSearchBarRunnable, 0);
		        isUsingSearchBar = false;
				       
		        // When the bar is showing, focus is cleared, the bar is hidden, the alphabetical
		        // strip comes back and the list redraws with its header rows restored.
		        if (searchBarView.getVisibility() == View.VISIBLE) {
		        	isUsingSearchBar = false;
			        View focused = reactorSection.getReactorController().getRootActivity().getCurrentFocus();
			        if (focused != null) {
			            focused.clearFocus();
			        }
		            searchBarView.setVisibility(View.GONE);
		        	if(alphabeticalScrollView!=null){    
				            	alphabeticalScrollView.setVisibility(View.VISIBLE);
				    }
		            ((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged();
		        }
			}
		});
	    
	    return searchBarView;
	}

	private void doSearchBarFilter() {
	    // Filtering is a full rebuild: createItems consults searchBarFilteredItem for every item.
	    recreateItems();
	}
	    
	/**
	 * True means hide the item: a case-insensitive substring test on the item label. With the
	 * string "fee", "Coffee Menu" is kept and "Tea" is hidden; a missing bar or an empty string
	 * hides nothing.
	 */
	protected boolean searchBarFilteredItem(MenuItem item) {
	    if (searchBarView == null || searchBarView.getSearchString() == null || searchBarView.getSearchString().equals("")) {
	        return false;
	    }
	    String item_label = item.itemLabel;
	    if (!item_label.toLowerCase().contains(searchBarView.getSearchString().toLowerCase())) {
	        return true;
	    }
	    return false;
	}
	
	public AlphabeticalScrollView createAlphabeticalScrollView() {
        alphabeticalScrollView = new AlphabeticalScrollView(getContext(),getSection(),getStyleClass(),this);
        alphabeticalScrollView.setId(getNextUniqueViewId());
	    return alphabeticalScrollView;
	}
	
    /**
    * Get the object as a Menu
    */
    public Menu getMenu()
    {
	// The content object is cast to Menu with no type check.
	return (Menu)contentObject;
    }

    /**
    * Get the object as a DisplayableObject.
    */
    public DisplayableObject getDisplayableObject() {
        return (DisplayableObject)contentObject;
    }

    /**
    * Called when an item in the list is clicked.
    * Triggers the action of the item.
    */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
	Console.println("MenuViewController.onItemClick, position=" + position);
	// List positions are turned into item indices: the page adapter adds its page start, while the
	// full adapter skips header rows. With both a title row and a search-bar row and the bar not
	// in use, position 2 is item 0, and taps on positions 0 and 1 are ignored.
	if (parent.getAdapter() instanceof MenuListPageAdapter) {
	    MenuListPageAdapter mlpa = (MenuListPageAdapter)parent.getAdapter();
	    position += mlpa.pageStart;
	}
	else {
	    if (hasInlineTitle() && !isUsingSearchBar) {
		if (position == 0) {
		    return;
		}
		position--;
	    }
	    if (hasSearchBar() && !isUsingSearchBar) {
		if (position == 0) {
		    return;
		}
		position--;
	    }
	}
	onMenuItemClick(position);
    }

    /**
     * Implements OnClickListener
     */
    public void onClick(View view)
    {
	Console.println("MenuViewController.onClick, position=" + view);
	// Only MenuButton views are handled; configureItemView sets this listener on item buttons when
	// the item does not show its text.
	if (view instanceof MenuButton) {
	    invokeTarget(((MenuButton)view).getButtonTarget());
	}
    }  

    /**
     * Method to be called when a menu item is clicked
     */
    public void onMenuItemClick(int item_index)
    {
	Console.println("MenuViewController.onItemClick, position=" + item_index);
	// Subheadings and unselectable items do nothing, and so do items without a TargetedMenuItem.
	if (menuViewItems[item_index].isSubHeading || !menuViewItems[item_index].menuItem.isSelectable()) {
	    return;
	}
	if (menuViewItems[item_index].targetedMenuItem != null) {
	    String target = menuViewItems[item_index].targetedMenuItem.itemTarget;
	    invokeTarget(target);
	}
    }

    /**
    * Reload the list of items.
    */
    public void reloadItems()
    {
	recreateItems();
    }

    public void invokeTarget(String target)
    {
	// The "reloaditems" macro is handled here by rebuilding the items; every other target goes to
	// the superclass.
	if (Script.isMacro(target, "reloaditems")) {
	    reloadItems();
	}
	else {
	    super.invokeTarget(target);
	}
    }

    public int getCommandDisplayMethod(CommandObject cmd, String cmd_target)
    {
	// The menu's default command is given display method 0; every other command uses the
	// superclass choice.
	DisplayableObject dobj = (DisplayableObject)contentObject;
	return
	    cmd.objectId.equals(dobj.defaultCommand)
	    ? 0
	    : super.getCommandDisplayMethod(cmd, cmd_target);
    }

    @SuppressWarnings("deprecation")
	public void revalidate()
    {
	// The superclass is revalidated first, then list options, text styles, dividers, child
	// controllers and items, in that order.
	super.revalidate();
	String style_class = getStyleClass();
	if (menuListView != null) {
	    boolean smooth_scrollbar = getSection().getStyleFlag("smooth-scrollbar-enabled", style_class, true);
	    menuListView.setSmoothScrollbarEnabled(smooth_scrollbar);
	    if (menuListView instanceof MenuListView) {
		MenuListView mlv = (MenuListView)menuListView;
		mlv.setScrollbarItemHeight(getSection().getStyleInteger("scrollbar-item-height", style_class, -1));
	    }
	}
	labelTextProperties = getSection().getStyleFont("txt-font", style_class);
	labelTextProperties.setTextColor(getSection().getStyleColor("txt-clr", style_class, labelTextProperties.getTextColor()));
	detailsLabelTextProperties = getSection().getStyleFont("txt2-font", style_class);
	detailsLabelTextProperties.setTextColor(getSection().getStyleColor("txt2-clr", style_class, detailsLabelTextProperties.getTextColor()));
	rowHeight = getSection().getStyleInteger("menu-row-height", style_class, -1);
	altNumLines = getSection().getStyleInteger("menu-alt-num-lines", style_class, 1);
	if (menuListView != null) {
	    // A transparent cache color hint keeps the list from drawing a solid color behind rows
	    // while it scrolls.
	    menuListView.setCacheColorHint(Color.TRANSPARENT);
	    // A divider image takes precedence over a divider color.
	    Drawable sep_img = getSection().getStyleDrawable("list-sep-img", style_class);
	    if (sep_img != null) {
		Console.println("Setting divider: " + sep_img);
		menuListView.setDivider(sep_img);
	    }
	    else {
		int sep_height = getSection().getStyleInteger("list-sep-height", style_class, 1);
		int sep_clr = getSection().getStyleColor("list-sep-clr", style_class, DEFAULT_SEPARATOR_COLOR);
		// A color divider is replaced only when the current divider is not a ReactorColorDrawable
		// of the same color, and the height is set together with it.
		if (!(menuListView.getDivider() instanceof ReactorColorDrawable) ||
		    ((ReactorColorDrawable)menuListView.getDivider()).getColor() != sep_clr) {
		    menuListView.setDivider(new ReactorColorDrawable(sep_clr));
		    menuListView.setDividerHeight(sep_height);
		}
	    }
	}
	Collection<Re4ctorViewController> ccol = subControllers.values();
	Iterator<Re4ctorViewController> cit = ccol.iterator();
	while (cit.hasNext()) {
	    Re4ctorViewController rvc = cit.next();
	    rvc.revalidate();
	}
	// Items are revalidated last, after the controller-level styles they share have been read.
	for (int i = 0; i<menuViewItems.length; i++) {
	    menuViewItems[i].revalidate();
	}

    }

    /**
     * Returns the on-screen view of item index, or null if there is no list, the item is off
     * screen, or the row is not a MenuItemView.
     */
    public MenuItemView getVisibleMenuItemViewAtIndex(int index)
    {
	if (menuListView == null) {
	    return null;
	}
	// The visible row range is moved into item index space. With a title row, first visible
	// position 0 gives first_index -1, so item 2 maps to child 3.
	int first_index = menuListView.getFirstVisiblePosition();
	int last_index = menuListView.getLastVisiblePosition();
	if (menuListView.getAdapter() instanceof MenuListPageAdapter) {
	    MenuListPageAdapter mlpa = (MenuListPageAdapter)menuListView.getAdapter();
	    int page_start = mlpa.pageStart;
	    first_index += page_start;
	    last_index += page_start;
	}
	else {
	    if (hasInlineTitle() && !isUsingSearchBar) {
		first_index--;
		last_index--;
	    }
	    if (hasSearchBar() && !isUsingSearchBar) {
		first_index--;
		last_index--;
	    }
	}
	if (index < first_index || index > last_index) {
	    return null;
	}
	View v = menuListView.getChildAt(index - first_index);
	return v instanceof MenuItemView ? (MenuItemView)v : null;
    }

    public void resourceLoaded(MidpResource rs)
    {
	super.resourceLoaded(rs);
	// In dock mode, a tab whose icon matches the loaded resource causes all tabs to be rebuilt,
	// and the method returns there.
	if (contentView instanceof Re4ctorTabHost) {
	    Console.println("ResourceLoaded for tab host");
	    Re4ctorTabHost th = (Re4ctorTabHost)contentView;
	    for (int i = 0; i<menuViewItems.length; i++) {
		MenuItem mi = menuViewItems[i].menuItem;
		if (mi.itemImage.equals(rs.getResourceId())) {
		    Console.println("Recreating tabs for icon " + rs.getResourceId());
		    try {
			th.clearAllTabs();
			addTabs(th);
		    }
		    catch (Exception e) {
			Console.println("Could not recreate tabs in tab host", e);
		    }
		    return;
		}
	    }
 	}
	else {
	    for (int i = 0; i <menuViewItems.length; i++) {
		if (menuViewItems[i].menuItem.itemImage.equals(rs.getResourceId())) {
		    // In list mode, only rows that are on screen are updated; other rows pick up the image
		    // when their view is next configured.
		    MenuItemView miv = getVisibleMenuItemViewAtIndex(i);
		    if (miv != null) {
			// A row that already runs an animation keeps it, and its icon layout is recalculated
			// without a bitmap, so no height is derived from one.
			if (miv.getAnimationDrawable() == null)
			{
			    miv.setIcon(rs.getImage());
			    menuViewItems[i].configureItemViewIcon(miv, new Bitmap[] { rs.getImage() });
			}
			else {
			    menuViewItems[i].configureItemViewIcon(miv, null);
			}
		    }
		}
	    }
	    // The inline title is refreshed when the loaded resource is its "qimg" image.
	    String q_img = contentObject.getPropertyString("qimg", null);
	    if (q_img != null && rs.getResourceId().equals(q_img)) {
		if (super.getInlineTitleView() != null) {
		    revalidateInlineTitleView(super.getInlineTitleView());
		}
	    }
	}
	// Child controllers get every resource notification as well.
	Collection<Re4ctorViewController> ccol = subControllers.values();
	Iterator<Re4ctorViewController> cit = ccol.iterator();
	while (cit.hasNext()) {
	    Re4ctorViewController rvc = cit.next();
	    rvc.resourceLoaded(rs);
	}
    }

    public void configureItemView(MenuItemView item_view, int position)
    {
	// position is an item index here; the page adapter adds its page start before calling.
	MenuViewItem mvi = menuViewItems[position];
	mvi.configureItemView(item_view);
	if (!item_view.isShowText()) {
	    item_view.getMenuButton().setOnClickListener(this);
	}
    }

    public MenuItemView createItemView(MenuViewItem item)
    {
	// Builds a plain MenuItemView; getView also handles ChoiceItemView, a type this method does
	// not create.
	return new MenuItemView(getContext());
    }

    public View createTabContent(String tag)
    {
	// The tag is the item object id given in addTabs; null is returned when no target is found.
	String target = getMenu().getTargetForItemWithId(tag);
	if (target == null) {
	    return null;
	}
	// Each target's controller is created once through the section and cached, so switching back
	// to a tab reuses the same view.
	Re4ctorViewController rvc = subControllers.get(target);
	if (rvc != null) {
	    return rvc.getView();
	}
	else {
	    Re4ctorViewController new_rvc = (Re4ctorViewController)reactorSection.createUI((DisplayableObject)reactorSection.getObject(target));
	    subControllers.put(target, new_rvc);
	    return new_rvc.getView();
	}
    }

    /*
      Notifies the section listeners of the tab change, updates the tab
      highlight colors and switches the current sub-controller.
    */
    public void onTabChanged(String tag)
    {
		// Section listeners hear about the change before highlights and child controllers are
		// updated.
		for (SectionListener sl: reactorSection.getReactorController().sectionListeners) {
		    sl.onTabChanged(tag, this);
		}
		if (contentView instanceof Re4ctorTabHost) {
			Re4ctorTabHost th = (Re4ctorTabHost)contentView;
			Console.println("previousTab: "+previousTab);
			// The old tab returns to the plain tab color and the newly current tab gets the
			// selected color.
			if(previousTab!=null)
				previousTab.setBackgroundColor(getSection().getStyleColor("tab-bkg-color", getStyleClass(), Color.argb(80, 200, 200, 200)));
			
			th.getCurrentTabView().setBackgroundColor(
					getSection().getStyleColor("tab-select-clr", getStyleClass(), Color.argb(80, 200, 200, 200)));
			
			previousTab = th.getCurrentTabView();
		}

		// currentController is switched even before the view has appeared, so a later
		// viewWillAppear reaches the right child.
		Re4ctorViewController prev_vc = currentController;
		String target = getMenu().getTargetForItemWithId(tag);
		if (target != null) {
			// Keep a reference to the newly selected tab
			currentController = subControllers.get(target);
			if (currentController != null) {
				// call viewWillAppear on the subcontroller we switched to
				if (hasAppeared) {
					// before calling disappear on the one we switched from
					if (prev_vc != null) {
						// The outgoing child hears viewWillDisappear before the incoming one hears
						// viewWillAppear(false).
						prev_vc.viewWillDisappear();
					}
					Console.println("Tab view will appear");
					currentController.viewWillAppear(false);
				}
			}
		}
    }

    public void viewWillAppear() {
		// Set before the superclass call so tab changes during appearance already forward
		// lifecycle calls.
		hasAppeared = true;
	// call viewWillAppear(false) on the current controller
		super.viewWillAppear(true);
		if (currentController != null) {
	    	currentController.viewWillAppear(false);
		}
    }

    public void viewWillDisappear() {
		hasAppeared = false;
		super.viewWillDisappear();
		if (currentController != null) {
	    	currentController.viewWillDisappear();
		}
		// The keyboard is hidden when the screen goes away, if the menu has a search bar.
		if(hasSearchBar()){
		  	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
		  					  Context.INPUT_METHOD_SERVICE);
		  	imm.hideSoftInputFromWindow(controllerView.getWindowToken(), 0);
	  	}

    }

    public void backSelected()
    {
	// The current tab's controller handles back first, then this controller.
	if (currentController != null) {
	    currentController.backSelected();
	}
	super.backSelected();
    }
    
    /**
     * Return the labels text properties
     */
    public TextProperties getLabelTextProperties() {
	return labelTextProperties;
    }

    public Collection<Re4ctorViewController> getSubControllers() {
	return subControllers.values();
    }

    public void createPageScrollButtons()
    {
	// Buttons are made only when the controller view is a RelativeLayout and the content container
	// exists, since they are laid out relative to the content view id.
	RelativeLayout rl = null;
	if (controllerView instanceof RelativeLayout) {
	    rl = (RelativeLayout)controllerView;
	}
	View content_view = contentContainer;
	if (rl == null || content_view == null) {
	    return;
	}
	createPageScrollButtons(rl, content_view);
    }
    
    public void createPageScrollButtons(RelativeLayout rl, View content_view) {
    String style_class = getStyleClass();
	ReactorSection rs = getSection();
	// Margin defaults to 5 and padding to 10, in the units returned by the style lookup.
	int margin = rs.getStyleInteger("page-scroll-img-margin", style_class, 5);
	int padding = rs.getStyleInteger("page-scroll-img-padding", style_class, 10);
	pageUpButton = new ImageButton(getContext());
	pageUpButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    scrollPageUp();
		}
	    });
	Drawable up_img = rs.getStyleDrawable("page-scroll-up-img", style_class);
	if (up_img != null) {
	    pageUpButton.setBackgroundDrawable(up_img);
	}
	else {
	    pageUpButton.setImageResource(android.R.drawable.arrow_up_float);
	}
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									 RelativeLayout.LayoutParams.WRAP_CONTENT,
									 RelativeLayout.LayoutParams.WRAP_CONTENT);
	// Both buttons are created in all cases, but each is added to the layout only when its
	// "enabled" style flag is true.
	if (rs.getStyleFlag("page-scroll-up-enabled", style_class, true)) {
	    lp.addRule(RelativeLayout.ALIGN_TOP, content_view.getId());
	    // Alignment defaults to "right"; an unknown value adds no horizontal rule.
	    String top_align = rs.getStyleString("page-scroll-up-align", style_class, "right");
	    if (top_align.equals("left")) {
		lp.addRule(RelativeLayout.ALIGN_LEFT, content_view.getId());
	    }
	    else if (top_align.equals("right")) {
		lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
	    }
	    else if (top_align.equals("center")) {
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, content_view.getId());
	    }
	    lp.setMargins(margin, margin, margin, margin);
	    rl.addView(pageUpButton, lp);
	}
	
	pageDownButton = new ImageButton(getContext());
	pageDownButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    scrollPageDown();
		}
	    });
	Drawable down_img = rs.getStyleDrawable("page-scroll-down-img", style_class);
	if (down_img != null) {
	    pageDownButton.setBackgroundDrawable(down_img);
	}
	else {
	    pageDownButton.setImageResource(android.R.drawable.arrow_down_float);
	}
	if (rs.getStyleFlag("page-scroll-down-enabled", style_class, true)) {
	    lp = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_BOTTOM, content_view.getId());
	    String bot_align = rs.getStyleString("page-scroll-down-align", style_class, "right");
	    if (bot_align.equals("left")) {
		lp.addRule(RelativeLayout.ALIGN_LEFT, content_view.getId());
	    }
	    else if (bot_align.equals("right")) {
		lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
	    }
	    else if (bot_align.equals("center")) {
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, content_view.getId());
	    }
	    lp.setMargins(margin, margin, margin, margin);

	    // "must-scroll-down-flag" swaps in the forced text; when some text exists, the down button
	    // and the text are stacked in a FrameLayout.
	    String scroll_down_text = rs.getStyleString("scroll-down-text", style_class, null);
	    if(rs.getStyleFlag("must-scroll-down-flag", style_class, false)){
		scroll_down_text = rs.getStyleString("force-scroll-down-text", style_class, null);
	    }  
	    FrameLayout fl = null;
	    if(scroll_down_text!=null){
	    	scrollDownText = new TextView(getContext());
	    	scrollDownText.setText(scroll_down_text);
	    	scrollDownText.setClickable(false);
	    	scrollDownText.setTextColor(Color.BLACK);
	    	scrollDownText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    	LinearLayout.LayoutParams etlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    	scrollDownText.setLayoutParams(etlp);
	    	fl = new FrameLayout(getContext());
	    	fl.addView(pageDownButton);
	    	fl.addView(scrollDownText);

	    }
	    if(fl!=null)
	    	rl.addView(fl, lp);
	    else
	    	rl.addView(pageDownButton, lp);
	    
	}
	String bkg_clr = rs.getStyleString("page-scroll-bkg-clr", style_class, "");
	if (bkg_clr.length() > 0) {
	    // The background color string is parsed with 0 as the fallback and applied to both
	    // buttons.
	    int clr = StyleClass.parseColor(bkg_clr, 0);
	    pageUpButton.setBackgroundColor(clr);
	    pageDownButton.setBackgroundColor(clr);
	}
	// 255 is fully opaque and 0 invisible.
	int btn_alpha = rs.getStyleInteger("scroll-img-transparency", style_class, 255);
        pageUpButton.setAlpha(btn_alpha);
        pageDownButton.setAlpha(btn_alpha);

	pageUpButton.setPadding(padding, padding, padding, padding);
	pageDownButton.setPadding(padding, padding, padding, padding);
    }
    
    public void createScrollDownImage(Drawable scroll_down_img){
    	// Like createPageScrollButtons, this needs a RelativeLayout controller view and a content
    	// container.
    	RelativeLayout rl = null;
    	if (controllerView instanceof RelativeLayout) {
    		rl = (RelativeLayout)controllerView;
    	}
    	View content_view = contentContainer;
    	if (rl == null || content_view == null) {
    		return;
    	}
    	createScrollDownImage(rl, content_view, scroll_down_img);
    }
    
    public void createScrollDownImage(RelativeLayout rl, View content_view, Drawable scroll_down_img) 
    {

    	scrollDownImage = new ImageView(getContext());
    	// The drawable is marked visible with the restart flag set before it is shown, so an
    	// animation begins from its first frame.
    	scroll_down_img.setVisible(true,true);
    	scrollDownImage.setImageDrawable(scroll_down_img);
    	
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT,
    			RelativeLayout.LayoutParams.WRAP_CONTENT);
    	lp.addRule(RelativeLayout.ALIGN_BOTTOM, content_view.getId());
    	// Pinned to the bottom-right of the content view with fixed margins of 5.
    	lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
    	lp.setMargins(5, 5, 5, 5);
    	rl.addView(scrollDownImage, lp);
    	
    }
    
    public View createRootView()
    {
	View sv = super.createRootView();
	String style_class = getStyleClass();
	// && binds tighter than ||, so pagebreaks always get buttons, while other menus get them only
	// when they have no search bar or alphabetical scroller and "show-page-scroll-buttons" is
	// true.
	if (!hasSearchBar() && !hasAlphabeticalScroll() && 
	    getSection().getStyleFlag("show-page-scroll-buttons", style_class, false) ||
	    hasPagebreaks()) {
	    createPageScrollButtons();
	    // The initial visibility is set right after the buttons exist.
	    updatePageUpDownButtons();
	}
	return sv;
    }
    
    //OnScrollListener methods
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
		// Page mode changes buttons only in scrollPageUp and scrollPageDown; list mode rechecks
		// the scroll metrics on every scroll callback.
		if (!hasPagebreaks()) {
		    updatePageUpDownButtons();
		}
	if(scrollDownImage!=null)
	    	updateScrollDownImage();
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
    
	
    /**
    * Create a context menu for the given menu item within the list.
    */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
	// The row position is mapped to an item index in the same way as onItemClick, and positions
	// outside the item array are ignored.
	int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
	if (menuListView != null && menuListView.getAdapter() instanceof MenuListPageAdapter) {
	    pos += ((MenuListPageAdapter)menuListView.getAdapter()).pageStart;
	}
	else {
	if (hasInlineTitle() && !isUsingSearchBar) {
	    pos--;
	}
	if (hasSearchBar() && !isUsingSearchBar) {
	    pos--;
	}
	}
	if (pos < 0 || pos >= menuViewItems.length) {
	    return;
	}
	MenuViewItem mvi = menuViewItems[pos];
	MenuItem mi = mvi.menuItem;
	int cmd_count = mi.commandIds.length;
	if (cmd_count == 0) {
	    return;
	}
	else {
	    menu.setHeaderTitle(mi.itemLabel.length() > 0 ? mi.itemLabel : mi.itemText);
	    // Each menu entry's id is the command's index in commandIds and its order is the command
	    // priority; ids that do not resolve to a CommandObject are left out while keeping the
	    // other indices, so onContextItemSelected can use the same index into commandTargets.
	    for (int i = 0; i<cmd_count; i++) {
		ContentObject co = reactorSection.getObject(mi.commandIds[i]);
		if (co != null && co instanceof CommandObject) {
		    CommandObject cmd = (CommandObject)co;
		    menu.add(0, i, cmd.commandPriority, cmd.commandLabel);
		}
	    }
	}
    }
    
    /**
    * Called when a context menu item is selected for a menu item within the list.
    * Invokes the selected command on the the selected menu item.
    */
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
	AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	Console.println("Context menu item selected: " + item.getItemId());
	// The same position mapping as in onCreateContextMenu, followed by the chosen index into
	// commandTargets.
	int pos = menuinfo.position;
	if (menuListView != null && menuListView.getAdapter() instanceof MenuListPageAdapter) {
	    pos += ((MenuListPageAdapter)menuListView.getAdapter()).pageStart;
	}
	else {
	if (hasInlineTitle() && !isUsingSearchBar) {
	    pos--;
	}
	if (hasSearchBar() && !isUsingSearchBar) {
	    pos--;
	}
	}
	MenuViewItem mvi = menuViewItems[pos];
	MenuItem mi = mvi.menuItem;
	int cmd_count = mi.commandIds.length;
	if (item.getItemId() >= 0 && item.getItemId() < cmd_count) {
	    String target = mi.commandTargets[item.getItemId()];
	    if (target != null) {
		invokeTarget(target);
	    }
	}
	// The method returns false after invoking the target.
	return false;
    }

	@Override
	public boolean shouldShowCustomTitle() {
		// Dock menus hide the custom title; other menus defer to the superclass.
		if (contentObject.getPropertyString("menu-type", "").equals("dock")){
			Console.println("Tab menu should not show Custom Title");
			return false;
		}
		else{
			return super.shouldShowCustomTitle();
		}
	}

	public boolean hasSearchBar() {
	    return contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR, false);
	}
	public boolean searchBarHideItems() {
	    return contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR_HIDE_ITEMS, false);
	}

	public boolean hasAlphabeticalScroll() {
		String choice_sort = contentObject.getProperty("choice-sort");
		// An alphabetical scroller is used only when "choice-sort" is exactly "asc" or "desc".
		return (choice_sort != null && (choice_sort.equals("asc") || choice_sort.equals("desc")));
	}
	
	public ListView getMenuListView(){
		return menuListView;
	}
	
	public MenuViewItem [] getMenuViewItems(){
		return menuViewItems;
	}
	
    /**
     * Class representing one item in the menu being displayed
     */
    public class MenuViewItem
    {
	/**
	 * Pairs the menu entry (id and target) with its resolved MenuItem and caches the style values
	 * used to draw it; -1 sizes and null colors mean not set.
	 */
	public TargetedMenuItem targetedMenuItem = null;
	public MenuItem menuItem = new MenuItem();
	public TextProperties itemLabelTextProperties = new TextProperties();
	public TextProperties itemDetailsLabelTextProperties = new TextProperties();
	public TextProperties itemNotSelectableTextProperties = new TextProperties();
	private int iconWidth = -1;
	private int iconHeight = -1;
	private int iconMaxWidth = -1;
	private int iconMaxHeight = -1;
	private String iconMode = "";
	private Insets iconInsets = Insets.zeroInsets();
	private int itemBackgroundColor = 0x00000000;
	/**
	 * Null means no pressed color: the plain background branches in configureItemView are used and
	 * the list keeps its default selector.
	 */
	private Integer itemBackgroundColorPressed = null;
	private Insets itemPadding = DEFAULT_ITEM_PADDING;
	/**
	 * -2 is ViewGroup.LayoutParams.WRAP_CONTENT, the width of the icon frame when no
	 * "menu-left-width" is set.
	 */
	private int leftViewWidth = -2;
	private String menuCellAccessory = "";
	private String menuCellAccessoryImg = "";
	private Integer menuCellShadowColor = null;
	private Integer menuCellBorderColor = null;
	private String menuTextAlign = "";
	private String menuItemType = MENU_TYPE_TEXT;
	public static final String MENU_TYPE_BUTTON = "BUTTON";
	public static final String MENU_TYPE_TEXT = "TEXT";
	/**
	 * Subheading rows are disabled in the adapters and ignored by clicks.
	 */
	boolean isSubHeading = false;
	/**
	 * Lets configureItemView run revalidate first if styles were not yet read.
	 */
	boolean hasDoneRevalidate = false;

	public MenuViewItem()
	{
	}

	public MenuViewItem(TargetedMenuItem tmi, MenuItem mi)
	{
	    targetedMenuItem = tmi;
	    // A null MenuItem is replaced with an empty one, so menuItem is not null after this
	    // constructor.
	    menuItem = mi == null ? new MenuItem() : mi;
	}

	public MenuItem getMenuItem() {
	    return menuItem;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public void setIconWidth(int icon_width) {
		iconWidth = icon_width;
	}

	public String getItemId()
	{
	    return menuItem.getObjectId();
	}

	public Insets getItemPadding()
	{
	    return itemPadding;
	}

	public void revalidate()
	{
	    String style_class = getStyleClass();

	    // A "header-style" class, when set, supplies the label font and color; otherwise the
	    // item's own class is used.
	    String header_style = getSection().getStyleValue("header-style", style_class);
	    if (header_style == null || header_style.length() == 0) {
		header_style = style_class;
	    }

	    isSubHeading = getSection().getStyleFlag("sub-header-flag", style_class, false);
	    itemLabelTextProperties = getSection().getStyleFont("txt-font", header_style);
	    itemLabelTextProperties.setTextColor(getSection().getStyleColor("txt-clr", header_style, itemLabelTextProperties.getTextColor()));
            itemLabelTextProperties.setTextColorHighlighted(getSection().getStyleColor("txt-clr-highlighted", header_style));
	    itemDetailsLabelTextProperties = getSection().getStyleFont("txt2-font", style_class);
	    itemDetailsLabelTextProperties.setTextColor(getSection().getStyleColor("txt2-clr", style_class, itemDetailsLabelTextProperties.getTextColor()));
            itemDetailsLabelTextProperties.setTextColorHighlighted(getSection().getStyleColor("txt2-clr-highlighted", style_class));
	    itemNotSelectableTextProperties = getSection().getStyleFont("txt-font", style_class);
	    // Unselectable items use the label color unless "item-not-selectable-txt-clr" is set.
	    itemNotSelectableTextProperties.setTextColor(getSection().getStyleColor("item-not-selectable-txt-clr", style_class, itemLabelTextProperties.getTextColor()));

	    int icon_size = getSection().getStylePixels("menu-icon-size", style_class, -1);
	    // Width and height fall back to "menu-icon-size", and then to -1.
	    iconWidth = getSection().getStylePixels("menu-icon-width", style_class, icon_size);
	    iconHeight = getSection().getStylePixels("menu-icon-height", style_class, icon_size);
	    iconMaxWidth = getSection().getStylePixels("menu-icon-max-width", style_class, -1);
	    iconMaxHeight = getSection().getStylePixels("menu-icon-max-height", style_class, -1);
	    iconMode = getSection().getStyleString("menu-icon-mode", style_class, "");
	    iconInsets = getSection().getStyleInsets("menu-icon-insets", style_class, Insets.zeroInsets());
	    itemPadding = getSection().getStyleInsets("menu-cell-padding", style_class, DEFAULT_ITEM_PADDING);
	    leftViewWidth = getSection().getStyleInteger("menu-left-width", style_class, ViewGroup.LayoutParams.WRAP_CONTENT);
	    itemBackgroundColor = getSection().getStyleColor("item-bkg-clr", style_class, 0x00000000);
	    itemBackgroundColorPressed = getSection().getStyleColor("item-bkg-clr-highlighted", style_class);
	    
		//Use a transparent ListView selector when
		//itemBackgroundColorPressed is set, so that color is shown
		//in the pressed state; otherwise restore the default selector.
		if(menuListView != null){
			// The selector belongs to the whole list, so the last item revalidated decides it.
			if(itemBackgroundColorPressed != null)
				menuListView.setSelector(android.R.color.transparent);
			else
				menuListView.setSelector(defaultMenuListSelector);
		}
	    
	    menuCellAccessory = getSection().getStyleString("menu-cell-accessory", style_class, "");
	    menuCellAccessoryImg = getSection().getStyleString("menu-cell-accessory-img", style_class, "");
	    menuTextAlign = getSection().getStyleString("menu-txt-align", style_class, "");
	    menuItemType = getSection().getStyleString("menu-item-type",style_class, MENU_TYPE_TEXT);
	    menuCellShadowColor = getSection().getStyleColor("menu-cell-shadow-clr", style_class);
	    menuCellBorderColor = getSection().getStyleColor("menu-cell-border-clr", style_class);
	    hasDoneRevalidate = true;
	}

	public String getStyleClass()
	{
	    String item_class = MenuViewController.this.getStyleClass();
	    if (menuItem != null) {
		item_class = menuItem.itemStyle + " " + item_class;
	    }
	    // The item style is put in front of the controller class; trim removes the leading space
	    // when the item style is empty, so "" and "menu" give "menu".
	    return item_class.trim();
	}

	public String getItemLabel()
	{
	    return menuItem == null ? "" : menuItem.getLabel();
	}

	public void configureItemView(MenuItemView item_view)
	{
		if (!hasDoneRevalidate) {
		    Console.println("configureItemView called before item revalidated, fixing...");
		    revalidate();
		}

		MenuItem mi = menuItem;

		String label = mi.itemLabel;
		String text = mi.itemText;

		// Label and text are compiled before display, as the empty-text item is in createItems.
		item_view.setLabel(getCompiledText(label));
		item_view.setText(getCompiledText(text));

		ReactorTextView rtv = item_view.getLabelView();
		MenuButton mb = item_view.getMenuButton();
		mb.setTextProperties(itemLabelTextProperties);
		rtv.setTextProperties(itemLabelTextProperties);
		// Unselectable items get the not-selectable color on the label view, but the button keeps
		// the normal label style.
		if (!mi.isSelectable()) {
		    rtv.setTextProperties(itemNotSelectableTextProperties);
		}
		if (label.length() > 0 && text.length() > 0) {
		    rtv.setPadding(0, 0, 0, DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING);
		}
		else {
		    rtv.setPadding(0, 0, 0, 0);
		}
		// A second label is padded like the text frame; a null one is cleared, so a reused view
		// keeps no old value.
		String label2 = mi.itemLabel2;
		if (label2 != null) {
		    item_view.setLabel2(getCompiledText(label2));
		    ReactorTextView rtv2 = item_view.getLabel2View();
		    rtv2.setTextProperties(itemDetailsLabelTextProperties);
		    if (label2.length() > 0 && text.length() > 0) {
			rtv.setPadding(0, 0, 0, DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING);
		    }
		    else {
			rtv.setPadding(0, 0, 0, 0);
		    }
		    item_view.getLabel2View().setPadding(itemPadding.left(),
						    itemPadding.top(),
						    itemPadding.right(),
						    itemPadding.bottom());
		}
		else {
		    item_view.setLabel2("");
		}
		item_view.getDetailsLabelView().setTextProperties(itemDetailsLabelTextProperties);
		item_view.getTextFrame().setPadding(itemPadding.left(),
						    itemPadding.top(),
						    itemPadding.right(),
						    itemPadding.bottom());
		item_view.getButtonFrame().setPadding(itemPadding.left(),
						    itemPadding.top(),
						    itemPadding.right(),
						    itemPadding.bottom());
		// Background choice: border and shadow, border only, shadow only, or plain fill, each with
		// a pressed color when one is set and without it otherwise.
		if (itemBackgroundColorPressed != null) {
		    if(menuCellBorderColor != null && menuCellShadowColor != null){
			StylingManager.createBorderWithShadow(item_view.getContainerFrame(), menuCellBorderColor, 1, 0, itemBackgroundColor,
								    itemBackgroundColorPressed, menuCellShadowColor, false);
		    }else if(menuCellBorderColor != null && menuCellShadowColor == null){
			StylingManager.createBorder(item_view.getContainerFrame(), menuCellBorderColor, 1, 0, itemBackgroundColor);
		    }else if(menuCellShadowColor != null){
			StylingManager.createBorderWithShadow(item_view.getContainerFrame(), 0 , 0, 0, itemBackgroundColor, itemBackgroundColorPressed, menuCellShadowColor, false);			
		    }else{
			StylingManager.createBackground(item_view.getContainerFrame(), itemBackgroundColor, itemBackgroundColorPressed);
		    }
		}
		else {
		    if(menuCellBorderColor != null && menuCellShadowColor != null){
			StylingManager.createBorderWithShadow(item_view.getContainerFrame(), menuCellBorderColor, 1, 0, itemBackgroundColor, menuCellShadowColor, false);
		    }else if(menuCellBorderColor != null && menuCellShadowColor == null){
			StylingManager.createBorder(item_view.getContainerFrame(), menuCellBorderColor, 1, 0, itemBackgroundColor);
		    }else if(menuCellShadowColor != null){
			StylingManager.createBorderWithShadow(item_view.getContainerFrame(), 0 , 0, 0, itemBackgroundColor, menuCellShadowColor, false);			
		    }else{
			item_view.getContainerFrame().setBackgroundColor(itemBackgroundColor);
		    }
		}
		if (mi.itemImage.length() > 0) {
		    // The item image is looked up as a frame array; if none is found, the menu's
		    // "default-item-icon" is tried.
		    Bitmap[] icons =  getSection().getBitmapImageArray(mi.itemImage);

		    if(icons == null){
			//no icon image found for this menu item, check to see if a default icon exists
			String default_icon = contentObject.getProperty("default-item-icon");
			icons = getSection().getBitmapImageArray(default_icon);
		    }
		    
		    if(icons != null){
			// One bitmap is set as a still icon; several are set as animation frames with the
			// image's frame time.
			if(icons.length == 1){
		    		item_view.setIcon(icons[0]);
		    	}else{
		    		item_view.setIcons(
		    			icons, 
		    			getSection().getBitmapImagesFrameTime(mi.itemImage)
		    		);
		    	}
			configureItemViewIcon(item_view, icons);
		}

		}
		
	    // For "detail" accessory items with a target, display the right icon view
	    if("detail".equals(menuCellAccessory) && targetedMenuItem != null && !"".equals(targetedMenuItem.itemTarget) && !"__null".equals(targetedMenuItem.itemTarget)){
		// A detail accessory appears only for items with a real target (not empty and not
		// "__null"): the item's right image comes first, then the "menu-cell-accessory-img" style,
		// then the view's built-in right icon.
		if(mi.itemRightImage != null) {
		    Bitmap icon = getSection().getBitmapImage(mi.itemRightImage);
		    item_view.setRightIcon(icon);
		}else {
		    if("".equals(menuCellAccessoryImg)){
		    	item_view.showRightIcon();
		    }else{
		    	Bitmap icon = getSection().getBitmapImage(menuCellAccessoryImg);
		    	item_view.setRightIcon(icon);
		    }
		}
	    }
		    
	    if(item_view.isRightIconFound()){
		item_view.getRightIconFrame().setPadding(0, 0, itemPadding.right(), 0);
	    }
		    
	    // Button-type items show a menu button carrying the item target; onClick later invokes it.
	    if(MENU_TYPE_BUTTON.equalsIgnoreCase(menuItemType)){
		item_view.showMenuButton(targetedMenuItem.itemTarget);
	    }

	    if(menuTextAlign != null && menuTextAlign.length() > 0) {
		if("center".equalsIgnoreCase(menuTextAlign)) {
		    item_view.setTextAlign(Gravity.CENTER);
		}else if("right".equalsIgnoreCase(menuTextAlign)) {
		    item_view.setTextAlign(Gravity.RIGHT);
		}else if("left".equalsIgnoreCase(menuTextAlign)) {
		    item_view.setTextAlign(Gravity.LEFT);
		}
	    }
		    
	    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT);
            // Margins come from "menu-cell-margin" for this item's class, with zero on every side
            // by default.
            Insets	margins = getSection().getStyleInsets("menu-cell-margin", getStyleClass(), DEFAULT_MENU_CELL_MARGIN);
            flp.setMargins(margins.left(), margins.top(), margins.right(), margins.bottom());
            item_view.getContainerFrame().setLayoutParams(flp);
	}

	/**
	* Configure the icon view portion of a menu item view.
	* icons_to_use is optional, and can be set to null.
	*/
	public void configureItemViewIcon(MenuItemView item_view, Bitmap[] icons_to_use)
	{
	    // Bounds are adjusted only when a maximum size is set; an unset maximum becomes
	    // Integer.MAX_VALUE.
	    ImageView icon_view = item_view.getIconView();
	    if (iconMaxWidth < 0 && iconMaxHeight < 0) {
		icon_view.setAdjustViewBounds(false);
	    }
	    else {
		icon_view.setAdjustViewBounds(true);
	    }
	    if (iconMaxWidth >= 0) {
		icon_view.setMaxWidth(iconMaxWidth);
	    }
	    else {
		icon_view.setMaxWidth(Integer.MAX_VALUE);
	    }
	    if (iconMaxHeight >= 0) {
		icon_view.setMaxHeight(iconMaxHeight);
	    }
	    else {
		icon_view.setMaxHeight(Integer.MAX_VALUE);
	    }		
						
	    int width = iconWidth;
	    if (width < 0) {
		width = LinearLayout.LayoutParams.WRAP_CONTENT;
	    }
	    int height = iconHeight;
	    if (height < 0) {
		// A missing height is derived from the set width and the first bitmap's aspect ratio:
		// width 40 and a 80x60 bitmap give 40*60/80 = 30.
		if (iconWidth >= 0 && icons_to_use != null && icons_to_use.length > 0) {
		    height = iconWidth * icons_to_use[0].getHeight() / icons_to_use[0].getWidth();
		}
		else {
		    height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
	    }

	    // The icon's place in its frame follows iconMode; any other mode centres it.
	    int icon_gravity = Gravity.CENTER;
	    if (iconMode.equalsIgnoreCase("bottom")) {
		icon_gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    }
	    else if (iconMode.equalsIgnoreCase("bottomleft")) {
		icon_gravity = Gravity.BOTTOM | Gravity.LEFT;
	    }
	    else if (iconMode.equalsIgnoreCase("bottomright")) {
		icon_gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    }
	    else if (iconMode.equalsIgnoreCase("center")) {
		icon_gravity = Gravity.CENTER;
	    }
	    else if (iconMode.equalsIgnoreCase("left")) {
		icon_gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	    }
	    else if (iconMode.equalsIgnoreCase("right")) {
		icon_gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	    }
	    else if (iconMode.equalsIgnoreCase("top")) {
		icon_gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	    }
	    else if (iconMode.equalsIgnoreCase("topleft")) {
		icon_gravity = Gravity.TOP | Gravity.LEFT;
	    }
	    else if (iconMode.equalsIgnoreCase("topright")) {
		icon_gravity = Gravity.TOP | Gravity.RIGHT;
	    }
	    
	    FrameLayout.LayoutParams iconlayout = new FrameLayout.LayoutParams(width, height, icon_gravity);
	    icon_view.setLayoutParams(iconlayout);
	    // The scale type also follows iconMode, with CENTER_INSIDE for any other mode.
	    if (iconMode.equals("aspectfill")) {
		icon_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    }
	    else if (iconMode.equalsIgnoreCase("aspectfit")) {
		icon_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    }
	    else if (iconMode.equalsIgnoreCase("center")) {
		icon_view.setScaleType(ImageView.ScaleType.CENTER);
	    }
	    else if (iconMode.equalsIgnoreCase("centerinside")) {
		icon_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    }
	    else if (iconMode.equalsIgnoreCase("scalefill")) {
		icon_view.setScaleType(ImageView.ScaleType.FIT_XY);
	    }
	    else {
		icon_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    }

	    FrameLayout icon_frame = item_view.getIconFrame();
	    icon_frame.setPadding(iconInsets.left(), iconInsets.top(), iconInsets.right(), iconInsets.bottom());
	    ViewGroup.LayoutParams lp = icon_frame.getLayoutParams();
	    // The icon frame width is set from "menu-left-width", or WRAP_CONTENT by default.
	    lp.width = leftViewWidth;
	    icon_frame.setLayoutParams(lp);
	}
    }

    /**
     * Full-list adapter: when the search bar is not in use, an inline title row and a search-bar
     * row (each only if configured) come before the items, and every method skips them in that
     * order.
     */
    public class MenuListAdapter extends BaseAdapter
    {
	public int getCount()
	{
	    //add header / footer items
	    int c = 0;
	    if (hasInlineTitle() && !isUsingSearchBar) {
		c++;
	    }
	    if (hasSearchBar() && !isUsingSearchBar) {
		c++;
	    }
	    // Example: title and search bar with the bar not in use and 5 items give 7 rows; with the
	    // bar in use, 5.
	    return c + menuViewItems.length;
	}

	public Object getItem(int position)
	{
	    //header /footer
	    if (hasInlineTitle() && !isUsingSearchBar) {
		if (position == 0) {
		    return getTitle();
		}
		position--;
	    }
	    if (hasSearchBar() && !isUsingSearchBar) {
		if (position == 0) {
		    // The search-bar row is represented by the string "searchBar"; the title row by the
		    // title.
		    return "searchBar";
		}
		position--;
	    }
	    return menuViewItems[position];
	}

	public long getItemId(int position)
	{
	    // Ids are row positions; hasStableIds reports them as stable.
	    return position;
	}

	public boolean isEnabled(int position)
	{
	    //header | footer
	    if (hasInlineTitle() && !isUsingSearchBar) {
		if (position == 0) {
		    return false;
		}
		position--;
	    }
	    if (hasSearchBar() && !isUsingSearchBar) {
		if (position == 0) {
		    return false;
		}
		position--;
	    }
	    // Header rows, subheadings and unselectable items cannot be selected.
	    return !menuViewItems[position].isSubHeading && menuViewItems[position].menuItem.isSelectable();
	}

	public boolean areAllItemsEnabled()
	{
	    // False makes the list ask isEnabled for each row.
	    return false;
	}

	public boolean hasStableIds()
	{
	    return true;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
	    //header / footer
	    if (hasInlineTitle() && !isUsingSearchBar && !(this instanceof MenuListPageAdapter)) {
		if (position == 0) {
		    View v = createInlineTitleView();
		    return v;
		}
		position--;
	    }
	    if (hasSearchBar() && !isUsingSearchBar && !(this instanceof MenuListPageAdapter)) {
		if (position == 0) {
			View v = createSearchBarInitiator();
		    return v;
		}
		position--;
	    }

	    MenuItemView reuse_view = null;
	    // A recycled view is discarded when a plain ChoiceItemView would show an "other" item, or
	    // when its reuse id differs from the item's "reuse-id" property.
	    if (convertView instanceof MenuItemView) {
		reuse_view = (MenuItemView)convertView;
		if (reuse_view instanceof ChoiceItemView &&
		    !((ChoiceItemView)reuse_view).isOther() &&
		    menuViewItems[position].menuItem.hasProperty("other")) {
		    reuse_view = null;
		}
		if (reuse_view != null &&
		    !reuse_view.getReuseId().equals(menuViewItems[position].menuItem.getPropertyString("reuse-id", ""))) {
		    reuse_view = null;
		}
	    }
	    final View v = createView(position, reuse_view);
	    if (contentView != null) {
		// Animated icons are started 500 ms later, once the row is attached; the view is locked
		// while its drawable is checked and started.
		contentView.postDelayed(new Runnable() {
			public void run() {
			    if (v instanceof MenuItemView) {
				MenuItemView miv = (MenuItemView)v;
				synchronized(miv) {
				    AnimationDrawable draw =miv.getAnimationDrawable();
				    if (draw != null) {	    
					AnimationDrawable ad = (AnimationDrawable)draw;
					if (!ad.isRunning()) {
					    ad.start();
					}
				    }
				}
			    }
			}
		    }, 500);
	    }
	    return v;
	}

	public View createView(int position, MenuItemView item_view)
	{
		// New views come from createItemView; recycled ones are reset before being configured
		// again.
		if (item_view == null) {
		    item_view = createItemView(menuViewItems[position]);
		}
		else {
		    item_view.resetItemView();
		}
		
		configureItemView(item_view, position);

		//Signal hook listeners that a menu item view was
		//created or reused, so they can update it.
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		// The "menuItemViewCreated" hook lets handlers change the view after it is configured.
		hook_data.put("view_controller", MenuViewController.this);
		hook_data.put("menu_view_item", menuViewItems[position]);
		hook_data.put("item_view", item_view);
		getSection().getReactorController().getHookManager().throwHook("menuItemViewCreated", hook_data);

		return item_view;
	}
    }

    /**
     * Shows only the items from pageStart up to pageStart + pageItemCount, with no header rows;
     * its count stays 0 until setPage is called.
     */
    public class MenuListPageAdapter extends MenuListAdapter
    {
	int pageStart = 0;
	int pageItemCount = 0;

	public MenuListPageAdapter()
	{
	    super();
	}
		public void setPage(int page_index)
	{
	    // The count is the gap between this page's start and the next; with the earlier example of
	    // items a to d and breaks "c" and "x", page 2 gives 4 - 2 = 2 items.
	    pageStart = getPageStartIndex(page_index);
	    int next_page_start = getPageStartIndex(page_index + 1);
	    pageItemCount = next_page_start - pageStart;
	}

	public int getCount()
	{
	    return pageItemCount;
	}

	public Object getItem(int position)
	{
	    return menuViewItems[pageStart + position];
	}

	public long getItemId(int position)
	{
	    return pageStart + position;
	}

	public boolean isEnabled(int position)
	{
	    MenuViewItem mvi = menuViewItems[pageStart + position];
	    return !mvi.isSubHeading && mvi.menuItem.isSelectable();
	}
	
	public View createView(int position, MenuItemView item_view) {
	    // The page-relative position is turned into an item index before configuring the view.
	    return super.createView(position + pageStart, item_view);
	}
    }

}
