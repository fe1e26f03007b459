/*
 * Stand-in for the app's relay and depth server (RetrieveServer, HttpRequest, HttpInterface,
 * DoWebAlgorithms, CustomExceptionHandler talk to it), in plain Java on a free loopback port:
 *
 *   POST showurl      (version=...)      the relay: this server's base URL, or "denied" for a refused version
 *   GET  testserver/                      "alive!"
 *   POST process/     (multipart: two pictures) starts a depth job, answers its results prefix
 *   GET  prefix.status                    "computing", then "done" ("failed" if the job broke)
 *   GET  prefix + depth.png, LDI_BG_left.jpg, LDI_FG_left.png, LDI_BG_depth.png, LDI_FG_depth.png
 *   GET  load/                            how many jobs are running
 *   POST stacktrace/  (filename=..., stacktrace=...) keeps the crash report
 *
 * The depth is computed for real: disparity by matching blocks of the left picture along the rows
 * of the right one, nearer is brighter (8-bit grey, 255 nearest). The LDI layers are derived from
 * the left picture and that depth: the near part above the middle depth is the foreground, and the
 * background fills it from the nearest background pixel of the same row.
 *
 * Use: DepthServer s = new DepthServer(); String base = s.start(); RetrieveServer.relay_url = s.relayUrl(); ... s.stop();
 */
