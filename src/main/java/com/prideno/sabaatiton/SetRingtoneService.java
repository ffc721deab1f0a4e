package com.prideno.sabaatiton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) to external storage, registers it in MediaStore and
 * makes it the default sound of RINGTONE_TYPE (ringtone, notification or alarm). Reports
 * RINGTONE_SET, or ERROR when it can't. The screens check storage and permissions before they
 * start it.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.prideno.sabaatiton.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "ERROR";
		try {
			InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri)) : new URL(item.uri).openStream();
			Uri uri = copyToStorage(in, item, type);
			if(uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch(IOException | SecurityException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Writes the track to the public Ringtones, Notifications or Alarms folder under the uri's file
	 * name and returns its MediaStore uri: through MediaStore from Android 10 on, as a file before.
	 */
	private Uri copyToStorage(InputStream in, AudioItem item, int type) throws IOException {
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = null;
		try(InputStream input = in) {
			OutputStream out;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try(OutputStream output = out) {
				byte[] buffer = new byte[8192];
				int n;
				while((n = input.read(buffer)) > 0) output.write(buffer, 0, n);
			}
		}
		if(uri == null) uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
		return uri;
	}
}
