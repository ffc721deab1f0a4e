package com.prideno.sabaatiton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: records the local broadcasts of the given actions as "ACTION KEY=value ...", with
 * the last dotted part of the action and of each extra key.
 */
class Broadcasts extends BroadcastReceiver {
	private final List<String> received = new ArrayList<String>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for(String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder text = new StringBuilder(tail(intent.getAction()));
		Bundle extras = intent.getExtras();
		if(extras != null) {
			for(String key : new TreeSet<String>(extras.keySet())) text.append(' ').append(tail(key)).append('=').append(extras.get(key));
		}
		received.add(text.toString());
	}

	/** What arrived since the last call, once the main looper has run. */
	List<String> take() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<String>(received);
		received.clear();
		return result;
	}

	private static String tail(String s) {
		return s.substring(s.lastIndexOf('.') + 1);
	}
}
