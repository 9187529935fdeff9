// Stand-in for HCL's Leap REST client library, which no registry serves.
// Real HTTP calls with Basic authentication against {server}/{context}/secure/org/...
package com.hcl.leap.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LeapHelperImpl implements LeapHelper {
	private final String base;
	private final boolean ignoreSSL;
	private final String protocol;
	private final String authorization;

	/** With ignoreSSL, an https server's certificate and host name are not checked; protocol names the SSLContext. */
	public LeapHelperImpl(String server, String context, boolean ignoreSSL, String protocol, String user,
			char[] password) {
		this.base = server + "/" + context + "/secure/org/";
		this.ignoreSSL = ignoreSSL;
		this.protocol = protocol;
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + new String(password)).getBytes(StandardCharsets.UTF_8));
	}

	public LeapHelperResponse exportApplication(String uid, String dir, boolean withData) throws LeapHelperException {
		return send("GET", exportPath(uid, withData), null, new File(dir, uid + ".nitro_s"));
	}

	public LeapHelperResponse exportApplication(String uid, boolean withData) throws LeapHelperException {
		LeapHelperResponse response = send("GET", exportPath(uid, withData), null, null);
		if (!response.isResponse20x()) {
			throw new LeapHelperException("Export of " + uid + " failed: " + response.responseCode + " "
					+ response.responseText, null);
		}
		return response;
	}

	private static String exportPath(String uid, boolean withData) {
		return "app/" + uid + "/archive?mode=source&submitted=" + withData;
	}

	public LeapHelperResponse importApplication(File archive, boolean deploy, boolean withData, boolean removePrevIds,
			String tags) throws LeapHelperException {
		String query = "app?deploy=" + deploy + "&importData=" + withData;
		if (removePrevIds) {
			query += "&removePrevIds=true";
		}
		return send("POST", query + param("tags", tags), archive, null);
	}

	public LeapHelperResponse upgradeApplication(File archive, boolean withData, String uid)
			throws LeapHelperException {
		return send("POST", "app/" + uid + "/archive?replaceSubmittedData=" + (withData ? "on" : "off"), archive,
				null);
	}

	public LeapHelperResponse deleteApplication(String uid) throws LeapHelperException {
		return send("DELETE", "app/" + uid, null, null);
	}

	public LeapHelperResponse adminListApps(int page, int pageSize, String orderBy, String search)
			throws LeapHelperException {
		return send("GET", "admin/apps?page=" + page + "&pageSize=" + pageSize + param("orderBy", orderBy)
				+ param("search", search), null, null);
	}

	private static String param(String name, String value) throws LeapHelperException {
		try {
			return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new LeapHelperException(e.getMessage(), e);
		}
	}

	/**
	 * Sends one request; on a 2xx answer with saveTo the body is written there and operationSuccessful
	 * tells whether it was. A request that cannot be made at all throws.
	 */
	private LeapHelperResponse send(String method, String path, File body, File saveTo) throws LeapHelperException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			if (ignoreSSL && c instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) c);
			}
			c.setRequestMethod(method);
			c.setRequestProperty("Authorization", authorization);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setFixedLengthStreamingMode(body.length());
				try (OutputStream out = c.getOutputStream()) {
					Files.copy(body.toPath(), out);
				}
			}
			LeapHelperResponse response = new LeapHelperResponse();
			response.responseCode = c.getResponseCode();
			InputStream in = response.isResponse20x() ? c.getInputStream() : c.getErrorStream();
			byte[] bytes = readAll(in);
			if (saveTo != null && response.isResponse20x()) {
				try (OutputStream out = new FileOutputStream(saveTo)) {
					out.write(bytes);
					response.operationSuccessful = true;
					response.responseText = c.getResponseMessage();
				} catch (IOException e) {
					response.responseText = e.toString();
				}
			} else {
				response.operationSuccessful = saveTo == null && response.isResponse20x();
				response.responseText = bytes.length > 0 ? new String(bytes, StandardCharsets.UTF_8)
						: c.getResponseMessage();
				Object json = response.responseText == null ? null : JSONValue.parse(response.responseText);
				response.responseJSON = json instanceof JSONObject ? (JSONObject) json : null;
			}
			return response;
		} catch (IOException | GeneralSecurityException e) {
			throw new LeapHelperException(method + " " + base + path + " failed: " + e, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				byte[] buffer = new byte[8192];
				for (int n; (n = i.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			}
		}
		return out.toByteArray();
	}

	private void trustAll(HttpsURLConnection c) throws GeneralSecurityException {
		SSLContext ssl = SSLContext.getInstance(protocol);
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
	}
}
