package com.prideno.sabaatiton;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The conditions for downloading and for using downloaded files. The network checks need the
 * application context, which AudioCacheService sets when it is created; until then they answer
 * false.
 */
public class NetworkUtils {

	static Context context;

	/** A network connection is up. */
	public static boolean isOnline() {
		NetworkInfo info = (context == null) ? null : connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Queued downloads may start on their own: online, on a network that is not metered. */
	public static boolean isDownloadAllowed() {
		return isOnline() && !connectivity().isActiveNetworkMetered();
	}

	/** Downloaded files can be read: the cache directory is there and readable. */
	public static boolean isCacheReadable() {
		return new File(AudioCacheMap.getDirectory()).canRead();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
