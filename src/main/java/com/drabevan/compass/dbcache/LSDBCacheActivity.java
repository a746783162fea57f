/*
 * An activity that only inflates the lsdbcache layout on creation and holds no state.
 */
package com.drabevan.compass.dbcache;

import android.app.Activity;
import android.os.Bundle;

public class LSDBCacheActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lsdbcache);
    }

}
