package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;

/**
 * The tracked locations code pointed at trigger_events.db and its table, so trigger events are
 * stored, counted and deleted per batch the same way.
 */
public class TriggerEventsDataSource extends TrackedLocationsDataSource {

	public TriggerEventsDataSource(Context context) {
		super(context);
	}

	@Override
	protected void initDBHelper(Context context) {
		dbHelper = new TriggerEventsDBHelper(context);
	}

	@Override
	protected void initProperties() {
		tableLocation = TriggerEventsDBHelper.TABLE_TRACKED_LOCATIONS;
		columnBatchId = TriggerEventsDBHelper.COLUMN_BATCH_ID;
		columnTrackedLocationId = TriggerEventsDBHelper.COLUMN_TRACKED_LOCATION_ID;
		columnTrackedLocationJson = TriggerEventsDBHelper.COLUMN_TRACKED_LOCATION_JSON;
	}
}
