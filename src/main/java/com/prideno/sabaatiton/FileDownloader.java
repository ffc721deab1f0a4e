/*
 * Downloads web files to local paths one request at a time. onStartCommand queues every intent on
 * a single worker thread, which either runs download or clears a cancel. A cancel is also recorded
 * at once in a set shared with the worker, and fetch checks that set before connecting and before
 * writing each buffer. Data goes to a ".part" file that is renamed to the target only after a
 * complete read, and each queued task ends by stopping its own start id.
 */
package com.prideno.sabaatiton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread. Each step is a local
 * broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) that carries every extra
 * of its request. The CANCEL action stops the download of its FROM_URI, running or waiting.
 */
public class FileDownloader extends Service {

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * URIs with a pending cancel, written on the main thread and read on the worker, hence the
	 * concurrent map. It is keyed by URI, so one cancel stops every queued download of that URI
	 * until the cancel's own task removes the key.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra("com.prideno.sabaatiton.extra.FROM_URI");
		final boolean cancel = "com.prideno.sabaatiton.FileDownloader.action.CANCEL".equals(intent.getAction());
		// The cancel is recorded before it is queued, so a running download sees it at its next
		// buffer instead of after finishing.
		if(cancel) cancelled.add(uri);
		worker.execute(() -> {
			// A cancel waits behind the downloads before it, so here its key has been seen or
			// was never waiting.
			if(cancel) cancelled.remove(uri);
			else download(intent, uri);
			// stopSelf(startId) stops the service only when no later start has come, so it stays
			// alive while requests wait in the queue.
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	private void download(Intent request, String uri) {
		File target = new File(request.getStringExtra("com.prideno.sabaatiton.extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		try {
			fetch(request, uri, part);
			// The target appears only when whole; a failed rename counts as an error and the part
			// file is deleted.
			if(!part.renameTo(target)) throw new IOException("Unable to write " + target);
			send(result(request, "DOWNLOADED"));
		} catch(CancellationException e) {
			part.delete();
			send(result(request, "CANCELLED"));
		} catch(IOException e) {
			part.delete();
			send(result(request, "ERROR").putExtra("com.prideno.sabaatiton.extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	private void fetch(Intent request, String uri, File part) throws IOException {
		if(cancelled.contains(uri)) throw new CancellationException();
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setRequestProperty("Accept", request.getStringExtra("com.prideno.sabaatiton.extra.ACCEPT_HEADER"));
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + uri);
			}
			// "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing content type becomes the
			// string "null" instead of throwing.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			List<String> unacceptable = request.getStringArrayListExtra("com.prideno.sabaatiton.extra.UNACCEPTABLE_MIME_TYPES");
			if(unacceptable != null && unacceptable.contains(type)) throw new IOException("Not audio (" + type + "): " + uri);
			send(result(request, "DOWNLOADING"));
			// getContentLength gives -1 when the length is unknown, which is sent as a total of 0.
			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			// Starting at 0 makes the first buffer send PROGRESS at once.
			long reported = 0;
			part.getParentFile().mkdirs();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) > 0; ) {
					if(cancelled.contains(uri)) throw new CancellationException();
					out.write(buffer, 0, n);
					done += n;
					// The notification follows at most twice a second.
					if(System.currentTimeMillis() - reported >= 500) {
						reported = System.currentTimeMillis();
						send(result(request, "PROGRESS")
								.putExtra("com.prideno.sabaatiton.extra.PROGRESS_BYTES", done)
								.putExtra("com.prideno.sabaatiton.extra.TOTAL_BYTES", total));
					}
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private static Intent result(Intent request, String what) {
		// For "ERROR" the action ends in ".broadcast.ERROR"; putExtras copies every request extra,
		// so receivers can tell requests apart by FROM_URI or TO_PATH.
		return new Intent("com.prideno.sabaatiton.FileDownloader.broadcast." + what)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
