package com.zalralor.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Uploads a file (or a stream) with form fields as one multipart/form-data POST. Call upload()
 * off the UI thread.
 */
public class MultipartPostRequest {

	public static final String TAG = MultipartPostRequest.class.getName();

	/**
	 * Outcome of an upload: the server created the upload (HTTP 201), answered with another
	 * status, or could not be reached or the file not read.
	 */
	public enum ReturnCode {
		http201,
		httpError,
		ioError
	}

	private static final String CRLF = "\r\n";
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private String url;
	private List<NameValuePair> params;
	private String filePath;
	private String partName;
	private String answer;

	/**
	 * @param url where to post
	 * @param params form fields sent before the file; may be null
	 * @param filePath the file upload() sends; may be null for upload(InputStream)
	 * @param partName the form field name of the file part, e.g. "image"
	 */
	public MultipartPostRequest(String url, List<NameValuePair> params, String filePath, String partName) {
		this.url = url;
		this.params = params;
		this.filePath = filePath;
		this.partName = partName;
	}

	/** The server's answer to the last upload, or null if none came. */
	public String getAnswer() {
		return answer;
	}

	/**
	 * Posts the form fields and the file at filePath, typed by its extension.
	 */
	public ReturnCode upload() {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			String mimeType = StringHelper.determineMimeType(StringHelper.getFileExtension(filePath));
			return post(in, new File(filePath).getName(), mimeType);
		} catch (IOException e) {
			Logger.loge(TAG, StringHelper.build("Upload failed: ", e.toString()));
			return ReturnCode.ioError;
		} finally {
			close(in);
		}
	}

	/**
	 * Posts the form fields and the stream's content as binary data. The stream is read to its end
	 * but not closed.
	 */
	public ReturnCode upload(InputStream in) {
		// Without a file path the part name also serves as the file name, e.g. "image".
		String fileName = Utils.isEmpty(filePath) ? partName : new File(filePath).getName();
		try {
			return post(in, fileName, DEFAULT_MIME_TYPE);
		} catch (IOException e) {
			Logger.loge(TAG, StringHelper.build("Upload failed: ", e.toString()));
			return ReturnCode.ioError;
		}
	}

	private ReturnCode post(InputStream in, String fileName, String mimeType) throws IOException {
		// The parts are split on the boundary, so it must not occur inside the body; it changes
		// with the clock.
		String boundary = StringHelper.build("----MoroBoundary", Long.toHexString(System.currentTimeMillis()));
		// The whole body is built in memory first so that its length is known; the file is held in
		// memory whole.
		byte[] body = buildBody(boundary, in, fileName, Utils.isEmpty(mimeType) ? DEFAULT_MIME_TYPE : mimeType);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(HttpClient.CONNECTION_TIMEOUT);
			conn.setRequestProperty("User-Agent", HttpClient.getInstance(AppContext.get()).getUserAgent());
			conn.setRequestProperty("Content-Type", StringHelper.build("multipart/form-data; boundary=", boundary));
			// Sends a Content-Length instead of chunking, so exactly body.length bytes must be
			// written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			// Connect and write failures above propagate as IOException and become ioError in
			// upload().
			int status = conn.getResponseCode();
			// Read the answer to its end so the connection can be reused; getAnswer() hands it back.
			InputStream response = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (response != null) {
				answer = Utils.readStream(response);
				response.close();
			}
			if (status == HttpURLConnection.HTTP_CREATED) {
				return ReturnCode.http201;
			}
			Logger.logw(TAG, StringHelper.build("Upload answered HTTP ", String.valueOf(status), " -> ", url));
			return ReturnCode.httpError;
		} finally {
			// Runs on every path, failed writes included.
			conn.disconnect();
		}
	}

	private byte[] buildBody(String boundary, InputStream in, String fileName, String mimeType) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (NameValuePair param : params) {
				// Each part starts with "--" and the boundary, then its headers and an empty line.
				write(body, StringHelper.build("--", boundary, CRLF,
						"Content-Disposition: form-data; name=\"", param.getName(), "\"", CRLF,
						"Content-Type: text/plain; charset=UTF-8", CRLF, CRLF));
				// A null value is sent as an empty field.
				write(body, param.getValue() == null ? "" : param.getValue());
				write(body, CRLF);
			}
		}
		write(body, StringHelper.build("--", boundary, CRLF,
				"Content-Disposition: form-data; name=\"", partName, "\"; filename=\"", fileName, "\"", CRLF,
				"Content-Type: ", mimeType, CRLF, CRLF));
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		// The CRLF ends the file's data without being part of it; "--" after the boundary closes
		// the body.
		write(body, StringHelper.build(CRLF, "--", boundary, "--", CRLF));
		return body.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		// Headers and values are UTF-8, matching the charset declared for the text parts.
		out.write(text.getBytes("UTF-8"));
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Logger.loge(TAG, e.toString());
			}
		}
	}
}
