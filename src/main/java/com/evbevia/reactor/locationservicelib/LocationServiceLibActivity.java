package com.evbevia.reactor.locationservicelib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Activity that only shows the library layout and menu. It holds no service logic.
 */
public class LocationServiceLibActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_service_lib);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location_service_lib, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
}
