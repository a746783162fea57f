/*
 * Presents a Menu content object as a SayUI settings menu. It builds one JSON entry per menu item
 * and invokes the target stored for that item. getMenuItemList resolves each item's label, image,
 * description and checkbox property through the section and fills itemTargets. invokeMenuItem
 * later reads itemTargets by item id, so the list should be built before any item is invoked.
 */
package com.drabevan.say.ui.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUISettingsMenuReactorModel extends SayUIReactorModel implements SayUISettingsMenuInterface, SayUIReactorInterface{

    public Menu menu;
    /**
     * Maps each menu item id to the target run when the item is invoked; only getMenuItemList
     * fills it.
     */
    public JSONObject itemTargets = new JSONObject();

    /**
     * menu and contentObject refer to the same object, so the inherited style and text lookups use
     * this menu.
     */
    public SayUISettingsMenuReactorModel(ReactorSection rs, Menu cobj) {
        this.re4ctorSection = rs;
        this.menu = cobj;
        this.contentObject = cobj;
    }

    @Override
    public void invokeMenuItem(int index) {
        // index counts every entry of menu.menuItems, including any item that getMenuItemList left
        // out; indices at or past the end are ignored.
        if (index < this.menu.menuItems.length) {
            TargetedMenuItem item = this.menu.menuItems[index];
            // A missing itemTargets entry gives optString's empty string, which is then passed to
            // invokeTarget.
            String target = this.itemTargets.optString(item.itemId);
            this.re4ctorSection.invokeTarget(target);
        }
    }

    @Override
    public String getModelObjectId() {
        return this.contentObject.objectId;
    }

    @Override
    public String getTitleText() {
        if (!(this.menu instanceof DisplayableObject)) {
            return "";
        }
        DisplayableObject dobj = (DisplayableObject) this.menu;
        // Falls back to the compiled top-title property when objectTitle is null or empty.
        return (dobj.objectTitle == null || dobj.objectTitle.equals("")) ? this.re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString() : this.re4ctorSection.getCompiledText(dobj.objectTitle).toString();
    }

    @Override
    public List<JSONObject> getMenuItemList() {
        List<JSONObject> list = new ArrayList();
        // A JSONException stops the loop and returns the items built so far.
        try {
            for (TargetedMenuItem tmi : this.menu.menuItems) {
                JSONObject item = new JSONObject();
                MenuItem mi = (MenuItem) this.re4ctorSection.getObject(tmi.itemId);
                item.put("type", "menuitem");
                item.put("itemTitle", this.re4ctorSection.getCompiledText(mi.itemLabel));
                Drawable draw = this.re4ctorSection.getDrawable(mi.itemImage);
                // Only bitmap drawables are stored under itemImage; other or missing images leave
                // the key out.
                if (draw != null && draw instanceof BitmapDrawable) {
                    item.put("itemImage", draw);
                }
                item.put("itemDescription", this.re4ctorSection.getCompiledText(mi.itemText));
                item.put("itemTarget", tmi.itemTarget);
                item.put("itemID",mi.objectId);

                String checkbox_property = mi.getProperty("lc-checkbox-property-key");
                item.put("itemCheckboxProperty",checkbox_property);
                // An item with a checkbox property gets a target that sets that property and then
                // revalidates; for example, key x gives "__lc_checkbox_property(x) __revalidate".
                // Other items keep their own itemTarget.
                if (checkbox_property != null) {
                    itemTargets.put(tmi.itemId, "__lc_checkbox_property(" + checkbox_property + ") __revalidate");
                } else {
                    itemTargets.put(tmi.itemId, tmi.itemTarget);
                }

                // itemTargets is filled before this check, so an item hidden here still has a
                // stored target. Items whose objectId contains this settings id are listed only
                // when the style flag checked here is on, which it is by default.
                if (mi.objectId.contains("settings_google_analytics")) {
                    if (this.getStyleFlag("enable-google-analytics", true)) {
                        list.add(item);
                    }
                } else {
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
