/*
 * handle routes each request on the executor's daemon threads; stream and statusPage share the
 * listener counts under the object's lock, and byteRate, dataOffset and chunkOffset read the WAV
 * file's RIFF chunks for the stream's pacing and bitrate.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's media host, which can't be had here: the web server of its remote audio
 * files and podcast feed, and the SHOUTcast server of its live stream with that server's "7.html"
 * status page. Plain JDK, on 127.0.0.1, serving its own media folder (stubs/server/media relative
 * to the working directory, or the folder named by the system property "mediaserver.media"):
 * <ul>
 * <li>/media/&lt;name&gt;: the file, audio/wav</li>
 * <li>/feed.xml: an RSS 2.0 podcast feed of the folder's episode_*.wav files</li>
 * <li>/stream: stream_song.wav as a live stream, sent over and over at its own pace for at most
 * 30 s; each open connection is a listener</li>
 * <li>/7.html: "&lt;html&gt;&lt;body&gt;CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;"
 * from the server's own listener figures and the streamed file</li>
 * <li>/page.html: a small web page (an HTML answer where audio was asked for)</li>
 * <li>anything else: 404</li>
 * </ul>
 * Run by hand (from the project root): javac -d /tmp/mediaserver stubs/server/stubs/MediaServer.java
 * &amp;&amp; java -cp /tmp/mediaserver stubs.MediaServer
 */
public final class MediaServer {

	private static final int MAX_LISTENERS = 32;
	private static final long STREAM_MILLIS = 30000;
	private static final String STREAM_FILE = "stream_song.wav";

	private final HttpServer server;
	private final ExecutorService executor;
	private final File mediaDir;
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	private int currentListeners;
	private int peakListeners;

	private MediaServer(int port) throws IOException {
		mediaDir = new File(System.getProperty("mediaserver.media", "stubs/server/media"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "MediaServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/**
	 * Starts a server on 127.0.0.1:port (0 picks a free port). It is started from a daemon thread,
	 * whose daemon state its dispatcher thread takes, so a server left running never keeps the JVM.
	 */
	public static MediaServer start(int port) throws IOException {
		MediaServer mediaServer = new MediaServer(port);
		Thread starter = new Thread(mediaServer.server::start, "MediaServer-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while starting");
		}
		return mediaServer;
	}

	/** Closes every connection, ending open streams, and stops the server. */
	public void stop() {
		stopped.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		MediaServer mediaServer = start(18551);
		System.out.println("Serving " + mediaServer.mediaDir.getAbsolutePath() + " on http://localhost:18551/");
		mediaServer.stopped.await();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/media/") && path.indexOf('/', 7) < 0 && !path.startsWith("/media/.")) {
				File file = new File(mediaDir, path.substring(7));
				if (file.isFile()) {
					send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(file.toPath()));
					return;
				}
			} else if (path.equals("/feed.xml")) {
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
				return;
			} else if (path.equals("/stream") && new File(mediaDir, STREAM_FILE).isFile()) {
				stream(exchange);
				return;
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
				return;
			} else if (path.equals("/page.html")) {
				send(exchange, 200, "text/html; charset=utf-8",
						"<html><head><title>Media host</title></head><body><p>A web page, not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private String feed() {
		int port = server.getAddress().getPort();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
				.append("<title>Stand-in Podcast</title>\n<link>http://localhost:").append(port).append("/</link>\n")
				.append("<description>Spoken episodes of the stand-in media host.</description>\n");
		File[] episodes = mediaDir.listFiles((dir, name) -> name.startsWith("episode_") && name.endsWith(".wav"));
		if (episodes != null) {
			Arrays.sort(episodes);
			for (File episode : episodes) {
				String url = "http://localhost:" + port + "/media/" + escape(episode.getName());
				String title = escape(titleOf(episode.getName()));
				xml.append("<item>\n<title>").append(title).append("</title>\n<description>").append(title)
						.append(", a spoken test recording.</description>\n<enclosure url=\"").append(url)
						.append("\" length=\"").append(episode.length()).append("\" type=\"audio/wav\"/>\n<guid>")
						.append(url).append("</guid>\n</item>\n");
			}
		}
		return xml.append("</channel>\n</rss>\n").toString();
	}

	private String statusPage() throws IOException {
		File file = new File(mediaDir, STREAM_FILE);
		boolean available = file.isFile();
		int bitrate = available ? byteRate(Files.readAllBytes(file.toPath())) * 8 / 1000 : 0;
		synchronized (this) {
			return "<html><body>" + currentListeners + "," + (available ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + ","
					+ (available ? titleOf(STREAM_FILE) : "") + "</body></html>";
		}
	}

	/**
	 * Sends the whole file, then its audio data again and again, each pass after the last one has
	 * had time to play, until the client leaves, 30 s have passed or the server stops.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] wav = Files.readAllBytes(new File(mediaDir, STREAM_FILE).toPath());
		int dataOffset = dataOffset(wav);
		long passMillis = Math.max(100, (wav.length - dataOffset) * 1000L / Math.max(1, byteRate(wav)));
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", titleOf(STREAM_FILE));
			exchange.getResponseHeaders().set("icy-br", Integer.toString(byteRate(wav) * 8 / 1000));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			out.write(wav);
			out.flush();
			// Every connection ends after STREAM_MILLIS, whereas a SHOUTcast server keeps sending
			// until the listener leaves.
			while (stopped.getCount() > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(passMillis);
				out.write(wav, dataOffset, wav.length - dataOffset);
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// The client left or the server is stopping: the stream ends.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/** The byte rate in the "fmt " chunk of a WAV file, 0 when it has none. */
	private static int byteRate(byte[] wav) {
		int offset = chunkOffset(wav, "fmt ");
		return offset < 0 ? 0 : ByteBuffer.wrap(wav, offset + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Where the samples of the "data" chunk of a WAV file start (after a 44-byte header if none). */
	private static int dataOffset(byte[] wav) {
		int offset = chunkOffset(wav, "data");
		return offset < 0 ? Math.min(44, wav.length) : offset;
	}

	/** The start of the contents of a RIFF chunk, -1 when the file has none. */
	private static int chunkOffset(byte[] wav, String id) {
		int offset = 12;
		while (offset + 8 <= wav.length) {
			int size = ByteBuffer.wrap(wav, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (new String(wav, offset, 4, StandardCharsets.US_ASCII).equals(id)) {
				return offset + 8;
			}
			if (size < 0) {
				return -1;
			}
			offset += 8 + size + (size & 1);
		}
		return -1;
	}

	/** "stream_song.wav" gives "Stream Song". */
	private static String titleOf(String fileName) {
		StringBuilder title = new StringBuilder();
		for (String word : fileName.replaceFirst("\\.[^.]*$", "").split("_")) {
			if (word.length() > 0) {
				title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return title.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
