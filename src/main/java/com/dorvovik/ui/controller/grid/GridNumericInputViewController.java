/*
 * Builds a scrollable table of numeric inputs for a Form, with one row per question or subheader
 * taken from "gridquestion…" and "subheader" properties and one column per "grid-alt-…" property.
 * Each edit in a cell calls revalidate, which refreshes fonts, fills an optional totals row
 * (present only when "grid-sum" is set) with per-column sums, and enables the answer command only
 * when every cell parses and every total lies within the form's TextInput min/max. getAnswerPacket
 * flattens the cells row by row into child packets with ids of the form "<object id suffix>.<row
 * id>.<column id>". setInitialValueFromAnswerPacket keeps packets that createContentView later
 * writes back into cells using the same ids, so it must run before the view is built. invokeTarget
 * handles the answer, setanswered, ifanswered, saveform and checkanswer macros and passes any
 * other target to the superclass.
 */
package com.dorvovik.ui.controller.grid;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.CommandHelper;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.VerticalTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class GridNumericInputViewController extends Re4ctorViewController
                            implements InputViewController {
  /**
   * Default row background, used when the "choice-style-grid-item-bkg-clr" style colour is absent.
   */
  private final static int DEF_ITEM_BKG = 0x50ffffff;
  /**
   * Child answer packets kept by setInitialValueFromAnswerPacket; createContentView reads them
   * only if they are set before it runs.
   */
  private AnswerPacket[] initialFaps = null;
  protected String answerCmd = null;
  /**
   * In-memory flag set by a successful answer macro or by setanswered, and read by ifanswered.
   */
  private boolean isAnswered = false;
  /**
   * Visible rows in property order, subheaders included, after if and deny clauses have filtered
   * them; may be null when the form has no property names.
   */
  private ArrayList<GridRow> rowInfo;
  /**
   * Columns in property order; its size fixes how many cells each question row and the totals row
   * hold.
   */
  private ArrayList<GridQuestionAlt> colInfo;


  /**
   * Index 0 is the column header row and index n+1 is the row for rowInfo entry n; the cell
   * accessors rely on this one-row offset.
   */
  private ArrayList<TableRow> tableRows = new ArrayList<TableRow>();


  /**
   * Holds the sum TextViews; it is kept outside tableRows so that its values are never added into
   * the column sums.
   */
  private TableRow totalsRow = null;

  public boolean currentScreenSupportsInlineTitle() {
    return true;
  }


  /**
   * Builds one button per command that the superclass or the default-command style chooses to
   * display (method 1), in a vertical layout unless "command-layout" is "horizontal".
   */
  public void setupCommands() {
    String style_class = getStyleClass();
    CommandObject back_cmd = CommandHelper.getBackCommandId(this);
    boolean show_back_cmd = 
      getSection().getStyleFlag("show-back-command", style_class, false);
    LinearLayout button_layout = new LinearLayout(getContext());
    final String command_layout = 
      getSection().getStyleString("command-layout", style_class,
                                  "vertical");
    if (command_layout.equals("horizontal")) {
      button_layout.setOrientation(LinearLayout.HORIZONTAL);
    } else {
      button_layout.setOrientation(LinearLayout.VERTICAL);
    }
    if (contentObject instanceof DisplayableObject) {
      DisplayableObject dobj = ((DisplayableObject) contentObject);
      if (dobj.commandIds.length > 0) {
        for (int i = 0; i < dobj.commandIds.length; i++) {
          ContentObject cobj =
            reactorSection.getObject(dobj.commandIds[i]);
          if (cobj instanceof CommandObject) {
            final CommandObject cmd = (CommandObject)cobj;
            // The back command is skipped unless the "show-back-command" style flag is set.
            if (cmd == back_cmd &&
                !show_back_cmd) {
              continue;
            }
            String cmd_str = dobj.commandTargets[i];

            // "__edit" targets are replaced by the TextInput's own "__back…quizanswer" target; if
            // several match, the last one wins.
            if (cmd_str.startsWith("__edit")) {
              // Find command target
              TextInput inp = getNumInput();
              for (final String inp_cmd : inp.commandTargets) {
                if (inp_cmd.contains("quizanswer") &&
                    inp_cmd.startsWith("__back")) {
                  // Drops the first seven characters, which are the six of "__back" plus the one
                  // after them.
                  cmd_str = inp_cmd.substring(7);
                }
              }
            }
            final String cmd_target = cmd_str;


            final int display_method =
              getCommandDisplayMethod(cmd, cmd_target);
            if (display_method == 1) {
              final ReactorButton button = new ReactorButton(getContext());
              button.setText(cmd.commandLabel);
              button.setTag(cmd);
              button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                  commandSelected(cmd_target);
                }
              });
              LinearLayout.LayoutParams lp
                = new LinearLayout.LayoutParams
                  (LinearLayout.LayoutParams.FILL_PARENT,
                   LinearLayout.LayoutParams.FILL_PARENT);
              lp.gravity = Gravity.FILL;
              // Equal weights make buttons share the row evenly in a horizontal layout, e.g. two
              // buttons get half each.
              lp.weight = 0.5f;
              button_layout.addView(button, lp);
            }
          }
        }
      }
    }
    // With no buttons the command area is cleared with null rather than left as an empty layout.
    if (button_layout.getChildCount() == 0) {
      // No commands to display
      setCommandButtonView(null);
    } else {
      // Commands to display
      setCommandButtonView(button_layout);
    }
  }


  /**
   * Re-read from the style on every createContentView call and applied to every row, header and
   * totals rows included.
   */
  private int itemBkgClr = DEF_ITEM_BKG;
  /**
   * Rebuilds the whole table: the inline title, the column header row, one row per GridRow, an
   * optional totals row, and then any initial values. tableRows is reset each time, so older views
   * are no longer tracked.
   */
  public View createContentView() {
    itemBkgClr = reactorSection.getStyleColor("choice-style-grid-item-bkg-clr", getStyleClass(), DEF_ITEM_BKG);
    rowInfo = getRowInfoFromContentObject();
    colInfo = getQuestionAlternatives();
    tableRows = new ArrayList<TableRow>();

    FrameLayout.LayoutParams main_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                        FrameLayout.LayoutParams.FILL_PARENT);
    FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                         FrameLayout.LayoutParams.FILL_PARENT);
    TableLayout.LayoutParams row_params = new TableLayout.LayoutParams(
                                                                       TableLayout.LayoutParams.FILL_PARENT,
                                                                       TableLayout.LayoutParams.WRAP_CONTENT);
    row_params.weight = 1;

    ScrollView sr = new ScrollView(getContext());
    sr.setLayoutParams(main_params);
    sr.setFillViewport(true);

    TableLayout rl = new TableLayout(getContext());
    rl.setLayoutParams(table_params);
    rl.setStretchAllColumns(true);
    rl.setShrinkAllColumns(true);
    rl.setScrollContainer(true);
    rl.setVerticalScrollBarEnabled(true);
    rl.setHorizontalScrollBarEnabled(true);


    TableRow.LayoutParams content_params_header = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                                            TableRow.LayoutParams.WRAP_CONTENT);
    // The title spans the label column plus every answer column, e.g. three alternatives give a
    // span of 4.
    content_params_header.span = colInfo.size()+1;
    rl.addView(createInlineTitleView(), content_params_header);

    TableRow.LayoutParams content_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                                                     TableRow.LayoutParams.FILL_PARENT);
    content_params.weight = 1;
    // Zero width with weight 1 makes every column share the row width equally, whatever its
    // content.
    content_params.width = 0;

    TableRow.LayoutParams et_content_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                                                        TableRow.LayoutParams.FILL_PARENT);
    et_content_params.weight = 1;
    et_content_params.width = 0;

    TableRow current_row = new TableRow(getContext());

    TextView vtv;
    // With three or more columns the headers use vertical text so that narrow columns still fit
    // their labels.
    if (colInfo.size() < 3) {
      vtv = new TextView(getContext(), null);
    } else {
      vtv = new VerticalTextView(getContext(), null);
    }
    final String style_class = getStyleClass();
    TextProperties tp =
        reactorSection.getStyleFont("txt-font", style_class,
                                    new TextProperties());
      tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, 0xff000000));
      currentTPs = tp;

    tp.setOnTextView(vtv);
    vtv.setGravity(Gravity.CENTER);
    vtv.setHorizontallyScrolling(false);
    // The first header cell stays empty; it sits above the column of row labels.
    current_row.addView(vtv, content_params);

   
    ReactorSection rs = getSection();

    for (int i = 0; i < colInfo.size(); i++) {
      TextView vtv1;
      if (colInfo.size() < 3) {
        vtv1 = new TextView(getContext(), null);
      } else {
        vtv1 = new VerticalTextView(getContext(), null);
      }
      tp.setOnTextView(vtv1);
      final TextView tv3 = vtv1;
      vtv1.setHorizontallyScrolling(false);
      vtv1.setText(rs.getCompiledText(colInfo.get(i).name));
      tv3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      tv3.setMaxWidth(120);
      current_row.addView(vtv1, et_content_params);
    }

    current_row.setBackgroundColor(itemBkgClr);
    rl.addView(current_row, row_params);
    tableRows.add(current_row);
    if (rowInfo != null) {
    for (GridRow row : rowInfo) {
      current_row = new TableRow(getContext());
      current_row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      // Subheader rows hold only one label spanning the whole width, so they have no EditText for
      // the cell accessors to find.
      if (row.isHeader()) {
        TextView tv = new TextView(getContext());
        tp.setOnTextView(tv);
        tv.setGravity(Gravity.CENTER);
        tv.setHorizontallyScrolling(false);
        tv.setText(rs.getCompiledText(row.getName()));
        current_row.addView(tv, content_params_header);
      } else {
      
        TextView tv = new TextView(getContext());
        tp.setOnTextView(tv);
        tv.setGravity(Gravity.CENTER);
        tv.setHorizontallyScrolling(false);
        tv.setText(rs.getCompiledText(row.getName()));

        current_row.addView(tv, content_params);

        // One number-only EditText per column, placed after the row label at child index 0, so
        // column c is child c+1.
        for (int i = 0; i < colInfo.size(); i++) {
          EditText et = new EditText(getContext());
          et.setImeOptions(EditorInfo.IME_ACTION_DONE);
          et.setInputType(InputType.TYPE_CLASS_NUMBER);
          et.setText("");

          et.addTextChangedListener(new TextWatcher()
          {
            public void beforeTextChanged(CharSequence s, int parm2, int parm3,
                                          int parm4){
            }
          
            public void onTextChanged(CharSequence s, int parm2, int parm3,
                                      int parm4){
            }
          
            // Every change, including setText during initial loading, recomputes totals and the
            // enabled state of the answer command.
            public void afterTextChanged(Editable s){
              revalidate();
            }
          });
          
          current_row.addView(et, et_content_params);
        }
      }
      current_row.setBackgroundColor(itemBkgClr);
      rl.addView(current_row, row_params);
      tableRows.add(current_row);
    }
    }

    {
      // The totals row exists only when the "grid-sum" property names its label.
      String grid_sum_row = getContentObject().getProperty("grid-sum");
      if (grid_sum_row != null) {
        current_row = new TableRow(getContext());
        current_row.setGravity(Gravity.LEFT);
        TextView tv = new TextView(getContext());
        tp.setOnTextView(tv);
        tv.setGravity(Gravity.CENTER);
        tv.setHorizontallyScrolling(false);
        tv.setText(rs.getCompiledText(grid_sum_row));

        tv.setMaxWidth(50);
        current_row.addView(tv, content_params);

        for (int i = 0; i < colInfo.size(); i++) {
          TextView tv1 = new TextView(getContext());
          tv1.setInputType(InputType.TYPE_CLASS_NUMBER);
          tv1.setText("");


          current_row.addView(tv1, content_params);
        }

        current_row.setBackgroundColor(itemBkgClr);
        rl.addView(current_row, row_params);
        // Only this branch sets totalsRow; revalidate and validateMinMax skip totals while it is
        // null.
        totalsRow = current_row;

      }
    }
    sr.addView(rl);
    // Cells with no matching stored packet receive "0" rather than staying empty.
    if (initialFaps != null) {
      // Retrieve initial value
      String co_id = getContentObject().getObjectId();
      // Keeps the text after the last dot; with no dot lastIndexOf gives -1, so the whole id is
      // kept.
      co_id = co_id.substring(co_id.lastIndexOf(".")+1);


      for (int tr = 0; tr < rowInfo.size(); tr++) {
          GridRow current_row_info = rowInfo.get(tr);
          for (int tc = 0; tc < colInfo.size(); tc++) {
            String col_id = colInfo.get(tc).id;
            // Subheader rows are visited too, but setCellValue finds no EditText in them and
            // changes nothing.
            setCellValue(tr, tc, getAnswerFromAP(co_id + "." + current_row_info.getId() + "." + col_id, initialFaps));
          }
      }
    }
    
    return sr;
  }
      /**
       * Text style captured by createContentView; revalidate reapplies fonts only when the current
       * style differs from it.
       */
      TextProperties currentTPs;
    
    
    
   
      
          
  /**
   * Returns the first TextInput among the form items, or null if there is none; it supplies the
   * min/max bounds and the edit command target.
   */
  public TextInput getNumInput() {
    Form obj = (Form)getContentObject();
    TextInput inp = null;
    for (FormItem item : obj.formItems) {
      ContentObject co = getSection().getObject(item.getItemObjectId());
      if (co instanceof TextInput) {
        inp = (TextInput)co;
        break;
      }
    }
    return inp;
  }
  
  
  
  /**
   * Uses the text of the first StringItem in the form as the title; "inline-title-…" style keys
   * override the general title font and colour.
   */
  public void revalidateInlineTitleTextView(TextView tv) { 
    String style_class = getStyleClass();
    Form obj = (Form)getContentObject();
    StringItem label = null;
    for (FormItem item : obj.formItems) {
      ContentObject co = getSection().getObject(item.getItemObjectId());
      if (co instanceof StringItem) {
        label = (StringItem)co;
        break;
      }
    }
    CharSequence title = label.itemText;
    if (title.length() == 0) {
      title = "";
    }
    tv.setText(getSection().getCompiledText(title.toString()));
    tv.setPadding(5, 5, 5, 5);
    TextProperties tp = 
      getSection().getStyleFont("title-font", style_class);
    int clr =
      getSection().getStyleColor("title-txt-clr", style_class, 0x00ffffff);
    // The title font and colour act as fallbacks when the inline-title keys are absent.
    tp = getSection().getStyleFont("inline-title-txt-font", style_class, tp);
    tp.setTextColor(getSection().getStyleColor("inline-title-txt-clr", style_class, clr));
    tp.setOnTextView(tv);
    // Only "center", in any letter case, centres the title; any other value aligns it to the top
    // left.
    if (getSection().getStyleString("inline-title-alignment", style_class, "left").
        equalsIgnoreCase("center")) {
      tv.setGravity(Gravity.CENTER);
    } else {
      tv.setGravity(Gravity.LEFT | Gravity.TOP);
    }
  }

  /**
   * Collects every "grid-alt-" property as one column, in the order getPropertyNames returns them.
   */
  private ArrayList<GridQuestionAlt> getQuestionAlternatives () {
    ArrayList<GridQuestionAlt> questions = new ArrayList<GridQuestionAlt>();
    Form obj = (Form)getContentObject();

    ArrayList<String> properties = new ArrayList<String>(Arrays.asList(obj.getPropertyNames()));
    for (String prop : properties) {
      if (prop.startsWith("grid-alt-")) {
        GridQuestionAlt new_alt = new GridQuestionAlt();
        new_alt.name = obj.getProperty(prop);
        // For example, "grid-alt-b" gives the column id "b".
        new_alt.id = prop.replace("grid-alt-", "");
        questions.add(new_alt);
      }
    }
    return questions;
  }

  /**
   * Walks the properties in order, so a question's "-if" and "-deny-if" properties must come after
   * it and before the next question or subheader.
   */
  private ArrayList<GridRow> getRowInfoFromContentObject () {
    ArrayList<GridRow> row_info = new ArrayList<GridRow>();
    Form obj = (Form)getContentObject();
    String[] names = obj.getPropertyNames();

    // With no property names the result is null, which createContentView checks for.
    if (names == null) {
      return null;
    }

    ArrayList<String> properties = new ArrayList<String>(Arrays.asList(names));
    String curr_row_id = null;
    GridRow curr_row_info = null;
    ArrayList<GridRow> hidden_rows = new ArrayList<GridRow>();
    for (String prop : properties) {
      // A subheader closes the pending row and starts a header row with an empty id; resetting
      // curr_row_id stops later clauses from attaching to it.
      if (prop.contains("subheader") ) {
        // A subheader
        if (curr_row_info != null) {
          row_info.add(curr_row_info);
        }
        curr_row_info = new GridRow(obj.getProperty(prop), "");
        curr_row_info.setAsHeader(true);
        curr_row_id = null;
      }
      if (prop.startsWith("gridquestion")) {
        // A question
        if (!prop.contains("-")) {
          if (curr_row_info != null) {
            row_info.add(curr_row_info);
          }
          curr_row_info = new GridRow(obj.getProperty(prop), prop.replace("gridquestion", ""));
          curr_row_id = prop;
          continue;
        } else if (curr_row_id != null && prop.startsWith(curr_row_id)) {
          // "-deny-if" is tested first because it also ends with "-if" and would otherwise be
          // stored as an if clause.
          if (prop.endsWith("-deny-if")) {
            // Property that specifies if a question should be hidden
            curr_row_info.setDenyClause(obj.getProperty(prop));
            continue;
          }
          if (prop.endsWith("-if")) {
            // Property that specifies if a question should be displayed
            curr_row_info.setIfClause(obj.getProperty(prop));
            // The row is hidden when the survey's expression is false; without a "surveyid"
            // property the clause is stored but not evaluated.
            String if_survey_id = getContentObject().getProperty("surveyid");
            if (if_survey_id != null &&
                !((SurveyObject)getSection().getObject(if_survey_id)).
                evaluateAndOrExpression(obj.getProperty(prop))) {
              hidden_rows.add(curr_row_info);
            }
            continue;
          }
        }
      }
    }
    // The last pending row is added here because rows are otherwise added only when the next one
    // starts.
    if (curr_row_info != null) {
      row_info.add(curr_row_info);
    }

    // Check deny clauses
    ArrayList<GridRow> row_info_checked = new ArrayList<GridRow>();
    // Drops the rows hidden by if clauses and the rows whose deny clause evaluates true; deny
    // clauses are ignored without "surveyid".
    for (GridRow row : row_info) {
      if (hidden_rows.contains(row)) {
        continue;
      }
      if (row.getDenyClause() != null) {
        // Check deny clause
        String survey_id = getContentObject().getProperty("surveyid");
        if (survey_id != null) {
          ContentObject cobj =
            getSection().getObject(survey_id);
          SurveyObject sobj = (SurveyObject)cobj;
          boolean tmp = 
            sobj.evaluateAndOrExpression(row.getDenyClause());
          if (tmp) {
            continue;
          }
        }
      }
      // Add question
      row_info_checked.add(row);
    }


    return row_info_checked;
  }

  int[] totalsSum;
  /**
   * Requires createContentView to have run first, since it reads colInfo, tableRows and totalsRow.
   */
  public void revalidate() {
    super.revalidate();

    int column_sums[] = new int[colInfo.size()];

    TextProperties tp =
      reactorSection.getStyleFont("txt-font", getStyleClass(),
                                  new TextProperties());
    tp.setTextColor(reactorSection.getStyleColor("txt-clr", getStyleClass(), 0xff000000));
    // Fonts are reapplied to every cell and to the totals row only when the style differs from the
    // one captured at build time.
    if (!tp.equals(currentTPs)) {
      for (TableRow row : tableRows) {
        final int child_count = row.getChildCount();
        for (int i = 0; i < child_count; i++) {
          if (row.getChildAt(i) instanceof VerticalTextView) {
            VerticalTextView tv = (VerticalTextView)row.getChildAt(i);
            tp.setOnTextView(tv);
          } else if (row.getChildAt(i) instanceof EditText) {
            EditText tv = (EditText)row.getChildAt(i);
            tp.setOnTextView(tv);
          } else if (row.getChildAt(i) instanceof TextView) {
            TextView tv = (TextView)row.getChildAt(i);
            tp.setOnTextView(tv);
          }
        }
      }


      if (totalsRow != null) {
        final int child_count = totalsRow.getChildCount();


        if (child_count > 0) {
          if (totalsRow.getChildAt(0) instanceof TextView) {
            TextView tv = (TextView)totalsRow.getChildAt(0);
            tp.setOnTextView(tv);
          }
          for (int i = 1; i < child_count; i++) {
            if (totalsRow.getChildAt(i) instanceof TextView) {
              TextView tv = (TextView)totalsRow.getChildAt(i);
              tp.setOnTextView(tv);
            }
          }

        }
      }
    }


    
    // Empty or unparsable cells count as 0; e.g. cells "40", "" and "60" in one column give a
    // total of 100.
    if (totalsRow != null) {
      for (TableRow row : tableRows) {
        final int child_count = row.getChildCount();
        for (int i = 0; i < child_count; i++) {
          if (row.getChildAt(i) instanceof EditText) {
            EditText tv = (EditText)row.getChildAt(i);
            int val = 0;
            try {
              val = Integer.parseInt(tv.getText().toString());
            } catch (NumberFormatException e) {
            }
            // The EditText at child index i belongs to column i-1, because child 0 is the row
            // label.
            column_sums[i-1] += val;
          }
        }
      }


      final int child_count = totalsRow.getChildCount();


      // Totals start at child 1, which matches the column index used in the sums above.
      for (int i = 1; i < child_count; i++) {
        if (totalsRow.getChildAt(i) instanceof TextView) {
          TextView tv = (TextView)totalsRow.getChildAt(i);
          tv.setText("" + column_sums[i-1]);
        }
      }
    }
    
    // The answer command is enabled only while all cells parse and all totals are within range.
    answerCmd = getCommandIdContainingTarget("__answer");
    if(answerCmd != null){
      // Revalidate command enabled / disabled; the checks of validateAnswer, which itself revalidates
      setCommandEnabled(answerCmd, areAllInputsFilled() && validateMinMax());
    }
    
  }
  public void resourceLoaded(MidpResource rs) {
    super.resourceLoaded(rs);
  }

  public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
    // Packets of any other type are ignored, so initialFaps keeps its previous value.
    if (ap.getType() == 37) {
      initialFaps = (AnswerPacket[])ap.ansPackets;
    }
  }

  /**
   * Linear search by exact answer id; returns the stored number as text, or "0" when no packet
   * matches.
   */
  private String getAnswerFromAP(String id, AnswerPacket[] faps) {
    for (int i = 0; i < faps.length; i++) {
      if (faps[i].answerId.equals(id)) {
        return String.valueOf(faps[i].answerNumber);
      }
    }
    return "0";
  }


  /**
   * Returns null when the content object is not a Form; the methods here that call
   * getContentObject().… assume it is one.
   */
  public Form getContentObject() {
    if (contentObject instanceof Form) {
      return (Form) contentObject;
    }
    return null;
  }


  public AnswerPacket getAnswerPacket() {
    return getAnswerPacket(reactorSection.getId());
  }
  /**
   * Builds rows × columns child packets in row-major order, subheader rows included, so their
   * entries always carry 0.
   */
  public AnswerPacket getAnswerPacket(String section_id) {
    AnswerPacket[] aps = new AnswerPacket[rowInfo.size()*colInfo.size()];
    int cnt = 0;

    String co_id = getContentObject().getObjectId();
    co_id = co_id.substring(co_id.lastIndexOf(".")+1);


    for (int tr = 0; tr < rowInfo.size(); tr++) {
        GridRow current_row_info = rowInfo.get(tr);
        for (int tc = 0; tc < colInfo.size(); tc++) {
          String col_id = colInfo.get(tc).id;
          int ans = 0;
          try {
            ans = getAnsFromCell(tr, tc);
          } catch(NullPointerException e) {}
          // For example, object id "s.form7", row "3" and column "b" give "form7.3.b", the same id
          // that createContentView looks up.
          aps[cnt] = new AnswerPacket(11, section_id,
                                      co_id + "." + current_row_info.getId() + "." + col_id,
                                      ans);
          cnt++;
        }
    }

    AnswerPacket fap = new AnswerPacket(section_id,
                                           getContentObject().getObjectId(),
                                           aps);
    return fap;
  }

  /**
   * Row r and column c map to tableRows[r+1] and child c+1, past the header row and the label
   * cell; empty or unparsable text gives 0.
   */
  private int getAnsFromCell(int row_id, int col_id) {
    int ans = 0;
    final TableRow row = tableRows.get(row_id+1);
    final View v = row.getChildAt(col_id+1);
    if (v instanceof EditText) {
      final EditText et = (EditText)v;
      String text_ans = et.getText().toString();
      try {
        ans = Integer.parseInt(text_ans);
      } catch (NumberFormatException e) {
        ans = 0;
      }
    }
    return ans;
  }

    
  /**
   * Does nothing when the target child is not an EditText, as in subheader rows.
   */
  private void setCellValue(int row_id, int col_id, String val) {
      final TableRow row = tableRows.get(row_id+1);
      final View v = row.getChildAt(col_id+1);
      if (v instanceof EditText) {
        final EditText et = (EditText)v;
        et.setText(val);
      }
  }


  /**
    Validates the answer for this content object.
    @param show_message True to show a message describing that
    validation failed, false otherwise.
    @return True if the answer can be sent otherwise false
  */
  public boolean validateAnswer(boolean show_message) {
    boolean result = false;

    // Recomputes the totals first, so that validateMinMax reads current sums.
    revalidate();
    if (!areAllInputsFilled()) {
      if (show_message) {
        String alert = 
          reactorSection.getStyleString("fill-all-txt", getStyleClass(),
                                        "Not all inputs are filled in with numbers");
        Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
      }
      result = false;
    } else if (!validateMinMax()) {
      if (show_message) {
        String alert = 
          reactorSection.getStyleString("totals-minmax-txt", getStyleClass(),
                                        "The total sum of each column must be 100");
        Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
      }
      result = false;
    } else {
      result = true;
    }
    return result;
  }


  /**
   * Each total must lie in [inputMin, inputMaxSize]; e.g. with both set to 100, a column summing
   * to 90 fails.
   */
  public boolean validateMinMax() {
      TextInput t = getNumInput();
      // Without a totals row (no grid-sum) or a TextInput there are no column totals to check.
      if (totalsRow == null || t == null) {
        return true;
      }
      int min = t.inputMin;
      int max = t.inputMaxSize;
      final int child_count = totalsRow.getChildCount();
      for (int i = 1; i < child_count; i++) {
        if (totalsRow.getChildAt(i) instanceof TextView) {
          TextView tv = (TextView)totalsRow.getChildAt(i);
          // The totals text here is only ever written by revalidate as a number, so validateAnswer
          // always runs revalidate before this.
          int val = Integer.parseInt(tv.getText().toString());
          if (val < min || val > max) {
            return false;
          }
        }
      }

      return true;
  }

  /**
   * Empty cells count as 0; only text that does not parse as an int fails, including digit strings
   * beyond the int range.
   */
  public boolean areAllInputsFilled() {
    for (int i = 1; i < tableRows.size(); i++) {
      for (int j = 1; j < tableRows.get(i).getChildCount(); j++) {

        View v = tableRows.get(i).getChildAt(j);
        if (v instanceof EditText) {
          EditText et = (EditText)v;
          String ans = et.getText().toString();
          if (ans == null || ans.equals("")) {
            // Treat as 0, a number
            ans = "0";
          }
          try {
            Integer.parseInt(ans);
          } catch (NumberFormatException e) {
            return false;
          }
        }
      }
    }

    return true;
  }


	/**
	   Invokes a target.
	   @param target The target.
	*/
	public void invokeTarget(String target) {

    // The packet is sent and isAnswered is set only if validation passes; on failure a toast
    // explains why.
    if (Script.isMacro(target, "answer")) {
      if (validateAnswer(true)) {
        getSection().getReactorController().sendPacket(getAnswerPacket());
        isAnswered = true;
      }
			return;
		}

		if (Script.isMacro(target, "setanswered")) {
			String t = Script.getFirstParameter(target);
			isAnswered = Script.parseBoolean(t);
			return;
		}
		// Runs the first parameter as a target if already answered, otherwise the second; a
		// missing parameter does nothing.
		if (Script.isMacro(target, "ifanswered")) {
			if (isAnswered) {
				String t = Script.getFirstParameter(target);
				if (t != null) {
					invokeTarget(t);
				}
			} else {
				String t = Script.getSecondParameter(target);
				if (t != null) {
					invokeTarget(t);
				}
			}
			return;
		}
		// Stores the answers locally rather than sending them, together with the client start time
		// used as the save time.
		if (Script.isMacro(target, "saveform")) {
			long formSaveStartTime = System.currentTimeMillis();
			AnswerPacket ans_pack = getAnswerPacket();
                        ReactorPacket[] ret;
                        // A FormSaveId packet is included only when the shared formSaveId is
                        // positive.
                        if (FormViewController.formSaveId > 0) {
                          ret = new ReactorPacket[] {
                              new AnswerPacket(getSection().getId(),
                                               "ClientStartTime", Long.toString(formSaveStartTime)),
                                new AnswerPacket(getSection().getId(),
                                                 "FormSaveId", Long.toString(FormViewController.formSaveId)),
                                                 ans_pack};
                        } else {
                          ret = new ReactorPacket[] {
                              new AnswerPacket(getSection().getId(),
                                               "ClientStartTime", Long.toString(formSaveStartTime)),
                                                 ans_pack};
                          
                        }
			// Wraps the client time, the optional save id and the grid packet under the grid
			// packet's answer id.
			AnswerPacket newPacket = new AnswerPacket(getSection().getId(),
                            ans_pack.answerId,
                            ret);
			// Save answer in filestore
			FormFileStore.saveForm(newPacket, formSaveStartTime);
			return;
		}
    // Parameters 0, 1 and 2 are the targets for a correct, a wrong and an unknown answer; a
    // missing or empty "correct-answer" always leads to the third.
    if (Script.isMacro(target, "checkanswer")) {
      // Check if answer is correct
      String correct_target = Script.getParameter(target, 0);
      String wrong_target = Script.getParameter(target, 1);
      String unknown_target = Script.getParameter(target, 2);
      String correct_answer = contentObject.getProperty("correct-answer");
      if (correct_answer == null || correct_answer.length() == 0) {
        invokeTarget(unknown_target);
      } else {
        AnswerPacket ap = getAnswerPacket();
        // Compares the property text with the packet's choice answer id turned into a string.
        if (correct_answer.equals(ap.getChoiceAnswerId()+"")) {
          invokeTarget(correct_target);
        } else {
          invokeTarget(wrong_target);
        }
      }
      return;
    }

		// Any target not handled above is passed to the superclass.
		super.invokeTarget(target);
	}


  /**
   * Forces the form's default command to be shown as a button when "choice-show-default-command"
   * is true; otherwise the superclass decides.
   */
  public int getCommandDisplayMethod(com.dorvovik.content.CommandObject cmd,
                                     String cmd_target) {
    DisplayableObject dobj = (DisplayableObject) contentObject;
    if (cmd.objectId.equals(dobj.defaultCommand)) {
      boolean show_def_cmd = 
        getSection().getStyleFlag("choice-show-default-command",
                                  getStyleClass(), false);
      if (show_def_cmd) {
        return 1;
      }
    }
    return super.getCommandDisplayMethod(cmd, cmd_target);
  }

    /**
     * One grid column: id is the property name after "grid-alt-" and is used in the answer ids,
     * while name is the header text passed through getCompiledText.
     */
    class GridQuestionAlt {
      String id;
      String name;
      GridQuestionAlt() {

      }
    }
}
