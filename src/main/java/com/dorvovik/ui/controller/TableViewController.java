/*
 * Builds a scrollable grid of single-line text cells from a Table's data, with one TableRow per
 * data row and one cell per column, and restyles those same cells when style classes change.
 * createContentView must run before revalidate, because revalidate reads the table field and the
 * rows recorded in tableRows during creation. For each cell, getCellStyle picks a style class: the
 * header style for a header row or column, then the alternative style for odd rows, then the
 * controller's own class. The remaining helpers turn that class into font, colors and padding
 * through reactorSection, each with a fixed default.
 */
package com.dorvovik.ui.controller;

import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorvovik.content.Table;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;

public class TableViewController extends Re4ctorViewController {
    /**
     * Set from getObject in createContentView and stays null until then, so revalidate depends on
     * creation having run.
     */
    Table table = null;
    /**
     * Holds the rows in the order they are added to the layout, so revalidate can fetch row i with
     * tableRows.get(i).
     */
    public ArrayList<TableRow> tableRows = new ArrayList<TableRow>();

    @Override
    public View createContentView() {
        table = (Table)getObject();
        ScrollView sr = new ScrollView(getContext());
        TableLayout table_layout = new TableLayout(getContext());
        table_layout.setLayoutParams( new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        table_layout.setStretchAllColumns(true);
        table_layout.setShrinkAllColumns(true);
        table_layout.setScrollContainer(true);
        table_layout.setVerticalScrollBarEnabled(true);

        String hdr_style = null, alt_row_style = null;
        // Empty style strings become null so the cell loop only has to test for null.
        if (table.headerStyle.length() > 0) hdr_style = table.headerStyle;
        if (table.alternativeRowStyle.length() > 0) alt_row_style = table.alternativeRowStyle;

        for (int i=0; i<table.getRowCount(); i++) {
            TableRow tr = new TableRow(getContext());
            for (int j=0; j<table.getColumnCount(); j++) {  
                TextView tv = new ReactorTextView(getContext());
                // The chosen class drives font, text color and padding for every cell, even when
                // the background comes from a different style below.
                String style_class = getCellStyle(i,j);
                TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
                tp.setTextColor(getCellTextColor(style_class));
                tp.setOnTextView(tv);
                tv.setText(table.tableData[i][j]);

                // handle custom styling
                if ((table.firstRowIsHeader && i==0) || (table.firstColumnIsHeader && j==0)) {
                    // With no header style, header cells get no background call and keep the
                    // view's default background.
                    if (hdr_style != null) {
                        tv.setBackgroundColor(getCellBackgroundColor(hdr_style)); 
                    }
                } else if (alt_row_style != null && (i&1) == 1) {
                    tv.setBackgroundColor(getCellBackgroundColor(alt_row_style));
                } else {
                    tv.setBackgroundColor(getCellBackgroundColor(style_class));
                }

                int pd = getCellPadding(style_class);
                tv.setPadding(pd, pd, pd, pd);
                // Together with single-line mode, long cell text is cut off with an ellipsis at
                // the end instead of wrapping.
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setHorizontallyScrolling(true);
                tv.setSingleLine();

                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                tr.addView((View)tv, lp);	
            }
            TableLayout.LayoutParams trp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            table_layout.addView(tr,trp);
            tableRows.add(tr);
        }
        sr.addView(table_layout);
        return sr;
    }

    /**
     * Example: headerStyle "hdr", alternativeRowStyle "alt", firstRowIsHeader true: row 0 gets
     * "hdr", row 3 gets "alt", row 2 gets getStyleClass(). If headerStyle is empty, row 0 skips
     * the header test and, being even, also gets getStyleClass().
     */
    public String getCellStyle(int row, int column) {
        // test styles in order until a match found
        if (table.headerStyle.length() > 0) {
            if (row == 0 && table.firstRowIsHeader) return table.headerStyle;
            if (column == 0 && table.firstColumnIsHeader) return table.headerStyle;
        }
        if (table.alternativeRowStyle.length() > 0 && (row&1)==1) {
            return table.alternativeRowStyle;
        }
        return getStyleClass();
    }

    /**
     * Each lookup asks reactorSection for one named property of the given style class and falls
     * back to the literal default when the style does not define it.
     */
    public int getCellTextColor(String style) {
        return reactorSection.getStyleColor("txt-clr", style, 0xffffffff);
    }

    public int getCellBackgroundColor(String style) {
        return reactorSection.getStyleColor("tbl-cell-clr", style, 0x303060);
    }

    public int getCellBorderColor(String style) {
        return reactorSection.getStyleColor("tbl-border-clr", style, 0xffffff);
    }

    public int getCellPadding(String style) {
        return reactorSection.getStyleInteger("tbl-padding", style, 2);
    }

    /*
     * revalidate is called when screen style classes have been changed
     */ 
    public void revalidate() {
        super.revalidate();
        // handle custom styling
        String hdr_style = null, alt_row_style = null;
        if (table.headerStyle.length() > 0) hdr_style = table.headerStyle;
        if (table.alternativeRowStyle.length() > 0) alt_row_style = table.alternativeRowStyle;

        // Reuses the cells built in createContentView, so row and column counts must not have
        // grown since then, or tableRows.get or the cast on getChildAt fails.
        for (int i=0; i<table.getRowCount(); i++) {
            TableRow tr = tableRows.get(i);
            for (int j=0; j<table.getColumnCount(); j++) {
                // -1 marks that no padding was chosen yet; only a header cell with no header style
                // keeps it, and then falls back to the cell's own style padding.
                int pd = -1;
                ReactorTextView tv = (ReactorTextView)tr.getChildAt(j);
                String style_class = getCellStyle(i,j);
                TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
                tp.setTextColor(getCellTextColor(style_class));
                tp.setOnTextView(tv);
                // Text is set again so changes to tableData since creation show up.
                tv.setText(table.tableData[i][j]);

                // handle custom styling
                if ((table.firstRowIsHeader && i==0) || (table.firstColumnIsHeader && j==0)) {
                    if (hdr_style != null) {
                        tv.setBackgroundColor(getCellBackgroundColor(hdr_style));
                        pd = getCellPadding(hdr_style);
                    }
                } else if (alt_row_style != null && (i&1) == 1) {
                    tv.setBackgroundColor(getCellBackgroundColor(alt_row_style));
                    pd = getCellPadding(alt_row_style);
                } else {
                    tv.setBackgroundColor(getCellBackgroundColor(style_class));
                    pd = getCellPadding(style_class);
                }
                if (pd == -1) pd = getCellPadding(style_class);
                tv.setPadding(pd, pd, pd, pd);
            }
        }
    }
}