package com.valmetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class DepthServer {

	/** App versions the relay answers "denied" to. */
	public final Set<String> deniedVersions = Collections.synchronizedSet(new HashSet<String>());

	private final List<String> stacktraces = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger lastJob = new AtomicInteger();
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	static class Job {
		volatile String status = "computing";
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	}

	/** Starts listening on 127.0.0.1, on a free port; returns the base URL, ending in "/". */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/showurl", ex -> {
			String version = form(ex).get("version");
			answer(ex, 200, deniedVersions.contains(version) ? "denied" : base + "\n");
		});
		server.createContext("/testserver/", ex -> answer(ex, 200, "alive!"));
		server.createContext("/process/", this::process);
		server.createContext("/results/", this::results);
		server.createContext("/load/", ex -> answer(ex, 200, Integer.toString(running.get())));
		server.createContext("/stacktrace/", ex -> {
			String report = form(ex).get("stacktrace");
			if (report == null) {
				answer(ex, 400, "no stacktrace");
				return;
			}
			stacktraces.add(report);
			answer(ex, 200, "ok");
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return base;
	}

	public String baseUrl() {
		return base;
	}

	/** The relay's address, for RetrieveServer.relay_url. */
	public String relayUrl() {
		return base + "showurl";
	}

	/** The crash reports received so far. */
	public List<String> stacktraces() {
		synchronized (stacktraces) {
			return new ArrayList<String>(stacktraces);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// process/: two pictures of the same size, else refused (400)
	private void process(HttpExchange ex) throws IOException {
		List<BufferedImage> pictures = new ArrayList<BufferedImage>();
		for (Part part : multipart(ex)) {
			if (part.filename != null)
				pictures.add(ImageIO.read(new ByteArrayInputStream(part.content)));
		}
		if (pictures.size() != 2 || pictures.contains(null)
				|| pictures.get(0).getWidth() != pictures.get(1).getWidth()
				|| pictures.get(0).getHeight() != pictures.get(1).getHeight()) {
			answer(ex, 400, "refused: two pictures of the same size are needed");
			return;
		}
		String id = Integer.toString(lastJob.incrementAndGet());
		Job job = new Job();
		jobs.put(id, job);
		running.incrementAndGet();
		Thread worker = new Thread(() -> {
			try {
				compute(job, pictures.get(0), pictures.get(1));
				job.status = "done";
			} catch (Exception e) {
				job.status = "failed";
			} finally {
				running.decrementAndGet();
			}
		}, "DepthServer job " + id);
		worker.setDaemon(true);
		worker.start();
		answer(ex, 200, base + "results/" + id + "/");
	}

	// results/<id>/.status and results/<id>/<file>
	private void results(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring("/results/".length()).split("/", 2);
		Job job = jobs.get(path[0]);
		if (job == null || path.length < 2) {
			answer(ex, 404, "no such job");
		} else if (path[1].equals(".status")) {
			answer(ex, 200, job.status);
		} else if (job.files.containsKey(path[1])) {
			byte[] file = job.files.get(path[1]);
			ex.sendResponseHeaders(200, file.length);
			ex.getResponseBody().write(file);
			ex.close();
		} else {
			answer(ex, 404, "no such file");
		}
	}

	static void compute(Job job, BufferedImage left, BufferedImage right) throws IOException {
		int w = left.getWidth(), h = left.getHeight();
		int[] l = grey(left), r = grey(right);
		int maxDisp = Math.max(1, w / 8);
		int radius = 3;
		int[] depth = new int[w * h];
		long[] bestCost = new long[w * h];
		Arrays.fill(bestCost, Long.MAX_VALUE);
		long[] integral = new long[(w + 1) * (h + 1)];
		for (int d = 0; d <= maxDisp; d++) {
			// integral image of |left(x, y) - right(x - d, y)|
			for (int y = 0; y < h; y++) {
				long row = 0;
				for (int x = 0; x < w; x++) {
					row += Math.abs(l[y * w + x] - r[y * w + Math.max(0, x - d)]);
					integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
				}
			}
			for (int y = 0; y < h; y++) {
				int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
				for (int x = 0; x < w; x++) {
					int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
					long cost = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
							- integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
					// strictly lower only: ties keep the farther match
					if (cost < bestCost[y * w + x]) {
						bestCost[y * w + x] = cost;
						depth[y * w + x] = d * 255 / maxDisp;
					}
				}
			}
		}

		// foreground: nearer than the middle of the depth range
		int min = 255, max = 0;
		for (int v : depth) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		boolean[] fg = new boolean[w * h];
		for (int i = 0; i < w * h; i++)
			fg[i] = max > min && depth[i] > (min + max) / 2;

		int[] picture = left.getRGB(0, 0, w, h, null, 0, w);
		int[] depthRGB = new int[w * h];
		int[] fgPicture = new int[w * h], fgDepth = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			depthRGB[i] = 0xff000000 | depth[i] * 0x010101;
			fgPicture[i] = fg[i] ? picture[i] | 0xff000000 : 0;
			fgDepth[i] = fg[i] ? depthRGB[i] : 0;
		}
		job.files.put("depth.png", encode(depthRGB, w, h, BufferedImage.TYPE_BYTE_GRAY, "png"));
		job.files.put("LDI_FG_left.png", encode(fgPicture, w, h, BufferedImage.TYPE_INT_ARGB, "png"));
		job.files.put("LDI_FG_depth.png", encode(fgDepth, w, h, BufferedImage.TYPE_INT_ARGB, "png"));
		job.files.put("LDI_BG_left.jpg", encode(fillFromBackground(picture, fg, w, h), w, h, BufferedImage.TYPE_INT_RGB, "jpg"));
		job.files.put("LDI_BG_depth.png", encode(fillFromBackground(depthRGB, fg, w, h), w, h, BufferedImage.TYPE_BYTE_GRAY, "png"));
	}

	// each foreground pixel takes the nearest background pixel of its row
	static int[] fillFromBackground(int[] pixels, boolean[] fg, int w, int h) {
		int[] filled = pixels.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!fg[y * w + x])
					continue;
				for (int k = 1; k < w; k++) {
					if (x - k >= 0 && !fg[y * w + x - k]) {
						filled[y * w + x] = pixels[y * w + x - k];
						break;
					}
					if (x + k < w && !fg[y * w + x + k]) {
						filled[y * w + x] = pixels[y * w + x + k];
						break;
					}
				}
			}
		}
		return filled;
	}

	static int[] grey(BufferedImage image) {
		int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (((rgb[i] >> 16) & 0xff) * 299 + ((rgb[i] >> 8) & 0xff) * 587 + (rgb[i] & 0xff) * 114) / 1000;
		return rgb;
	}

	static byte[] encode(int[] argb, int w, int h, int type, String format) throws IOException {
		BufferedImage image = new BufferedImage(w, h, type);
		if (type == BufferedImage.TYPE_BYTE_GRAY) {
			// grey levels as they are (setRGB would convert them to a linear grey)
			int[] grey = new int[w * h];
			for (int i = 0; i < w * h; i++)
				grey[i] = argb[i] & 0xff;
			image.getRaster().setSamples(0, 0, w, h, 0, grey);
		} else {
			image.setRGB(0, 0, w, h, argb, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			throw new IOException("no " + format + " writer");
		return out.toByteArray();
	}

	static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int c;
		while ((c = in.read(buff)) != -1)
			out.write(buff, 0, c);
		return out.toByteArray();
	}

	// application/x-www-form-urlencoded fields
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	static class Part {
		String name, filename;
		byte[] content;
	}

	// multipart/form-data parts
	static List<Part> multipart(HttpExchange ex) throws IOException {
		List<Part> parts = new ArrayList<Part>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			return parts;
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] body = body(ex);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter may open the body without its CRLF
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
		while (pos >= -2) {
			int start = pos + delimiter.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, headerEnd, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Part part = new Part();
			part.name = param(headers, "name");
			part.filename = param(headers, "filename");
			part.content = Arrays.copyOfRange(body, headersEnd + 4, next);
			parts.add(part);
			pos = next;
		}
		return parts;
	}

	static String param(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		if (i < 0)
			return null;
		i += key.length() + 4;
		return headers.substring(i, headers.indexOf('"', i));
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
