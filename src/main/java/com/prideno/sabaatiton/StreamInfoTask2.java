package com.prideno.sabaatiton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a live stream's server, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may hold commas). When there are no figures, the listener hears
 * onError(stream URL, code) and then onDownloaded(TrackMetadata.empty()).
 */
final class StreamInfoTask2 extends TrackInfoTask<String, TrackMetadata> {
    interface DownloadListener {
        void onDownloaded(TrackMetadata metadata);

        /** url is the stream URL the task was given. */
        void onError(String url, int code);
    }

    // The page has a body, but not the seven figures.
    private static final int ERROR_BAD_FIGURES = -1;
    // The server can't be reached or gives no page.
    private static final int ERROR_NO_PAGE = -2;
    // The page has no HTML body.
    private static final int ERROR_NOT_HTML = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String url;
    private int error;

    StreamInfoTask2(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = download(url);
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return TrackMetadata.empty();
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error = ERROR_NOT_HTML;
            return TrackMetadata.empty();
        }
        String[] figures = body.group(1).trim().split(",", 7);
        if (figures.length == 7) {
            try {
                return new TrackMetadata(Integer.parseInt(figures[0].trim()), Integer.parseInt(figures[1].trim()),
                        Integer.parseInt(figures[2].trim()), Integer.parseInt(figures[3].trim()),
                        Integer.parseInt(figures[4].trim()), Integer.parseInt(figures[5].trim()), figures[6]);
            } catch (NumberFormatException e) {
                // A figure that is no number: the page is as bad as one with too few values.
            }
        }
        error = ERROR_BAD_FIGURES;
        return TrackMetadata.empty();
    }

    private static String download(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                .openConnection();
        // A v1 server sends its status page to a browser only; anyone else gets the audio stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == TrackMetadata.empty()) {
            listener.onError(url, error);
        }
        listener.onDownloaded(metadata);
    }
}
