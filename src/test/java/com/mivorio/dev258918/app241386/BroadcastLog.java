/*
 * Receiver that registers itself at construction for the given actions and appends each intent it
 * receives to a list the tests inspect.
 */
package com.mivorio.dev258918.app241386;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's broadcasts of the given actions, in the order they arrive
 */
final class BroadcastLog extends BroadcastReceiver {
	final List<Intent> intents = new ArrayList<>();

	BroadcastLog(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches a filter only if the filter lists every category the intent carries.
		// The service adds the default category to its broadcasts, so the filter must include it
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}
}
