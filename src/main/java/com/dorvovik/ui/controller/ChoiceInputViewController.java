/*
 * Drives a list screen for single- and multi-choice questions: it builds list rows from the
 * question's choice items, tracks which item ids are checked, and turns that state into an answer
 * packet. createItems first generates choices from earlier answers when asked to, flags
 * exclusions, then randomizes and sorts the items before wrapping them as rows; configureItemView
 * binds each row's button and listeners. Taps go through itemClicked or onMenuItemClick into
 * itemSelected, which updates checkedItems, enforces exclusive options and max_select, redraws
 * rows and refreshes the answer command through checkAnswerCommand. checkedItems holds the
 * selection, and for ordered questions its list order is the ranking. revalidate loads the style
 * flags, fonts and select limits that updateItemUI and validateAnswer read, so those follow the
 * styles only after it has run.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.MenuItemView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** MenuViewController subclass used for choice inputs. */
public class ChoiceInputViewController extends MenuViewController
                                       implements InputViewController {

    ////////////////////////////////
    // Constants
    ////////////////////////////////

    /** Property indicating answertype. */
    public final static String PROPERTY_TYPE = "type";
    /** Property indicating if items should be randomized. */
    public final static String PROPERTY_RANDOMIZE = "randomize";
    /** Property listing the ids of exclusive options. */
    public final static String PROPERTY_EXCLUSIVE = "single_choice";
    /** Property indicating anchored items. */
    public final static String PROPERTY_ANCHOR = "anchor";
    /** Property indicating type of sorting, <code>asc</code> or <code>desc</code>. */
    public final static String PROPERTY_CHOICE_SORT = "choice-sort";
    /**
     * Values of the choice-sort property; sortChoiceInput treats none like a missing property, and
     * sortMenuItems leaves items in place for any value other than asc or desc.
     */
    public final static String CHOICE_SORT_ASC = "asc";
    public final static String CHOICE_SORT_DESC = "desc";
    public final static String CHOICE_SORT_NONE = "none";
    /**
     * Boolean property read in createItems for ordered multi-choice questions, defaulting to true
     * there; when on, row buttons are treated as OrderedChoiceItemButton and carry rank numbers.
     */
    public final static String PROPERTY_ORDERED_NUMERIC_TICK = "ordered-numeric-tick";
    /**
     * Names the choice id that acts as the free-text other option;
     * createMenuViewItemsFromChoiceItems marks that item with the other property, and
     * getAnswerPacket reads its text only when that id is chosen.
     */
    public final static String PROPERTY_CHOICE_OTHER = "choice-other-id";
    /**
     * Item properties set on generated and original items of a generate-from-answer question: the
     * question id a choice came from and that source choice's id. getAnswerPacket groups answers
     * by the first; exclusion matching and restoring saved answers use the second.
     */
    public final static String GEN_ANSWER_QID_PROPERTY = "genansqid";
    public final static String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";

    /** True if this is a multichoice question. */
    protected boolean isMultiChoice = false;
    
    /**
     * Fonts applied to a row's label and details by updateItemUI when setFontOnCheck is on;
     * revalidate loads both only when checked-item-font is styled, and leaves them unset
     * otherwise.
     */
    protected TextProperties checkedFont;
    /**
     * Set in createItems for multi-choice questions whose type property is ordered;
     * getAnswerPacket then answers in checkedItems order rather than with a flag per item.
     */
    protected boolean isOrdered = false;
    protected boolean orderedNumericTick = false; //Whether ordered items show numeric ticks.

    /**
     * Free text for the other option, copied into the row's text field by updateItemUI and sent
     * with the answer; getAnswerPacket resets it from the view on each call, and
     * setInitialValueFromAnswerPacket seeds it from a saved answer.
     */
    private String choiceOtherText;
    /**
     * Null means there is no scroll requirement or it is already met; true means validateAnswer
     * fails until the list is scrolled to the end. createRootView sets it and updateMustScrollDown
     * clears it.
     */
    private Boolean mustScrollDown;
    protected TextProperties uncheckedFont;
    /**
     * Ids of checked items in the order they were checked. setCheckedState only adds missing ids,
     * so there are no duplicates, and an id's index plus one is its rank for ordered questions.
     */
    private ArrayList<String> checkedItems = new ArrayList<String>(); 


    ////////////////////////////////
    // Fields
    ////////////////////////////////

    /** True if checked item should have a color. */
    protected boolean setBkgColorOnCheck = false;

    /** Color of checked items as 0xARGB. */
    protected int checkedBkgColor = 0xffeeccaa;

    /** True is font should be changed on checked items. */
    protected boolean setFontOnCheck = false;

    /** True if disabled items should be alpha-blended. */
    protected boolean setAlphaDisabled = false;

    /** Alpha of background of a disabled item. */
    protected int disabledBkgAlpha = 255;

    /** Alpha of text of a disabled item. */
    protected int disabledTxtAlpha = 255;

    /** Command that can be used to answer. */
    protected String answerCmd = null;

    /** Alternative answer command. */
    protected String answerCmd2 = null;

    /**
     * Limits on how many items may be checked; parseMinMaxSelect recomputes them from properties
     * during revalidate, and until then one pick is allowed and none is required.
     */
    int minSelect = 0;
    
    int maxSelect = 1;
    
    /**
     * Starts true so taps work before the first viewDidAppear; viewScheduledToDisappear and
     * viewDidAppear switch it off and on.
     */
    boolean selectionEnabled = true;
    
    /**
     * Set after the answer macro sends a packet, or directly by setanswered; only the ifanswered
     * macro reads it.
     */
    private boolean isAnswered = false;

    /**
     * Read from choice-checkbox-flag at the end of revalidate and passed to each ChoiceItemView in
     * createItemView, so it only affects rows created after that.
     */
    private boolean checkboxVisible = true;

  
    ////////////////////////////////
    // Methods
    ////////////////////////////////

    /** Create a controller that can handle both single and multi choice questions.
      * @param multichoice Is this a multi choice question?
      */
    public ChoiceInputViewController(boolean multichoice) {
        // The mode decides the list's choice mode, the kind of row created and whether
        // itemSelected toggles the tapped id or replaces the whole selection.
        this.isMultiChoice = multichoice;
    }

    /** Default constructor creates controller for single choice question. */
    public ChoiceInputViewController() {
        this(false);
    }
    
    /**
     * Blocking selection before the view leaves and re-enabling it once shown keeps a tap during
     * the transition from changing the answer or firing the default command.
     */
    public void viewScheduledToDisappear() {
    	super.viewScheduledToDisappear();
    	setSelectionEnabled(false);
    }
    public void viewDidAppear() {
    	super.viewDidAppear();
    	setSelectionEnabled(true);
    }

    public boolean currentScreenSupportsInlineTitle() {
		return true;
	}

    public ListView createListView() {
        // Fading edges default to on. The choice mode mirrors single or multi selection, but the
        // checked look of rows is drawn by updateItemUI from checkedItems.
        boolean enable_fading_edge = getSection().getStyleFlag("enable-list-view-fading-edge", getStyleClass(), true);
        ListView lv = super.createListView(enable_fading_edge);
    	if( isMultiChoice ) {
    		lv.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
    	} else {
    		lv.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
    	}
    	return lv;
    }
    
    public int getCommandDisplayMethod( CommandObject cmd, String cmd_target ) {
    	int i = 0;
    	DisplayableObject dobj = (DisplayableObject)contentObject;
    	// The question's default command gets display method 0 unless this is a single-choice
    	// question with choice-show-default-command set, which gives 1; every other command uses
    	// the parent's rule, so in multi-choice the default command always gets 0.
    	if( cmd.objectId.equals( dobj.defaultCommand ) ) {
    		if( ! isMultiChoice ) {
    			boolean show_def_cmd = getSection().getStyleFlag( "choice-show-default-command", getStyleClass(), false );
    			if( show_def_cmd ) {
    				i = 1;
    			}
    		}
    	} else {
    		i = super.getCommandDisplayMethod( cmd, cmd_target );
    	}
    	return i;
    }

    /**
     * Each getter returns null when the content object is not of its type, so callers try both to
     * learn which kind of question is shown.
     */
    public ChoiceInput getChoiceInput() {
        return contentObject instanceof ChoiceInput ? (ChoiceInput)contentObject : null;
    }
    public MultiChoiceInput getMultiChoiceInput() {
        return contentObject instanceof MultiChoiceInput ? (MultiChoiceInput)contentObject : null;
    }
    /**
     * Returns the choice items of whichever input type the content is, checking single choice
     * first, or null when it is neither.
     */
    public MenuItem[] getChoiceItems() {
        return getChoiceInput() != null ? getChoiceInput().choiceItems :
               getMultiChoiceInput() != null ? getMultiChoiceInput().choiceItems :
               null;
    }         
    
    
    /**
     * Scans rows by item index and returns the text of the first visible row that has an other
     * text field; getVisibleMenuItemViewAtIndex gives null for rows not on screen, so those are
     * skipped.
     */
    public String getChoiceOtherTextFromView() {
		int size = getChoiceItems().length;
		for(int i=0; i < size; i++) {
			ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(i);
			if (civ != null && civ.choiceOtherText != null) {
				return civ.choiceOtherText.getText().toString();
			}
		}
		return null;
	}
    
    /**
     * Handles the choice-specific script macros and passes anything else to the parent: answer
     * sends a packet only when validateAnswer passes with messages shown, ifanswered runs its
     * first or second parameter depending on isAnswered, and checkanswer compares correct-answer
     * with the chosen id.
     */
    public void invokeTarget( String target ) {
        if( Script.isMacro( target, "answer" ) ) {
            if( validateAnswer(true) ) {
                getSection().getReactorController().sendPacket(getAnswerPacket());
                isAnswered = true;
            }
        } else if( Script.isMacro( target, "setanswered" ) ) { 
        	isAnswered = Script.parseBoolean( Script.getFirstParameter( target ) );
        } else if( Script.isMacro( target, "ifanswered" ) ) { 
        	if( isAnswered ) {
        		String t = Script.getFirstParameter( target );
        		if( t != null ) {
        			invokeTarget( t );
        		}
        	} else {
        		String t = Script.getSecondParameter( target );
        		if( t != null ) {
        			invokeTarget( t );
        		}        		
        	}    
        } else if (Script.isMacro(target, "saveform")) {
    		// Wraps the current answer with a client start time, plus the form save id when one is
    		// set, into one packet keyed by the answer's id, then hands it to FormFileStore with
    		// the same timestamp.
    		long formSaveStartTime = System.currentTimeMillis();
    		AnswerPacket ans_pack = getAnswerPacket();
    		ReactorPacket[] ret;
    		// formSaveId is a static field shared with FormViewController; a value of zero or
    		// below means no save id packet is added.
    		if (FormViewController.formSaveId > 0) {
    			ret = new ReactorPacket[]{
        	    new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)),
        	    new AnswerPacket(getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)),
        		ans_pack
    			};
    		}else{
        		ret = new ReactorPacket[]{
    			new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)),
    			ans_pack
    			};    			
    		}
    		AnswerPacket newPacket = new AnswerPacket(getSection().getId(), ans_pack.answerId, ret);
    		FormFileStore.saveForm(newPacket, formSaveStartTime);
        } else if( Script.isMacro( target, "checkanswer" ) ) { 
        	String correct_target = Script.getParameter( target, 0 );
        	String wrong_target = Script.getParameter( target, 1 );
        	String unknown_target = Script.getParameter( target, 2 );
        	String correct_answer = contentObject.getProperty( "correct-answer" );
        	// A missing or empty correct-answer runs the third target. Otherwise the property is
        	// compared with the packet's choice answer id as decimal text, so correct-answer 3
        	// matches only when that id is 3.
        	if( correct_answer != null && correct_answer.length() != 0 ) {
	        	AnswerPacket ap = (AnswerPacket)getAnswerPacket();
	        	if( correct_answer.equals( "" + ap.getChoiceAnswerId() ) ) {
	        		invokeTarget( correct_target );
	        	} else {
	        		invokeTarget( wrong_target );
	        	}     
        	} else {
        		invokeTarget( unknown_target );
        	} 
        } else {
            super.invokeTarget( target );
        }
    }
    
    public void configureItemView( final MenuItemView item_view, final int position ) { 
        // After the parent binds the row, this adds choice behaviour: inline-alt rows move the
        // label into the text, the button and row follow the item's selectable flag, and listeners
        // route taps and focus back to this controller.
        super.configureItemView( item_view, position );

        MenuViewController.MenuViewItem mvi = (MenuViewController.MenuViewItem) menuViewItems[position];
        if (mvi instanceof ChoiceMenuViewItem) {
			ChoiceMenuViewItem cli = (ChoiceMenuViewItem) mvi;
			// With inline-alt the label is cleared and the compiled label text becomes the row
			// text instead.
			if (cli.inlineAlt) {
				item_view.setLabel("");
				item_view.setText(getCompiledText(mvi.getItemLabel()));
			}
		}
        final ChoiceItemView civ = (ChoiceItemView)item_view;
        
    	if( menuViewItems[position].menuItem.isSelectable() ) {
            civ.getButton().setEnabled( true );
            item_view.setEnabled( true );
    	} else {
            civ.getButton().setEnabled( false );
            item_view.setEnabled( false );
    	}	
        
        // Forwarding the button's clicks and touches to the row makes a tap on the button take the
        // same itemClicked path as a tap elsewhere on the row.
        civ.getButton().setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                civ.performClick();
            }
        });
        
        civ.getButton().setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {
                return civ.onTouchEvent(event);
            }
        });    
        
        // The listener captures this row's position; itemClicked ignores the tap while selection
        // is disabled.
        item_view.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
        		itemClicked( position );
        	}
        });

        item_view.setOnFocusChangeListener( new View.OnFocusChangeListener() {
        	public void onFocusChange( android.view.View v, boolean hasFocus ) {
        		if( hasFocus ) {
        			itemGotFocus( v, position ); 
        		} else {
        			itemLostFocus( v, position );
        		}
        	}        	
        });
        
        // Checked and rank state are redrawn from checkedItems on every bind, so a rebuilt row
        // shows the current selection rather than whatever its button last held.
        updateItemUI( civ, getCheckedState( mvi.menuItem.objectId ), mvi.menuItem.isSelectable() );
        updateItemOrderNumber( civ, getOrderNumber( mvi.menuItem.objectId ) );
        
        // Sub-headings lose their button and click listener so they cannot be checked; the focus
        // listener stays attached.
        if( menuViewItems[position].isSubHeading ) {
            civ.getButton().setVisibility( View.GONE );
            item_view.setOnClickListener(null);
        } else {
            civ.getButton().setVisibility( View.VISIBLE );
        }

        item_view.requestLayout();
    }   
    
    /**
     * On press only, the list becomes focusable in touch mode and selects the row;
     * getSingleChoiceAnswerText falls back to that selected position when no id is checked.
     */
    public void onItemTouch( int item_index, View v, MotionEvent e ) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Console.println("Selecting"+item_index);
            menuListView.setFocusableInTouchMode(true);
    	    menuListView.setSelection( item_index );        	
        }
    }
    
    public MenuItemView createItemView(MenuViewController.MenuViewItem item ) {
        // The other property, set on the configured other item in
        // createMenuViewItemsFromChoiceItems, is passed so the row can act as the other option
        // with its text field.
        ChoiceItemView civ = new ChoiceItemView( getContext(), isMultiChoice, orderedNumericTick, checkboxVisible, item.menuItem.hasProperty("other") );
        return civ;
    }  

    /**
     * Runs the target bound to the default command when one is named; an empty id does nothing.
     * Both tap paths call this after itemSelected, even when the tap changed nothing, such as on a
     * non-selectable item.
     */
    public void invokeDefaultCommand() {
    	DisplayableObject dobj = (DisplayableObject)contentObject;
    	if( dobj.defaultCommand.length() > 0 ) {
    		String cmd_target = dobj.getCommandTarget( dobj.defaultCommand );
    		invokeTarget( cmd_target );
    	}
    }
    
    /**
     * Same path as itemClicked, for clicks reported by the list itself.
     */
    public void onMenuItemClick( int item_index ) {
    	if( selectionEnabled ) {   
            Console.println("On item click: " + item_index);
    		itemSelected( item_index );
    		invokeDefaultCommand();
    	}
    }
    
    /**
     * Empty here; called by the row focus listener set in configureItemView.
     */
    public void itemGotFocus( View item_view, int position ) {
    }
    
    public void itemLostFocus( View item_view, int position ) {
    }
    
    public void itemClicked( int position ) {
    	if( selectionEnabled ) {   
    		itemSelected( position );
    		invokeDefaultCommand();
    	}
    }

    
    ///
	// Numbered Ordering functions
	///
        
    private void renumberOrderedButtons() {
    	if( orderedNumericTick ) {
	        for( int i = 0; i < checkedItems.size(); i++ ) {
	        	ChoiceItemView siv = null;
	        	for( int j = 0; j < menuViewItems.length; j++ ) {
	        		ChoiceItemView current_civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex( j );
	        		String current_object_id = menuViewItems[j].menuItem.objectId;
	        		if( current_object_id.equals( checkedItems.get(i) ) ) {
	        			siv = current_civ;
	        			break;
	        		}
	        	}
	    		if( siv != null ) {
	    			OrderedChoiceItemButton button = (OrderedChoiceItemButton)siv.getButton();
		        	button.setChoiceOrderNumber( String.valueOf( i + 1 ) );
	        		// The row is drawn unchecked and then checked, ending checked with the
	        		// ranking-number font applied again to the renumbered button.
	        		updateItemUI( siv, false, true );
	        		updateItemUI( siv, true, true );
	    		}
	  	  	}
    	}
    }

    
    
    /**
     * Applies a tap to checkedItems and the rows. A position out of range skips the selection step
     * but still hides the soft keyboard; a non-selectable item returns at once.
     */
    public void itemSelected( int position ) {
    	if( selectionEnabled ) {   
        Console.println("itemSelected position = " + position );
        if (position >= 0 && position < menuViewItems.length ) {
            String menuitem_obj_id = menuViewItems[position].menuItem.objectId;  
            if (menuViewItems[position].menuItem.isSelectable()) {
            	// Multi-choice toggles the tapped id. The row must be on screen; otherwise only a
            	// warning is logged and the selection is left as it was.
            	if(isMultiChoice) {
            		ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(position);
            		if (civ != null) {
	            		boolean set_checked = getCheckedState(menuitem_obj_id) == false;
	    
	            		// Order matters: the id is recorded before exclusive handling so
	            		// checkExclusiveItem can clear the others, and max_select is checked
	            		// afterwards so the new item counts. With max_select 2 and two checked, a
	            		// third tap brings the count to 3, fails, and the id is removed again.
	            		setCheckedState(menuitem_obj_id, set_checked);   
	            		checkExclusiveItem( position, set_checked );

	                    if( set_checked ) {
			                // The failure path shows the max-select toast and returns before the
			                // row is redrawn or the answer command is refreshed.
			                if( ! validateMaxSelect( true ) ) {
			                	setCheckedState(menuitem_obj_id, false);  
			                	return;
			                }
			            }
			            
			            // With rank numbers a newly checked item takes the last rank, which is the
			            // list size after adding it; unchecking clears its number and renumbers
			            // the rest.
			            if( orderedNumericTick ) {
		            		if( set_checked ) {
		            			updateItemOrderNumber( civ, checkedItems.size() );
		            		} else {
		            			updateItemOrderNumber( civ, 0 );
		            			renumberOrderedButtons();
		            		}
	            		} else {
							updateItemUI( civ, set_checked, menuViewItems[position].menuItem.isSelectable() );
	            		}
	            		// Re-reads the answer command id from style and enables the command only
	            		// if the new selection validates, without showing messages.
	            		checkAnswerCommand(true);
            		} else {
            			Console.w( "Cannot set state, checkbox is null " + menuViewItems[position].getItemLabel() );
            		}
            	} else {
            		// Single choice clears every id and checks only the tapped one, then redraws
            		// each visible row so the previous pick shows as unchecked.
            		checkedItems.clear();
            		setCheckedState( menuViewItems[ position ].menuItem.objectId, true );
                    
            		for( int i = 0; i < menuViewItems.length; i++ ) {
                		ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(i);
                		if (civ != null) {
	            			boolean checked_state = getCheckedState(menuViewItems[i].menuItem.objectId);
	            			
	            			Console.println( "Item " + i + " " + checked_state + " " + civ.getButton() + " " + civ.getButton().isSelected() + " " + civ.getButton().isChecked() );
	            			
							updateItemUI( civ, checked_state, menuViewItems[i].menuItem.isSelectable() );
                		} else {
	            			Console.w( "Cannot set state, radioButton is null " + menuViewItems[i].getItemLabel() );
                		}
                    }
                    checkAnswerCommand(true);
	    		}
            } else {
            	return;
            }
        }
        // With a search bar the soft keyboard is hidden after the tap, using the controller view's
        // window token.
        if( hasSearchBar() ) {
        	InputMethodManager imm = (InputMethodManager)(getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        	imm.hideSoftInputFromWindow(controllerView.getWindowToken(), 0);
        }
    	}
    }

    /**
     * Passes when the checked count is at most maxSelect. The message template's $max is replaced
     * with the limit, so max 2 gives You cannot select more than 2 items.
     */
    public boolean validateMaxSelect( boolean show_message ) {
    	boolean valid = false;
        if ( getCheckedCount() > getMaxSelect() ) {
            if( show_message ) {
                String alert = reactorSection.getStyleString( "max-select-txt", getStyleClass(), "You cannot select more than $max items" );
                alert = alert.replace( "$max", Integer.toString( getMaxSelect() ) );
                Toast.makeText(getContext(),alert,Toast.LENGTH_SHORT).show();
            }
        } else {
        	valid = true;
        }
        return valid;
    }

    /**
     * Fails only when fewer than minSelect items are checked and the lone checked item is not
     * exclusive, so a single exclusive option satisfies any minimum. With min 3 and one ordinary
     * item checked, the toast shows $min replaced by 3.
     */
    public boolean validateMinSelect( boolean show_message ) {
    	boolean valid = false;
        if( getCheckedCount() < getMinSelect() && ! isExclusiveSelected() ) {
            if( show_message ) {
                String alert = reactorSection.getStyleString( "min-select-txt", getStyleClass(), "You must select at least $min item" );
                alert = alert.replace( "$min", Integer.toString( getMinSelect() ) );
                Toast.makeText(getContext(),alert,Toast.LENGTH_SHORT).show();
            }
        } else {
        	valid = true;
        }
        return valid;
    }

    /**
     * True only when exactly one id is checked and it appears in the comma-separated single_choice
     * list; ids are compared exactly, so a space after a comma keeps that id from matching.
     */
    public boolean isExclusiveSelected() {
		boolean found = false;
        if ( getCheckedCount() == 1 ) {
		    String selected_item_id = checkedItems.get( 0 );
            if( contentObject.getProperty( PROPERTY_EXCLUSIVE ) != null ) {
                String[] exclusive_ids = contentObject.getProperty( PROPERTY_EXCLUSIVE ).split(",");
                for( String eid : exclusive_ids ) {
                    if( eid.equals( selected_item_id ) ) {
                    	found = true;
                    	break;
                    }
        		}
        	}
        } 
        return found;
    }
    
    public int getCheckedCount() {
    	return checkedItems.size();
    }
    
    /**
     * Adds at the end or removes by value; setting a state the id already has does nothing, so an
     * existing rank is kept.
     */
    public void setCheckedState(String item_id, boolean checked) {
    	if( checked ) {
    		if( ! getCheckedState( item_id ) ) {
    			checkedItems.add( item_id );
    		}
    	} else {	
    		if( getCheckedState( item_id ) ) {
    			checkedItems.remove( item_id );
    		}        		
    	}
    }
        
    /**
     * Walks the content view tree unchecking every RadioButton and CheckBox and clears
     * checkedItems at each level of the walk.
     */
    public void removeAllSelections() {
            removeAllSelections(getContentView());
    }

    private void removeAllSelections(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof RadioButton) {
                        RadioButton rb = (RadioButton) group.getChildAt(i);
                        rb.setChecked(false);
                } else if (group.getChildAt(i) instanceof CheckBox) {
                        CheckBox cb = (CheckBox) group.getChildAt(i);
                        cb.setChecked(false);
                } else {
                        removeAllSelections(group.getChildAt(i));
                }
            }
        }
        checkedItems.clear();
    }
        
    public void setChoiceOtherText( String text ) {
    	choiceOtherText = text;
    }
    
    public boolean getCheckedState( String item_id ) {
    	return checkedItems.contains( item_id );
    }
            
    /**
     * Rank is the index in checkedItems plus one, so an unchecked id gives 0, which
     * updateItemOrderNumber shows as an empty label; the second id checked gets 2.
     */
    public int getOrderNumber( String item_id ) {
    	return checkedItems.indexOf( item_id ) + 1;
    }
    
    /**
     * Flags follow the order of the content's choice items, not the row order, and include items
     * that have no row.
     */
    public boolean[] getCheckedStateArray() {
    	MenuItem[] items = getChoiceItems();
        boolean[] checklist = new boolean[items.length];
        for( int i = 0; i < checklist.length; i++ ) {
            checklist[i] = getCheckedState( items[i].objectId );
        }
        return checklist;
    }    

    /**
     * Defaults: single choice requires 1 unless optional_response is true, multi choice requires
     * 0, and the maximum is unlimited. A min_select or max_select property that parses as an
     * integer overrides its default; a missing or malformed one leaves it, since parseInt throws
     * on null and non-numbers and the exception is ignored.
     */
    protected void parseMinMaxSelect() {
        minSelect = 0;

    	if( ! isMultiChoice ) {
    		// Single choice should default to min_select of 1
    		boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
    		if( optinal_response == false ) {
    			minSelect = 1;
    		}
    	}
    	try {
    		minSelect = Integer.parseInt( contentObject.getProperty("min_select") );
    	} catch( Exception e ) {}
        maxSelect = Integer.MAX_VALUE;
        try {
        	maxSelect = Integer.parseInt( contentObject.getProperty("max_select") );
        } catch(Exception e) {}
    }

    public int getMinSelect() {
        return minSelect;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

	/**
	 * Redraws one row for a checked state. Rank-number rows only get the ranking font and colour;
	 * other rows may get the checked background, checked or unchecked fonts and alpha-dimmed
	 * colours, each only when revalidate enabled it. A null row, as for one off screen, is
	 * ignored.
	 */
	private void updateItemUI( ChoiceItemView civ, boolean checked, boolean is_selectable ) {
        if (civ != null) {
            civ.getButton().setChecked(checked);
	        if ( orderedNumericTick ) {
	        	OrderedChoiceItemButton ocib = (OrderedChoiceItemButton)civ.getButton();

	        	// The ranking font is fetched on each call and coloured with ranking-number-clr,
	        	// black by default.
	        	TextProperties tp = reactorSection.getStyleFont( "ranking-number-font", getStyleClass() );
	            tp.setTextColor( reactorSection.getStyleColor( "ranking-number-clr", getStyleClass(), 0xff000000 ) );

		        tp.setOnTextView(ocib);
			} else {
	            if( setBkgColorOnCheck ) {
	               if( checked ) {
	                   civ.getContainerFrame().setBackgroundColor( checkedBkgColor );
	               } else {
	                   // Unchecked rows go back to item-bkg-clr, falling back to bkg-clr and then
	                   // white.
	                   civ.getContainerFrame().setBackgroundColor( reactorSection.getStyleColor( "item-bkg-clr", getStyleClass(), reactorSection.getStyleColor( "bkg-clr", getStyleClass(), 0xffffffff ) ) );
	               }
	            }
				if( setFontOnCheck ) {
	            	if( checked ) {
	                	civ.getLabelView().setTypeface( checkedFont.getFontFace() );
	                	civ.getLabelView().setTextSize( checkedFont.getPointSize() );
	                	civ.getLabelView().setTextColor( checkedFont.getTextColor() );
		            	
	                	civ.getDetailsLabelView().setTypeface( checkedFont.getFontFace() );
	                	civ.getDetailsLabelView().setTextSize( checkedFont.getPointSize() );
	                	civ.getDetailsLabelView().setTextColor( checkedFont.getTextColor() );
	            	} else {
	                	civ.getLabelView().setTypeface( uncheckedFont.getFontFace() );
	                	civ.getLabelView().setTextSize( uncheckedFont.getPointSize() );
	                	civ.getLabelView().setTextColor( uncheckedFont.getTextColor() );
		            	
	                	civ.getDetailsLabelView().setTypeface( uncheckedFont.getFontFace() );
	                	civ.getDetailsLabelView().setTextSize( uncheckedFont.getPointSize() );
	                	civ.getDetailsLabelView().setTextColor( uncheckedFont.getTextColor() );
	            	}
				}
				if (setAlphaDisabled ) {
					// Dimming applies only to rows that are neither selectable nor checked, so a
					// checked item stays at full strength even when greyed out.
					if (! is_selectable && ! checked ) {
						Integer base_bkg_color = null;
						if (setBkgColorOnCheck) {
							base_bkg_color = reactorSection.getStyleColor("item-bkg-clr", getStyleClass(), reactorSection.getStyleColor("bkg-clr", getStyleClass(), 0xffffffff));
						} else {
							// A background that is not a plain colour leaves base_bkg_color null,
							// and the row is then not dimmed.
							if ( civ.getContainerFrame().getBackground() instanceof ColorDrawable ) {
							    // Read the background color by drawing it into a 1x1 bitmap
							    ColorDrawable colorDrawable = (ColorDrawable)civ.getContainerFrame().getBackground();
							    // ARGB_4444 keeps four bits per channel, so the colour read back
							    // is only accurate to that precision.
							    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
							    Canvas canvas = new Canvas(bitmap);
							    colorDrawable.draw(canvas);
							    base_bkg_color = bitmap.getPixel(0, 0);
					            bitmap.recycle();
							}
						}
						if( base_bkg_color != null ) {
							ColorStateList default_colors = civ.getLabelView().getTextColors();
							int base_color = default_colors.getDefaultColor();
							// Only alpha changes: the base RGB is kept and the alpha replaced, so
							// white with disabled-item-bkg-alpha 128 becomes 0x80FFFFFF.
							int disabled_bkg_color = Color.argb(disabledBkgAlpha, Color.red(base_bkg_color), Color.green(base_bkg_color), Color.blue(base_bkg_color));
							int disabled_txt_color = Color.argb(disabledTxtAlpha, Color.red(base_color), Color.green(base_color), Color.blue(base_color));
					        
							civ.getContainerFrame().setBackgroundColor( disabled_bkg_color );
		                	civ.getLabelView().setTextColor( disabled_txt_color );
		                	civ.getDetailsLabelView().setTextColor( disabled_txt_color );
						}
					} 
				}
	        	// The other text field is shown only while its row is checked and hidden
	        	// otherwise; in both cases it is refilled from choiceOtherText when that is set,
	        	// so a recreated row shows the stored text.
	        	if( checked && civ.choiceOtherText != null && civ.isOther() ) {
	        		civ.choiceOtherText.setVisibility( View.VISIBLE );
	        		if( this.choiceOtherText != null ) {
		        		civ.choiceOtherText.setText( choiceOtherText );
	        		}	
		        } else if( civ.choiceOtherText != null ) {
		        	civ.choiceOtherText.setVisibility( View.GONE );
	        		if( this.choiceOtherText != null ) {
		        		civ.choiceOtherText.setText( choiceOtherText );
	        		}	
		        }
	        }
        }
    }

	/**
	 * A number of zero or less shows an empty label; nothing happens unless rank numbers are on.
	 */
	private void updateItemOrderNumber( ChoiceItemView civ, int order_number ) {
		if ( civ != null ) {
	        if (orderedNumericTick) {
	        	String numstr = "";
	        	if(order_number > 0) {
	        		 numstr = String.valueOf( order_number );
	        	}
	        	((OrderedChoiceItemButton)civ.getButton()).setChoiceOrderNumber( numstr );
	        }
		}
	}


    /**
     * Runs only when checking and only when single_choice lists ids. For each listed id: if the
     * tapped item is that id, every other item is unchecked; otherwise that exclusive id is
     * unchecked if it was checked. With single_choice 9, tapping 9 clears 1 and 4, and tapping 4
     * afterwards clears 9. Rows are updated through menuViewItems and state through the content's
     * choice items.
     */
    private void checkExclusiveItem( int position, boolean set_checked ) {
        if( contentObject.getProperty( PROPERTY_EXCLUSIVE ) != null && set_checked ) {
            String[] single = contentObject.getProperty( PROPERTY_EXCLUSIVE ).split(",");

            MenuItem[] items = getChoiceItems();
            if( items != null && menuViewItems != null ) {
            	MenuItem check_item = menuViewItems[position].menuItem;
            	
                for (int i = 0; i < single.length; i++) {
                	if (single[i].equals(check_item.objectId)) {
                		// If an exclusive item was chosen, uncheck all other choices.
                		for (int j = 0; j < menuViewItems.length; j++) {
                			if (!menuViewItems[j].menuItem.objectId.equals(check_item.objectId)) {
		                		// Each other row is drawn unchecked with its rank cleared;
		                		// off-screen rows come back null, both helpers skip them, and they
		                		// pick up their state on the next bind.
		                		ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(j);
                				updateItemOrderNumber( civ, 0 );
    	                		updateItemUI( civ, false, check_item.isSelectable() );
                			}
                		}
		                for (int j = 0; j < items.length; j++) {
		                	if (!items[j].objectId.equals(check_item.objectId)) {
		                		setCheckedState( items[j].objectId, false );
		                	}
		                }
		            } else {
                		// If a regular choice is chosen, uncheck exclusive.
		                for (int j = 0; j < menuViewItems.length; j++) {
		                	if (menuViewItems[j].menuItem.objectId.equals(single[i])) {
		                		if( getCheckedState( menuViewItems[j].menuItem.objectId ) ) {
			                		ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(j);
	                				updateItemOrderNumber( civ, 0 );
		    	                	updateItemUI( civ, false, check_item.isSelectable() );
		                		}			                		
		                	}
		                }
		                for (int j = 0; j < items.length; j++) {
		                	if (items[j].objectId.equals(single[i])) {
		                		if( getCheckedState( items[j].objectId ) ) {
		                			setCheckedState( items[j].objectId, false );
		                		}			                		
		                	}
		                }
		            }
                }
            }
        }
    }

    /**
     * Reapplies the list's choice mode after the parent rebuilds, then turns each styling feature
     * on only when its style key is present, loading its values, and off when the key is absent.
     * It ends by parsing the select limits, refreshing the answer command and reading the checkbox
     * flag.
     */
    public void revalidate() {
    	String style_class = getStyleClass();
        super.revalidate();
    	if( menuListView != null ) {
    		if( isMultiChoice ) {
    			menuListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
    		} else {
    			menuListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
    		}
    	}
        // Either alpha key turns dimming on; a key that is absent keeps the current value, which
        // starts at 255, fully opaque.
        if( reactorSection.getStyleValue( "disabled-item-bkg-alpha", style_class ) != null || reactorSection.getStyleValue( "disabled-item-txt-alpha", style_class ) != null ) {
            setAlphaDisabled = true;
        	disabledBkgAlpha = reactorSection.getStyleInteger( "disabled-item-bkg-alpha", style_class, disabledBkgAlpha );
        	disabledTxtAlpha = reactorSection.getStyleInteger( "disabled-item-txt-alpha", style_class, disabledBkgAlpha );
        } else {
            setAlphaDisabled = false;
        }
        if( reactorSection.getStyleValue( "checked-item-bkg-clr", style_class ) != null ) {
            setBkgColorOnCheck = true;
        	checkedBkgColor = reactorSection.getStyleColor( "checked-item-bkg-clr", style_class, checkedBkgColor );
        } else {
            setBkgColorOnCheck = false;
        }
        // The checked text colour falls back to txt-clr and then black; the unchecked font is the
        // regular txt-font, so unchecking restores normal text.
        if( reactorSection.getStyleValue( "checked-item-font", style_class ) != null ) {
            setFontOnCheck = true;

        	checkedFont = reactorSection.getStyleFont( "checked-item-font", style_class, new TextProperties() );
            checkedFont.setTextColor( reactorSection.getStyleColor( "checked-item-txt-clr", style_class, reactorSection.getStyleColor( "txt-clr", style_class, 0xff000000 ) ) );
            
        	uncheckedFont = reactorSection.getStyleFont( "txt-font", style_class, new TextProperties() );
            uncheckedFont.setTextColor( reactorSection.getStyleColor( "txt-clr", style_class, 0xff000000 ) );
        } else {
            setFontOnCheck = false;
        }

		parseMinMaxSelect();
        checkAnswerCommand(true);
		checkboxVisible = reactorSection.getStyleFlag("choice-checkbox-flag", style_class, true);		
    }

    /**
     * Shuffles only when randomize is exactly 1, and only once per content object unless
     * reset_order is set; the itemsRandomized flag on the object keeps the order stable across
     * rebuilds. Anchored ids stay at their positions. Other content types are left untouched.
     */
    public static void randomizeChoiceInput( ContentObject co, String random_seed, boolean reset_order ) {
		ChoiceInput ci = null;
		MultiChoiceInput mi = null;

		if( co instanceof ChoiceInput ) {
			ci = (ChoiceInput)co;
		} else if( co instanceof MultiChoiceInput ) {
			mi = (MultiChoiceInput)co;
		} else {
			//Fail because the input is not of the correct type
			return;
		}		

		String[] anchor;
		if( co.getProperty( PROPERTY_RANDOMIZE ) != null && co.getProperty( PROPERTY_RANDOMIZE ).equals("1") ) {
			if( co.getProperty( PROPERTY_ANCHOR ) != null ) {
				anchor = co.getProperty( PROPERTY_ANCHOR ).split(",");
			} else {
    			anchor = new String[0];
			}

			if( ci != null ) {
				if (!ci.itemsRandomized || reset_order) {
					randomizeItems( ci.choiceItems, anchor, random_seed, ci.originalItemOrder );
					ci.itemsRandomized = true;
				}
			}
			if( mi != null ) {
				if (!mi.itemsRandomized || reset_order) {
                	randomizeItems( mi.choiceItems, anchor, random_seed, mi.originalItemOrder );			           
                    mi.itemsRandomized = true;
				}
			}			
		}
    }    

    /**
     * Builds rows in a fixed order: detect ordered mode, generate and flag items, ask the hook for
     * a seed, record the first order, randomize, sort, then wrap as rows. Sorting runs after
     * randomizing, so choice-sort decides the order when both are set. Content of neither type
     * gives no rows.
     */
    public MenuViewController.MenuViewItem[] createItems() {
        ChoiceInput ci = getChoiceInput();
        MultiChoiceInput mi = getMultiChoiceInput();

    	if( isMultiChoice && contentObject.getPropertyString( PROPERTY_TYPE, "").equals( "ordered" ) ) {
    		isOrdered = true;
            orderedNumericTick = contentObject.getBooleanProperty( PROPERTY_ORDERED_NUMERIC_TICK, true );
        }
        
        createItemsGeneratedQuestion( mi );  

		// The getChoiceItemRandomSeed hook may fill randomSeed and reset_choice_order in the map;
		// with no seed the shuffle is unseeded, and without the reset flag an earlier shuffle is
		// kept.
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put( "randomSeed", null );
		hook_data.put( "view_controller", this );
		hook_data.put( "content_object", (ContentObject)contentObject );
		getSection().getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed", hook_data);
		String random_seed = (String) hook_data.get( "randomSeed" );
		Boolean reset_order_value = (Boolean)hook_data.get( "reset_choice_order" );
		boolean reset_order = false;
		if (reset_order_value != null)
			reset_order = reset_order_value;
		
		
		if( ci != null ) {
			// The first order is captured only once, before any shuffle, so later reshuffles
			// restore it first and the same seed reproduces the same order.
			ci.originalItemOrder = getOriginalItemOrder(ci.getItems(), ci.originalItemOrder);
		} else if (mi != null) {
			mi.originalItemOrder = getOriginalItemOrder(mi.getItems(), mi.originalItemOrder);
		}
		
		randomizeChoiceInput( contentObject, random_seed, reset_order );
		sortChoiceInput( contentObject );

        MenuViewController.MenuViewItem[] mvis;
        if( ci != null ) {
            mvis = createSingleChoiceItems( ci );
        } else if( mi != null ) {
            mvis = createMultiChoiceItems( mi );
        } else {
            mvis = new MenuViewController.MenuViewItem[0];
        }

        return mvis;
    }
    
    /**
     * Keeps an existing non-empty order; otherwise records the current item ids in their present
     * order.
     */
    private String[] getOriginalItemOrder( MenuItem[] items, String[] original_order ) {
		if( original_order == null || original_order.length == 0) {
			original_order = new String[items.length];
			for( int i = 0; i < items.length; i++ ) {
				original_order[i] = items[i].objectId;
			}
		}
		return original_order;
    }
    
    /**
     * Sorts once per content object, tracked by itemsSorted; a missing choice-sort or none skips
     * sorting. numbers-last is passed through but only the ascending comparator uses it, and
     * anchors keep their positions.
     */
    public static void sortChoiceInput( ContentObject co ) {
    	if( co != null ) {
	    	String choice_sort = co.getProperty( PROPERTY_CHOICE_SORT );
	    	if(CHOICE_SORT_NONE.equals(choice_sort) ) {
	    		choice_sort = null;
	    	}
	    	if( choice_sort != null ) {
	    		String numbers_last = co.getProperty( "numbers-last" );
	    		boolean put_numbers_last = false;
	    		if( numbers_last != null && numbers_last.equals("1") ) {
	    			put_numbers_last = true;
	    		}
	    		String[] anchor;
	    		if( co.getProperty( PROPERTY_ANCHOR ) != null ) {
	    			anchor = co.getProperty( PROPERTY_ANCHOR ).split(",");
	    		} else {
	    			anchor = new String[0];
	    		}
	    		if( co instanceof ChoiceInput ) {
	    			ChoiceInput ci = (ChoiceInput)co;
	    			if( ! ci.itemsSorted ) {
	    				ci.choiceItems = sortMenuItems( choice_sort, ci.choiceItems, anchor, put_numbers_last );
	    				ci.itemsSorted = true;
	    			}
	    		} else if( co instanceof MultiChoiceInput ) {
	    			MultiChoiceInput mi = (MultiChoiceInput)co;
	    			if( ! mi.itemsSorted ) {
	    				mi.choiceItems = sortMenuItems( choice_sort, mi.choiceItems, anchor, put_numbers_last );
	    				mi.itemsSorted = true;
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Compares labels with the default-locale Collator using canonical decomposition, so a
     * precomposed accented letter and its letter-plus-combining-mark form compare equal. Returns a
     * new array when anchors exist, otherwise sorts the given array in place and returns it.
     */
    public static MenuItem[] sortMenuItems( String choice_sort, MenuItem[] items, final String[] anchor, final boolean put_numbers_last ) {
		final Collator col = Collator.getInstance();
		col.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
        Comparator<MenuItem> comp = null;   
        if(CHOICE_SORT_ASC.equals(choice_sort) ) {
            comp = new Comparator<MenuItem>() {
                public int compare( MenuItem lhs, MenuItem rhs ) {
                	// Result starts at 1, so a label not starting with a letter sorts after one
                	// that does: 10 against Apple gives 1, Apple against 10 gives -1, and an empty
                	// left label always gives 1.
                	int result = 1;
                	if( put_numbers_last ) {
                		if( lhs.itemLabel.length() == 0 ) {
                			// Put empty last
                			result = 1;
                		} else if( rhs.itemLabel.length() == 0 ) {
                			// Put empty last
                			result = -1;
                		} else {
                			// Both have content, check first char
                			boolean lhsStartsWithLetter = Character.isLetter( lhs.itemLabel.charAt(0) );
                			boolean rhsStartsWithLetter = Character.isLetter( rhs.itemLabel.charAt(0) );
                			if( ( lhsStartsWithLetter && rhsStartsWithLetter ) || ( ! lhsStartsWithLetter && ! rhsStartsWithLetter ) ) {
                				// Both letters or numbers; compare
                        		result = col.compare( lhs.itemLabel, rhs.itemLabel );
                			} else {
                				if( lhsStartsWithLetter ) {
                					result = -1;
                				}
                			}
                		}
                	} else {
                		result = col.compare( lhs.itemLabel, rhs.itemLabel );
                	}
                    return result;
                }
            };
        } else if(CHOICE_SORT_DESC.equals(choice_sort) ) {
            comp = new Comparator<MenuItem>() {
                public int compare( MenuItem lhs, MenuItem rhs ) {
                	return col.compare( rhs.itemLabel, lhs.itemLabel );
                }
            };            
        }
        if( comp != null ) {
			// anchorstore is indexed by position, holding anchored items and null elsewhere.
			// Anchored items are removed from a copy from the highest index down so lower indexes
			// stay valid, the rest are sorted, then each anchor is reinserted at its old index in
			// ascending order. For [C, X, A] with X anchored: remove index 1, sort [C, A] to [A,
			// C], insert X at 1 giving [A, X, C].
			MenuItem[] anchorstore = new MenuItem[items.length];
			List<MenuItem> tempitems = new ArrayList<MenuItem>();
        	
			if( anchor.length > 0 ) {
    			// Sorts the given anchor array in place; placement depends only on item positions,
    			// not on this order.
    			Arrays.sort( anchor );
    			
    			tempitems.addAll( Arrays.asList(items) );
    			
        		// Get anchored items
    			for( int i = 0; i < anchor.length; i++ ) {
	        		for( int mii = 0; mii < items.length; mii++ ) {
	        			if( items[mii].objectId.equals( anchor[i] ) ) {
	        				anchorstore[mii] = items[mii];
	        			}
	        		}
        		}
    			
        		// Remove anchored items
    			for( int i = anchorstore.length - 1; i >= 0; i-- ) {
    				if( anchorstore[i] != null ) {
    					tempitems.remove( i );
    				}
    			}
   			}
			
			// With no anchors tempitems stays empty, so the input array is sorted in place
			// instead.
			if( tempitems.size() > 0 ) {
        		Collections.sort( tempitems, comp );
    			
    			//re-enter anchored items
				for( int i = 0; i < anchorstore.length; i++ ) {
	        		if( anchorstore[i] != null ) {
        				tempitems.add( i, anchorstore[i] );
	        		}
	    		}
        		
				items = tempitems.toArray( new MenuItem[tempitems.size()] );
			} else {
				Arrays.sort( items, comp );
			}
        }
        return items;
    }    
    

    /**
     * For a multi-choice question with generate-from-answer, rebuilds choiceItems from the choices
     * picked in the listed source questions' last answers, followed by the question's own original
     * items, all tagged with genansqid and genanscid. Sources that are missing, of another type or
     * unanswered add nothing. Afterwards, whenever the content is multi-choice, items matching the
     * exclude-from-answer selections are flagged isExcluded.
     */
    private void createItemsGeneratedQuestion( MultiChoiceInput mi ) {
        String generate_from = contentObject.getProperty( "generate-from-answer" );
        String exclude_from = contentObject.getProperty( "exclude-from-answer" );	                     
        String[] exclude_generated_from_list = null;
        if ( exclude_from != null )
        	exclude_generated_from_list = ReactorController.splitString( exclude_from, "," );
		// Exclusions are gathered first because both the generation step and the flagging pass
		// below use them.
		Vector excludeItems = getExclusionItems(exclude_generated_from_list);

        if ( mi != null && generate_from != null ) {  
        	Console.println( "generate_from: " + generate_from );
        	    String[] generate_from_list = generate_from.split( "," );
            ArrayList<MenuItem> generatedItems = new ArrayList<MenuItem>( );
            for ( int j=0; j < generate_from_list.length; j++ ) {  
            	    ContentObject base_obj = reactorSection.getObject( generate_from_list[j] );
	            	
	            	if ( base_obj == null ) {
	                	Console.println( "generate_from object not found" );
	            	}
	                else if ( base_obj instanceof MultiChoiceInput )
	                {
		                MultiChoiceInput input = (MultiChoiceInput)base_obj;
		                if (input.lastAnswer == null ) 
		                	continue;
		                
		                // For a last answer of type 37, each nested packet must be of type 45; its
		                // selected choice ids are looked up in the question named by that packet's
		                // answerId.
		                if( input.lastAnswer != null && input.lastAnswer.getType() == 37 ) {
		              	
		              	  ReactorPacket[] faprps = input.lastAnswer.ansPackets;
			              	  for( int i = 0; i < faprps.length; i++ ) {
			              		  AnswerPacket ap =  (AnswerPacket)faprps[i];
			              		  if(ap.getType() != 45) {
			              			Console.println( "Unsupported packet! in content item generation logic." );
			              			continue;
			              		  }
			              		  
			              		  for( int k=0; k < ap.answerIds.length; k++ ) {
			              			  int choiceItemId = ap.answerIds[k];
			              			  if ( ap.answerSelects[k] ) {
			              				String refid = ap.answerId;
			              				Console.println("refid: "+ap.answerId);
			              				  if( null == refid || refid.length() == 0 ) {
		              					  Console.println( "createItems refid is null or empty! for answer id: " + ap.answerId );
		              					  continue;
			              				  }
			              				    // Only the last dot-separated part of the reference id
			              				    // is kept and joined with a dot to this question's
			              				    // prefix, so a refid ending in .q7 looks up the prefix
			              				    // followed by .q7.
			              				    String[] split = ReactorController.splitString(refid,".");
			              				    String base_qid = split[split.length-1];
			              				    
			              				    base_qid = SurveyObject.getPreFixItemId(contentObject.objectId)+ "."+base_qid;
		              					    Console.println("Retrieving multichoiceinput contentitem from base_qid: "+ base_qid);
		              					    ContentObject base_co = reactorSection.getObject(base_qid);
		              					    MultiChoiceInput mci = (MultiChoiceInput)base_co;
		              					    if( null == mci ) 
										    {
										    	 Console.println("createItems mci is null! for base_qid: " + base_qid );
										    	 continue;
										    }
					              			  // Retrieve main content item for which we need to generate an MCI in order to get the correct menu items.
		              						MenuItem mi_item = mci.getMenuItemWithId(choiceItemId);
		              						// A choice that was itself generated is only logged;
		              						// its source is not followed further.
		              						String menuItem_generatedFromQID = mi_item.getProperty( GEN_ANSWER_QID_PROPERTY );
		              						mi_item.getProperty( GEN_ANSWER_CHOICEID_PROPERTY );
		              						if( menuItem_generatedFromQID != null && menuItem_generatedFromQID.length() > 0 ) {
		              							Console.println( "TODO! Implement recursive method for finding out the base question id and choice." );
		              						}
					              				                        
					                        // Generated ids count up in insertion order from 1000 per
					                        // source, above the ids of the original items appended later.
					                        MenuItem new_item = new MenuItem( (short)((j + 1)*1000 + generatedItems.size()) );
					                        new_item.itemLabel = mi_item.itemLabel;
					                        new_item.itemImage = mi_item.itemImage;
					                        new_item.itemShortcuts = mi_item.itemShortcuts;
					                        new_item.itemStyle = mi_item.itemStyle;
					                        new_item.itemText = mi_item.itemText;
					                        new_item.setSelectable( mi_item.isSelectable() );	
					                        // genansqid here is this question's short id plus a
					                        // dot and the full refid, which is the value exclusion
					                        // items are compared against below.
					                        String subansid = SurveyObject.getShortItemId(contentObject.objectId) + "." + refid;
					                        new_item.setProperty( "genansqid", subansid );
					                        new_item.setProperty( "genanscid", mi_item.objectId );
											
					                        // An item is dropped here only when an exclusion item
					                        // carries the same genansqid and genanscid pair.
					                        boolean doIncludeItem = true;										
											for(int m=0; m < excludeItems.size(); m++)
											{
												MenuItem excludeItem = (MenuItem)excludeItems.elementAt(m);
												String exMatchQuestionId = excludeItem.getProperty( "genansqid" );
												String exMatchChoiceId = excludeItem.getProperty( "genanscid" );
												String matchQuestion = subansid;
												String matchChoiceId = mi_item.objectId;
												if ( matchQuestion.equals( exMatchQuestionId ) 
													&& matchChoiceId.equals( exMatchChoiceId ) )
												{
													doIncludeItem = false;
													Console.println("Skipping item with matchQuestion: " + matchQuestion + ", matchChoiceId: "+ matchChoiceId + " Text: "+mi_item.itemText);
													break;
												}
											}
											if( doIncludeItem ) {
												generatedItems.add(new_item);
											}
			              			  }
					               }
			              	  }
		              	
		            } else {
		            	//for each choiceItem in table that is selected in lastAnswer packet
		            	for( int i = 0; i < input.choiceItems.length; i++ ) {
		            		// For any other kind of last answer, each selected choice not marked
		            		// autogen-exclude is copied; isSelected takes the choice's numeric id.
		            		// These copies are not matched against exclusions here; the flagging
		            		// pass below covers them.
		            		boolean excl = input.choiceItems[i].getBooleanProperty("autogen-exclude", false);
		            		if(input.lastAnswer.isSelected( input.choiceItems[i].getNumericId()) && !excl ) {
		            			  // Offsets ids by 1000 per source question, so choices taken from
		            			  // different sources, and the original items, get distinct ids. For
		            			  // example, choice 3 from the second source becomes 2003.
		            			  MenuItem new_item = new MenuItem( (short)( input.choiceItems[i].getNumericId() + (j + 1)*1000 ) );          
		                          new_item.itemLabel = input.choiceItems[i].itemLabel;
		                          new_item.itemImage = input.choiceItems[i].itemImage;
		                          new_item.itemShortcuts = input.choiceItems[i].itemShortcuts;
		                          new_item.itemStyle = input.choiceItems[i].itemStyle;
		                          new_item.itemText = input.choiceItems[i].itemText;
		                          new_item.setSelectable( input.choiceItems[i].isSelectable() );	
		                          // genansqid here is this question's short id and the source
		                          // question's short id joined by a dot.
		                          String subansid = SurveyObject.getShortItemId(mi.objectId) + "." + SurveyObject.getShortItemId(base_obj.objectId);
		                          new_item.setProperty( "genansqid", subansid );	
		                          new_item.setProperty( "genanscid", input.choiceItems[i].objectId );		                        
		                          Console.println("setting id of item " + generatedItems.size() + " to " + new_item.objectId);
		                          generatedItems.add( new_item );		   		  
		                  }	
		            	}
		            }
	            } else {
	               	Console.println( "generate_from obj is of unsupported type" );
	    }
		}	

	  	// Original items go after all generated ones and get this question's short id on both
	  	// sides of the dot, so grouped answers put them under that id.
	  	for( int j = 0; j < mi.originalChoiceItems.length; j++ ) {
	    	  String subansid = SurveyObject.getShortItemId(mi.objectId) + "." + SurveyObject.getShortItemId(mi.objectId);
	    	  MenuItem item = mi.originalChoiceItems[j];
	    	  
	    	  item.setProperty( "genansqid", subansid );	
	    	  item.setProperty( "genanscid", item.objectId );
	    	  
	    	  generatedItems.add( item ); 	  
	      }
	 	  // choiceItems is rebuilt from a fresh list plus originalChoiceItems on each run, so
	 	  // repeated builds do not pile up generated items.
	 	  mi.choiceItems = generatedItems.toArray( new MenuItem[generatedItems.size()] );
		}	
    	  
	    if( mi != null ){ 
	     // Exclude not to be included items	 	        	        
	        for( int j = 0; j < mi.choiceItems.length; j++ ) {
	        	MenuItem mi_item = mi.choiceItems[j];
		        for(int i=0; i < excludeItems.size(); i++ ) {					
					MenuItem mi_exclude = (MenuItem)excludeItems.elementAt(i);	
					// Generated items match on their source choice id, other items on numeric id.
					String item_cid = mi_item.getProperty( GEN_ANSWER_CHOICEID_PROPERTY );
					if( item_cid != null ? item_cid.equals( mi_exclude.objectId ) : mi_item.getNumericId() == mi_exclude.getNumericId() ) {
						// Flagged items stay in choiceItems; createMenuViewItemsFromChoiceItems
						// skips them when building rows.
						mi_item.isExcluded = true;
						break;							
					}					
				}		
	        }	        	        
	    }
   }
   
    /** Get the ids of the mandatory alternatives of this question.
    *  
    *  @return the mandatory alternative ids, or null if there are none
    */
   public String[] getMandatoryItemIds() {
	   
       // Check mandatory answering property
       String mandatoryAnswers = contentObject.getProperty( "mandatory-answers" );
       // mandatory-answers is split into groups on colons, parentheses are removed and each group
       // split on commas; all ids end up in one flat array in order, so group boundaries are lost.
       // A missing or empty property gives null.
       String[] mandatoryAlternativeIds = null;
       Vector alternativeList = new Vector();
       if ( mandatoryAnswers != null && mandatoryAnswers.length() != 0 ) {
           String[] groupedAlternatives = ReactorController.splitString( mandatoryAnswers, ":" );		            
           for ( int i=0; i < groupedAlternatives.length; i++ ) {
        	   String[] alternatives = ReactorController.splitString( ReactorController.replaceStr( ReactorController.replaceStr(groupedAlternatives[i],"(",""),")",""), "," );
           	   for ( int j=0; j < alternatives.length; j++ ) {
        		   alternativeList.addElement( alternatives[j] );
           	   }
           }
           if ( alternativeList.size() > 0 ) {
        	   mandatoryAlternativeIds = new String[alternativeList.size()];
        	   for ( int i=0; i < alternativeList.size(); i++ ) {
	        	   String altid = (String)alternativeList.elementAt( i );
	        	   mandatoryAlternativeIds[i] = altid;
        	   }
           }
       }
       return mandatoryAlternativeIds;
   }
    
    /** Check if this question is generated from answers but got no generated choices.
     * 
     * @return true if only the original choice items are present
     */
    public boolean isGeneratedQuestionWithNoGeneratedChoices() {
        MultiChoiceInput mi = getMultiChoiceInput();
        // Equal lengths mean no generated items were added, since generation puts every original
        // item after the generated ones.
        if ( mi != null && mi.getProperty( "generate-from-answer" ) != null && mi.originalChoiceItems.length == mi.choiceItems.length ) {
        	return true;
        }       
        return false;
    }

    /**
     * Shuffles items in place. With an order given, the array is first put back into that order,
     * so each call starts from the same arrangement and a seed always gives the same result. The
     * seed must be a decimal long, since Long.valueOf throws otherwise.
     */
    public static void randomizeItems( MenuItem[] items, String[] anchor, String random_seed, String[] original_order ) {
        int items_len = items.length;        
        if( original_order != null ) {
        	// Restore the original item order before shuffling
        	MenuItem[] temp_items = new MenuItem[items_len];
    		for( int i = 0; i < items_len; i++ ) {
                String item_id = original_order[i];
                for( int j = 0; j < items_len; j++ ) {
                	if( item_id.equals( items[j].objectId ) ) {
                		temp_items[i] = items[j];
                		break;
                	}
                }
    		}    		
    		for( int i = 0; i < items_len; i++ ) {
    			items[i] = temp_items[i];
    		}
        }
        Random rgen;
        if( random_seed != null ) {
            rgen = new Random( Long.valueOf(random_seed).longValue() );
        } else {
            rgen = new Random();
        }
        // Anchor positions are taken after the order is restored, so anchors are held at their
        // first-order indexes.
        int[] anchorpos = new int[anchor.length];
        for (int i = 0; i < anchorpos.length; i++) {
            for (int j = 0; j < items_len; j++) {
                if (items[j].objectId.equals(anchor[i])) {
                    anchorpos[i] = j;
                }
            }
        }

        // Each non-anchored position swaps with a random position, redrawing whenever the draw
        // lands on an anchor, so anchored items never move.
        for( int i = 0; i < items_len; i++ ) {
            boolean skip = false;
            for (int j = 0; j < anchorpos.length; j++) {
                if (i == anchorpos[j]) {
                    skip = true;
                }
            }
            if( ! skip ) {
                boolean randomswitch;
                int randompos = 0;
                do {
                    randomswitch = false;
                    randompos = rgen.nextInt(items_len);
                    for (int j = 0; j < anchorpos.length; j++) {
                        if (anchorpos[j] == randompos) {
                            randomswitch = true;
                        }
                    }
                } while (randomswitch);
                MenuItem temp = items[i];
                items[i] = items[randompos];
                items[randompos] = temp;
            } 
        }
    }  

   /**
    * Collects the choice items selected in the last answers of the listed exclude-from-answer
    * questions. Nested answers of type 37 resolve each selected id through the referenced
    * question, as generation does; answers of type 45 map selected ids to the source question's
    * own items. Missing, non-multi-choice and unanswered sources add nothing, and a null list
    * gives an empty vector.
    */
   public Vector getExclusionItems( String[] exclude_generated_from_list )
   {
	    Vector excludeItems = new Vector();
	    if ( exclude_generated_from_list != null ) {
	    for ( int l=0; l < exclude_generated_from_list.length; l++ ) {  
	    	ContentObject base_ex_obj = reactorSection.getObject( exclude_generated_from_list[l] );	                		
	    	
    		if ( base_ex_obj == null ) {
            	Console.println( "Exclude base_ex_obj not found!" );             		
        	}
    		else if(base_ex_obj instanceof MultiChoiceInput) {
                MultiChoiceInput input = (MultiChoiceInput)base_ex_obj;
		    if(  null == input ) {
		    	 Console.println("The Source exclusion ContentObject with id: "+exclude_generated_from_list[l] +", is null!!!");
		    }		     
		    if( input.lastAnswer != null ) {		                	
				if( input.lastAnswer.getType() == 37 ) {		              	
				  ReactorPacket[] faprps = input.lastAnswer.ansPackets;								              	
				  for( int i = 0; i < faprps.length; i++ ) {
				  	  AnswerPacket ap =  (AnswerPacket)faprps[i];
				  	  if(ap.getType() != 45) {		              			
						Console.println( "Unsupported packet! in content item generation logic." );
						continue;
				  	  }
					
					  for( int k= 0; k < ap.answerIds.length; k++) {
						  int choiceItemId = ap.answerIds[k];								              		
						  if (ap.answerSelects[k]) {										            		  
							String refid = ap.answerId;
							Console.println("refid: "+ap.answerId);                   							   

							if( null == refid || refid.length() == 0 ) {											  
								Console.println( "Exclude createItems refid is null or empty! for answer id: " + ap.answerId );
								continue;										              		   
							}
							String[] split = ReactorController.splitString(refid,".");				            				    
							String base_qid = split[split.length-1];				            				    
							base_qid = SurveyObject.getPreFixItemId(contentObject.objectId)+ "." + base_qid;
							ContentObject base_co = reactorSection.getObject(base_qid);										              					    
							MultiChoiceInput mci = (MultiChoiceInput)base_co;
							if( null == mci )
							{
								Console.println("Exclude createItems mci is null! for base_qid: " + base_qid );
								continue;
							}
							MenuItem mi = mci.getMenuItemWithId(choiceItemId);
							excludeItems.addElement( mi );
						  }
					  }
				  }
		        } 
				else if( input.lastAnswer.getType() == 45 ) 
				{
					AnswerPacket ap = (AnswerPacket)input.lastAnswer;									            								
					int[] selectedAnswers = ap.getSelectedAnswers();									            								
					for(int i=0; i < selectedAnswers.length; i++ ) 
					{
						for(int j=0; j < input.choiceItems.length; j++ ) 
						{  
							MenuItem mi = input.choiceItems[j];											                		
							if ( mi.getNumericId() == selectedAnswers[i] ) 
							{
								MenuItem mi_exclude = (MenuItem)input.getMenuItemWithId(selectedAnswers[i]);
								excludeItems.addElement( mi_exclude );
								Console.println("SvengMultiChoiceList adding exclusion item: " + mi_exclude.getNumericId() + ", from input: " + input.getObjectId() );								            										            	 
							}
						}
					}
				} else {							              				    	
					Console.println("Unsupported packet! in content item exclusion logic. Packet is of type: "+ input.lastAnswer.getType()); 							              		
				}											      			        
		    } 
    		}
	    }
	    } 
        if ( excludeItems != null && excludeItems.size() == 0 ) {
        }
	    return excludeItems;
   }

   /**
    * Rebuilds rows and resets checkedItems from the items' isSelected flags, skipping excluded
    * items and those hidden by the search bar. With a search bar the previous selection is added
    * back afterwards, so filtering keeps checks on hidden items; without one the previous
    * selection is dropped.
    */
   public MenuViewController.MenuViewItem[] createMenuViewItemsFromChoiceItems( MenuItem[] items ) {
      ArrayList<MenuViewController.MenuViewItem> mvis = new ArrayList<MenuViewController.MenuViewItem>();
      ArrayList<String> old_checked_items = new ArrayList<String>();
      for( int i = 0; i < checkedItems.size(); i++ ) {
    	  old_checked_items.add( (String)checkedItems.get( i ) );
      }
      checkedItems.clear();
      for( MenuItem item : items ) {
    	  if( ! item.isExcluded && ! searchBarFilteredItem( item ) ) {
    		  mvis.add( new ChoiceMenuViewItem( null, item ) );
    		  // For a ChoiceInput of object type 6 the initialSelection id is checked instead of
    		  // the per-item flags; it is set once per included item, and setCheckedState keeps it
    		  // from being added twice.
    		  if( getChoiceInput() != null && getChoiceInput().getObjectType() == 6 ) {
    			  if( getChoiceInput().initialSelection > 0 ) {
    				  setCheckedState( Integer.toString(getChoiceInput().initialSelection), true);
    			  }    			  
    		  } else {
    			  setCheckedState( item.objectId, item.isSelected );
    		  }
    		  // The other flag is set only when ranking-multichoiceanswer is off, and it must be
    		  // on the item before createItemView builds the row, which reads it.
    		  if ( contentObject.hasProperty(PROPERTY_CHOICE_OTHER) && questionIsValidForTextInput()) {
    			  String id = contentObject.getProperty(PROPERTY_CHOICE_OTHER);
    			  if( ((String)item.objectId).equals(id)){
    				  item.setProperty("other", true);
    			  }
    		  }
    	  }
      }
      if( hasSearchBar() ) {     
          for( int i = 0; i < old_checked_items.size(); i++ ) {
        	  setCheckedState( (String)old_checked_items.get( i ), true );
          }
      }
      return mvis.toArray( new MenuViewController.MenuViewItem[mvis.size()] );      
   }

   public MenuViewController.MenuViewItem[] createSingleChoiceItems( ChoiceInput ci ) {
  	return createMenuViewItemsFromChoiceItems(ci.choiceItems);
   }

   public MenuViewController.MenuViewItem[] createMultiChoiceItems( MultiChoiceInput mi ) {
	   return createMenuViewItemsFromChoiceItems(mi.choiceItems);
   }



    /**
     * Each created content view gets a new unique view id.
     */
    public View createContentView() {
        View menu_view   = super.createContentView();
        menu_view.setId( ReactorUIController.getNextUniqueViewId() );
        return menu_view;
    }

    /**
     * A getAnswerPacket hook may supply the whole packet through answerpacket. Otherwise single
     * choice sends the chosen numeric id plus other text, generated multi-choice sends one grouped
     * packet per source question, ordered multi-choice sends ranks or an id string, and plain
     * multi-choice sends a flag per item; content of neither type gives null.
     */
    public AnswerPacket getAnswerPacket() {
        return getAnswerPacket( reactorSection.getId() );
    }

    public AnswerPacket getAnswerPacket( String section_id ) {
    	HashMap<String, Object> hook_data = new HashMap<String, Object>();
    	hook_data.put( "view_controller", this );
    	hook_data.put( "section_id", section_id );
    	getSection().getReactorController().getHookManager().throwHook("getAnswerPacket", hook_data);
    	AnswerPacket packet;
    	if( hook_data.get( "answerpacket" ) != null ) {
    		packet = (AnswerPacket)hook_data.get( "answerpacket" );
    	} else {
    		String choice_other_id = null; 
    		if (contentObject.hasProperty(PROPERTY_CHOICE_OTHER)) {
    			choice_other_id = contentObject.getProperty(PROPERTY_CHOICE_OTHER);
    		}
    		ChoiceInput ci = getChoiceInput();
    		if( ci != null ) {
    			String choice_other_input = null;
    			// Other text is read from the row only when the other id is the chosen one;
    			// otherwise it is cleared, so text typed under a previous pick is not sent.
    			if( choice_other_id != null ) {
    				if( choice_other_id.equals( getSingleChoiceAnswerText() ) ) {
    					choice_other_input = getChoiceOtherTextFromView();
    				}else {
    					choice_other_input = null;
    				}
    			}	
    			setChoiceOtherText( choice_other_input );
    			packet = ci.getAnswer( section_id, getSingleChoiceAnswer(), choiceOtherText );
    		} else {
    			MultiChoiceInput mi = getMultiChoiceInput();
    			if (mi == null) {
    				packet = null;
    			}else {	
    				// Groups follow the first-seen order of genansqid values; items tagged q.a,
    				// q.a, q.b give two packets, the first holding two choice ids.
    				if( mi.getProperty( "generate-from-answer" ) != null ) {
    					// Group the answers by the question they were generated from.
    					ArrayList<Object[]> groups = new ArrayList<Object[]>( );				
    					MenuItem[] choiceItems = mi.choiceItems;
    					for( int i = 0; i < choiceItems.length; i++ ) {
    						addToGroupAnswer( groups, choiceItems[i].getProperty( GEN_ANSWER_QID_PROPERTY ), choiceItems[i].getProperty( GEN_ANSWER_CHOICEID_PROPERTY ), getCheckedState( choiceItems[i].objectId ) );
    					}
    					ReactorPacket[] aps = new ReactorPacket[groups.size()];
    					for( int i = 0; i < aps.length; i++ ) {
    						aps[i] = getGroupedAnswerPacket( groups.get( i ), section_id );
    					}
    					packet = new AnswerPacket( section_id, mi.objectId, aps );
    				} else {	                	
    					if( isOrdered ) {	
    		                // Ranking answers send ids in checkedItems order, each flagged true; a
    		                // non-numeric id becomes -1 with a warning. The constructor whose
    		                // first argument is 9 is used only when other text is stored.
    		                if( contentObject.getBooleanProperty( "ranking-multichoiceanswer", false ) ) {
    		                	// Answer as a ranking style multi choice answer.
    		                	int[] ids = new int[checkedItems.size()];
    		                	boolean[] checks = new boolean[ids.length];
    		                	for( int i = 0; i < ids.length; i++ ) {
    		                		checks[i] = true;
    		                		try {
    		                			ids[i] = Integer.parseInt( (String)checkedItems.get( i ) );
    		                		} catch (NumberFormatException e) {
    		                			Console.w( "non-numeric choice id in " + contentObject.objectId + " " + (String)checkedItems.get( i ) );
    		                			ids[i] = -1;
    		                		}
    		                	}
    		                	if( choiceOtherText != null ) {
    		                		packet = new AnswerPacket( 9, section_id, getMultiChoiceInput().objectId, ids, checks, choiceOtherText );
    		                	} else {
    		                		packet = new AnswerPacket( section_id, getMultiChoiceInput().objectId, ids, checks );
    		                	}
    		                } else {
    		                	// Ordered questions not answered as rankings send the checked ids
    		                	// joined by commas in rank order.
    		                	packet = getTextAnswerPacket( section_id );
    		                }			            
    					} else {
    						boolean[] selects = getCheckedStateArray();
    						String choice_other_input = null;
    						if( choice_other_id != null ) {
    							if( getCheckedState( choice_other_id ) ) {
    								choice_other_input = getChoiceOtherTextFromView();
    							}else {
    								choice_other_input = null;
    							}
    						}	
    						setChoiceOtherText( choice_other_input );
    		    			packet = mi.getAnswer( section_id, selects, choiceOtherText, choice_other_id );
    					}
    				}
    			}
    		}
    	}
        return packet;
    } 
          
    /**
     * Multi-choice sends the checked ids joined by commas in the order they were checked, so 4
     * then 1 then 7 gives 4,1,7, and no selection sends an empty string; single choice sends the
     * chosen id text.
     */
    public AnswerPacket getTextAnswerPacket( String section_id ) {
    	ChoiceInput ci = getChoiceInput();
        AnswerPacket packet;
    	if( ci != null ) {
    		packet = new AnswerPacket( section_id, getChoiceInput().objectId, getSingleChoiceAnswerText() );
    	} else {
        	String answer_string = "";
     	    for (int i = 0; i < checkedItems.size(); i++) {
                if (answer_string.equals("")) {
                    answer_string = (String)checkedItems.get( i );
                } else {
                    answer_string = answer_string + "," + (String)checkedItems.get( i );
                }
            }
    	    packet = new AnswerPacket( section_id, getMultiChoiceInput().objectId, answer_string );
    	}
        return packet;
    } 
    
    /**
     * Each group is an array of the qid, its choice ids and their selected flags, the last two
     * kept as parallel vectors filled in item order. A group is found by linear search comparing
     * qid with equals.
     */
    void addToGroupAnswer( ArrayList<Object[]> groups, String qid, String cid, boolean selected ) {
    	Object[] answergroup = null;
    	// Find/create group container for qid.
    	for( int i = 0; i < groups.size(); i++ ) {
    		Object[] check_item = (Object[])groups.get( i );
    		if( check_item[0].equals( qid ) ) {
    			answergroup = check_item;
    			break;
    		}
    	}
    	if( answergroup == null ) {
    		// Container does not exist, so create it!
    		answergroup = new Object[] { qid, new Vector<String>(), new Vector<Boolean>() };
    		groups.add( answergroup );
    	}
    	// Add choiceId and selected.
        ((Vector<String>) answergroup[1]).addElement(cid);
        ((Vector<Boolean>) answergroup[2]).addElement( new Boolean( selected ) );        
    }
    
    /**
     * Choice ids are parsed as integers, so a non-numeric genanscid throws NumberFormatException
     * here.
     */
    AnswerPacket getGroupedAnswerPacket( Object[] answergroup, String section_id ) {
        Vector cidlist = (Vector)answergroup[1];
        Vector sellist = (Vector)answergroup[2];
        int[] cids = new int[cidlist.size()];
        boolean[] sels = new boolean[cids.length];
        for( int i = 0; i < cids.length; i++ ) {
            cids[i] = Integer.parseInt( (String)cidlist.elementAt( i ) );
            sels[i] = ((Boolean)sellist.elementAt( i )).booleanValue();
        }  
        return new AnswerPacket( section_id, (String)answergroup[0], cids, sels );
    }  
        
    /**
     * Returns -1 when nothing is chosen or the chosen id is empty or not numeric; an id of 12
     * gives 12.
     */
    public int getSingleChoiceAnswer() {
        int i = -1;
        String s = getSingleChoiceAnswerText();
        if( s != null ) {
            try {
                i = Integer.parseInt(s);
            } catch(NumberFormatException e) {}
        }
        return i;
    }

    /**
     * Prefers the first checked id in item order; otherwise falls back to the list's selected
     * position and gives an empty string when that is invalid. Multi-choice questions get null.
     */
    public String getSingleChoiceAnswerText() {
        ChoiceInput ci = getChoiceInput();
        if (ci != null) {
        	for( int i = 0; i < ci.choiceItems.length; i++ ) {
        		if( getCheckedState( ci.choiceItems[i].objectId ) ) {
				   	return ci.choiceItems[i].objectId;
        		} 
        	}
            int sel_pos = menuListView.getSelectedItemPosition();
            return ( sel_pos != ListView.INVALID_POSITION && sel_pos >= 0 &&  sel_pos < getItems().length ) ? getItems()[sel_pos].getItemId() : "";            
        }
        return null;
    } 

    /**
     * Restores checks from a saved packet. Single choice accepts types 10 and 9; multi-choice
     * accepts 45 and 9, plus 37 for generated questions, and ignores other types. With has-include
     * the ids are read from the inputAnswer text instead of numeric answer ids.
     */
    public void setInitialValueFromAnswerPacket( AnswerPacket ap ) {
    	Console.w( "ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is " + ap );
        if (ap == null) {
        	Console.w("AnswerPacket is null");
        } else {
            ChoiceInput ci = getChoiceInput();
            MultiChoiceInput mi = getMultiChoiceInput();
            if( ci != null && ( ap.getType() == 10 || ap.getType() == 9 ) ) {                
            	if( ! ci.hasProperty( "has-include" ) ) {
	            	for (int i=0; i < ci.choiceItems.length; i++) {
	            		setCheckedState( ci.choiceItems[i].objectId, ap.isSelected( ci.choiceItems[i].getNumericId() ) );
	            	}		            	
	            	if( ap.inputAnswer != null ) {
	            		setChoiceOtherText(ap.inputAnswer);
	            	}

            	} else if( ap.inputAnswer != null ) {
            		for (int i=0; i < ci.choiceItems.length; i++) {
        				if( ci.choiceItems[i].objectId.equals( ap.inputAnswer ) ) {
        					setCheckedState( ci.choiceItems[i].objectId, true );
        				}
            		}
            	} 
		    } else if( mi != null ) {  
				if( ap.getType() == 45 || ap.getType() == 9 ) {
					if( ! mi.hasProperty( "has-include" ) ) {
						for(int j=0; j < ap.answerIds.length; j++) {
							for (int i = 0; i < mi.choiceItems.length; i++) {
								if ( mi.choiceItems[i].getNumericId() == ap.answerIds[j] ) {
									setCheckedState( mi.choiceItems[i].objectId, ap.isSelected( mi.choiceItems[i].getNumericId() ) );
									break;
								}
							}
						}
						// The other text is the last comma-separated part of inputAnswer, trimmed,
						// so 2,5, other words stores other words.
						if( ap.inputAnswer != null ) {
							String[] answers = ap.inputAnswer.split( "," );
							String answer = answers[ answers.length - 1 ].trim();
                            setChoiceOtherText( answer );
						}

					} 
					else if( ap.inputAnswer != null ) {
						String[] answers = ap.inputAnswer.split( "," );
						for( int i = 0; i < answers.length; i++ ) {
							String answer = answers[i];
							for (int j=0; j < mi.choiceItems.length; j++) {
								if ( mi.choiceItems[j].objectId.equals( answer ) ) {
									setCheckedState( mi.choiceItems[j].objectId, true );
								}
							}
						}
					}
				} else if( ap.getType() == 37 ){
						// Each item is matched to the nested packet whose answerId equals its
						// genansqid and checked by its genanscid parsed as an integer; any
						// exception is printed and ends the restore at that point.
						try {
							for( int i = 0; i < mi.choiceItems.length; i++ ) {
								String qid = mi.choiceItems[i].getProperty( GEN_ANSWER_QID_PROPERTY );
								for(int j = 0; j < ap.ansPackets.length; j++ ) {
									AnswerPacket mca = (AnswerPacket)ap.ansPackets[j];								
									if( mca.answerId.equals( qid ) ) {								
										setCheckedState( mi.choiceItems[i].objectId, mca.isSelected( Integer.parseInt( mi.choiceItems[i].getProperty( GEN_ANSWER_CHOICEID_PROPERTY ) ) ) );
									}
								}
							}
						} catch ( Exception e ) {
				            e.printStackTrace();
						}
				}
		    } else {
		    	Console.w( "AnswerPacket type and input type does not match. AnswerPacket type = " + ap.getType() + ", input class = " + contentObject.getClass().getName() );
		    }
        }
    }
    
    /**
     * Passes when the minimum is met or an exclusive item is the lone pick, the maximum is not
     * exceeded, and any scroll-to-end requirement is met.
     */
    public boolean validateAnswer( boolean show_message ) {
    	return ( validateMinSelect( show_message ) || isExclusiveSelected() ) && validateMaxSelect( show_message ) && ( mustScrollDown == null || ! mustScrollDown );
    }

    /**
     * Only the controller's flag changes: taps are ignored while it is off (onMenuItemClick,
     * itemClicked and itemSelected check it), and the items' selectable flags, which hold the
     * greyed-out state set by conditions, are left as they are.
     */
    public void setSelectionEnabled( boolean enabled ) {
    	selectionEnabled = enabled;
    }

    public boolean isSelectionEnabled() {
    	return selectionEnabled;
    }
    
    /**
     * Defaults to 0 when choice-quiznext-delay is not styled.
     */
    public int getQuizNextDelay() {
    	return reactorSection.getStyleInteger( "choice-quiznext-delay", getStyleClass(), 0 );
    }
    
    /** Check if there is any choice items that is not excluded.
     *  This is needed to make sure that at least one choice is displayed if any of the enabling questions is excluded.  
     * @return true if one choice item exists in the generated choice list that is not excluded.   
     */
    public boolean hasIncludedItems() {
    	// True as soon as one item is not flagged excluded; an empty item list gives false.
    	ChoiceInput ci = getChoiceInput();
    	MultiChoiceInput mci = getMultiChoiceInput();
    	
    	MenuItem[] menuItems = null;
    	if( ci != null ) {
    		menuItems = ci.choiceItems;
    	}
    	if( mci != null ) {
    		menuItems = mci.choiceItems;
    	}

		for( int i = 0; i < menuItems.length; i++ ) {
			if ( ! menuItems[i].isExcluded ) {
				return true;
			}
		}
		Console.println( "MultiChoice does not contain any visible items!!!!!!!!!!");
		return false;    	
    }
    
    /** Evaluate the if/condition properties of the choice items and
    *   hide or grey out the items whose condition is false.
    */
   public void checkAlternativeVisibility( Object survey_object ) {
	   	// For each item with an if or condition property, the result comes from the hook's eval
	   	// entry, replaced by the survey object's evaluation of the if expression when a
	   	// SurveyObject is given. In hide style a false result excludes the item; in greyout style
	   	// it makes the item unselectable. Rows are rebuilt afterwards.
	   	ChoiceInput ci = getChoiceInput();
	      MultiChoiceInput mci = getMultiChoiceInput();	    	
	      MenuItem[] items = null;
	      if( ci != null ) {	    		
	              items = ci.choiceItems;
	      }
	      if( mci != null ) {	    		
	              items = mci.choiceItems;
	      }
	      
        // Only multi-choice reads item-inactive-style; single choice always uses hide.
        String inactive_style = "hide";
        if ( mci != null ) {
        	inactive_style = reactorSection.getStyleString("item-inactive-style", mci.getStyle(), "hide" );
        }
		for( MenuItem mi : items ) {
	        String if_property = mi.getProperty("if");
	        String condition_property = mi.getProperty("condition");
	        if ( null != mi && ( null != if_property || null != condition_property ) ) {	    
	        	boolean eval = false;
				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put( "view_controller", this );
				hook_data.put( "survey_object", survey_object );
				hook_data.put( "condition_property", condition_property );
				hook_data.put( "if_property", if_property );
				getSection().getReactorController().getHookManager().throwHook("checkAlternativeVisibility", hook_data);
				Object temp = hook_data.get( "eval" );
				if( temp instanceof Boolean ) {
					eval = (Boolean)temp;
				}
				if ( survey_object instanceof SurveyObject ) {
	        		eval = ((SurveyObject)survey_object).evaluateAndOrExpression( if_property );
	        	}

            	// Style values other than hide and greyout leave the item as it is.
            	if ( inactive_style != null && inactive_style.equals("hide") ) {
	        		mi.isExcluded = ! eval;            		
	        	} else if ( inactive_style != null && inactive_style.equals("greyout") ) {
	        		mi.setSelectable( eval );
	        	}
	        }     
		}
		recreateItems();
   }

   /**
    * The end is reached when offset plus extent equals the range, or the extent exceeds the range;
    * with range 1000 and extent 400 the offset must be 600. Once reached the flag is cleared for
    * good and the answer command refreshed with its cached id.
    */
   public void updateMustScrollDown() {
		if( mustScrollDown != null ) {
			if( ( verticalScrollOffset + verticalScrollExtent == verticalScrollRange ) ||  verticalScrollExtent > verticalScrollRange ) { 
				// Scrolled to end, enable answering
				mustScrollDown = null;
				checkAnswerCommand( false );								
			}
		}
   }
    /**
     * The scroll requirement is checked once at creation, which clears it if the scroll values
     * already show the end. With an other option the content view is stretched to fill its parent.
     */
    public View createRootView() {
        View sv = super.createRootView();
        boolean must_scroll_down = getSection().getStyleFlag("must-scroll-down-flag", getStyleClass(), false);
        if (must_scroll_down) {
            mustScrollDown = true;
            updateMustScrollDown();
        }
        if (contentObject.hasProperty(PROPERTY_CHOICE_OTHER)) {
            FrameLayout.LayoutParams lp = getContentViewLayoutParams();
            lp.height = FrameLayout.LayoutParams.FILL_PARENT;
            getContentView().setLayoutParams(lp);
            getContentView().requestLayout();
        }
        return sv;
    } 
    
    /**
     * Keeps rechecking the scroll position while a scroll-to-end requirement is pending.
     */
    public void onScroll( android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {    	
    	super.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
    	if ( mustScrollDown != null  ) {
    		updateMustScrollDown();    		
    	}
    }   

    /**
     * Picks the command to manage: the choice-answer-cmd style value, else a command whose target
     * contains __answer. try_fetch re-reads these ids; false reuses the cached ones. The command
     * is enabled exactly when validateAnswer passes, and the answerCommandStateChanged hook fires
     * after each update.
     */
    public void checkAnswerCommand( boolean try_fetch ) { 
        if( try_fetch ) {
        	answerCmd = reactorSection.getStyleValue( "choice-answer-cmd", getStyleClass() );
        } 
        if( answerCmd != null ) {
    		setCommandEnabled( answerCmd, validateAnswer( false ) );
    		HashMap<String, Object> hook_data = new HashMap<String, Object>();
    		hook_data.put( "view_controller", this );
    		getSection().getReactorController().getHookManager().throwHook("answerCommandStateChanged", hook_data);
        } else {
	        // Backup solution 
	        if( try_fetch ) {
	        	answerCmd2 = getCommandIdContainingTarget( "__answer" );
	        }
	        if( answerCmd2 != null ) {
	    	    setCommandEnabled( answerCmd2, validateAnswer( false ) );
	    		HashMap<String, Object> hook_data = new HashMap<String, Object>();
	    		hook_data.put( "view_controller", this );
	    		getSection().getReactorController().getHookManager().throwHook("answerCommandStateChanged", hook_data);
	        }
        }
    }

	/**
	 * Other text is offered only for questions not answered as rankings.
	 */
	private boolean questionIsValidForTextInput() {
		return !contentObject.getBooleanProperty( "ranking-multichoiceanswer",false);
	}
    
    /**
     * Row model adding the inline-alt flag and a choice-specific icon width, both read from the
     * section's style on each revalidate.
     */
    public class ChoiceMenuViewItem extends MenuViewController.MenuViewItem {
		boolean inlineAlt = false;

		public ChoiceMenuViewItem( TargetedMenuItem tmi, MenuItem mi ) {
			super( tmi, mi );
		}

		public void revalidate() {
			super.revalidate();
            String style_class = getStyleClass();

			inlineAlt = ChoiceInputViewController.this.getSection().getStyleFlag( "inline-alt-flag", style_class, false );

            // choice-icon-width overrides the icon width, keeping the current width when the style
            // is unset.
            setIconWidth( ChoiceInputViewController.this.getSection().getStylePixels( "choice-icon-width", style_class, getIconWidth() ) );
		}
    }

}
