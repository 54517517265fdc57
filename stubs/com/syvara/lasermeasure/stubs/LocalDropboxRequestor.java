// Stand-in for the Dropbox API server, which cannot be reached here (see README).
package com.syvara.lasermeasure.stubs;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Dropbox API server (it can't be reached here), used only when a run or test
 * sets it on DropboxClientFactory. Files uploaded through ".../2/files/upload" are stored under a
 * local root folder ("/Proj/a.jpg" becomes root/Proj/a.jpg, overwriting) and the answer is the
 * metadata of the stored file. Every other endpoint answers 404.
 */
public class LocalDropboxRequestor extends HttpRequestor {
	private static final JsonFactory JSON = new JsonFactory();

	private final File root;

	public LocalDropboxRequestor(File root) {
		this.root = root;
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) throws IOException {
		return text(404, "Unknown endpoint: " + url);
	}

	@Override
	public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
		return new LocalUploader(url, headers);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
		return new LocalUploader(url, headers);
	}

	/** Collects the request body; finish() answers the request. */
	private class LocalUploader extends Uploader {
		private final String url;
		private final Iterable<Header> headers;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		LocalUploader(String url, Iterable<Header> headers) {
			this.url = url;
			this.headers = headers;
		}

		@Override
		public OutputStream getBody() {
			return body;
		}

		@Override
		public void close() {
		}

		@Override
		public void abort() {
			body.reset();
		}

		@Override
		public Response finish() throws IOException {
			if (!url.endsWith("/2/files/upload"))
				return text(404, "Unknown endpoint: " + url);
			String arg = null;
			for (Header h : headers) {
				if (h.getKey().equalsIgnoreCase("Dropbox-API-Arg"))
					arg = h.getValue();
			}
			if (arg == null)
				return text(400, "Missing Dropbox-API-Arg header");
			return store(arg, body.toByteArray());
		}
	}

	/** Stores the bytes at the "path" of the argument and answers with its FileMetadata JSON. */
	private Response store(String arg, byte[] data) throws IOException {
		String path = null;
		String mode = null;
		String clientModified = null;
		JsonParser p = JSON.createParser(arg);
		if (p.nextToken() != JsonToken.START_OBJECT)
			return text(400, "Dropbox-API-Arg is not a JSON object");
		while (p.nextToken() == JsonToken.FIELD_NAME) {
			String field = p.getCurrentName();
			JsonToken t = p.nextToken();
			if ("path".equals(field) && t == JsonToken.VALUE_STRING) {
				path = p.getText();
			} else if ("mode".equals(field) && t == JsonToken.VALUE_STRING) {
				mode = p.getText();
			} else if ("mode".equals(field) && t == JsonToken.START_OBJECT) {
				// {".tag": "update", "update": rev}
				while (p.nextToken() == JsonToken.FIELD_NAME) {
					String f = p.getCurrentName();
					p.nextToken();
					if (".tag".equals(f))
						mode = p.getText();
					else
						p.skipChildren();
				}
			} else if ("client_modified".equals(field) && t == JsonToken.VALUE_STRING) {
				clientModified = p.getText();
			} else {
				// Other arguments such as "autorename" and "mute" are skipped and have no effect,
				// unlike on Dropbox.
				p.skipChildren();
			}
		}
		p.close();

		if (path == null || !path.startsWith("/") || path.endsWith("/"))
			return text(400, "Bad path: " + path);
		// Both "add" and "overwrite" replace any existing file here, whereas Dropbox answers a
		// path conflict for "add" unless autorename is set; the "update" mode, which Dropbox
		// supports, is refused here with 400.
		if (mode != null && !mode.equals("overwrite") && !mode.equals("add"))
			return text(400, "Unsupported write mode: " + mode);

		File file = new File(root, path.substring(1));
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			return text(500, "Cannot create folder " + parent);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		long modified = file.lastModified();
		String pathLower = path.toLowerCase(Locale.ROOT);

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		JsonGenerator g = JSON.createGenerator(json);
		// This metadata carries no "content_hash", which Dropbox includes for uploaded files.
		g.writeStartObject();
		g.writeStringField("name", file.getName());
		g.writeStringField("id", "id:" + Integer.toHexString(pathLower.hashCode()));
		g.writeStringField("client_modified",
				clientModified != null ? clientModified : fmt.format(new Date(modified)));
		g.writeStringField("server_modified", fmt.format(new Date(modified)));
		g.writeStringField("rev", String.format("%09x", modified));
		g.writeNumberField("size", file.length());
		g.writeStringField("path_lower", pathLower);
		g.writeStringField("path_display", path);
		g.writeEndObject();
		g.close();
		return response(200, json.toByteArray(), "application/json");
	}

	private static Response text(int status, String message) {
		return response(status, message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private static Response response(int status, byte[] body, String contentType) {
		Map<String, List<String>> headers =
				Collections.singletonMap("Content-Type", Collections.singletonList(contentType));
		return new Response(status, new ByteArrayInputStream(body), headers);
	}
}
