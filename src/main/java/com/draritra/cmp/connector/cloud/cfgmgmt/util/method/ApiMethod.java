/*
 * Signs and sends one HTTP call to a Chef server. A subclass constructor supplies the verb and the
 * commons-httpclient method, and may set the body. The caller sets the user id, the PEM key and
 * optionally an HTTPRequest, then calls execute. execute builds the canonical request from the
 * verb, hashed path, body hash, timestamp and user id, signs it with the key, and adds the X-Ops
 * headers before running the method. The response body is then read through
 * getResponseBodyAsString. The setters must run before execute, because the headers are computed
 * from them at that moment.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util.method;

import com.glide.communications.HTTPRequest;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * One Chef server API call: executes its commons-httpclient method, signed with the user id and
 * PEM key as the Chef server's authentication protocol version 1.0 requires. The method runs
 * through the HTTPRequest's client and URL when one is set, otherwise through a plain client.
 */
public class ApiMethod {

	/**
	 * Set by the subclass constructor; execute dereferences it, so it must be non-null before
	 * execute runs.
	 */
	protected HttpMethod method;
	/**
	 * Defaults to empty text, so a call whose body is never set hashes the empty string into
	 * X-Ops-Content-Hash.
	 */
	protected String body = "";
	/**
	 * Goes into the canonical request exactly as given, so it must match the HTTP method actually
	 * sent, e.g. "POST".
	 */
	private final String verb;
	private String userId;
	private String pemKey;
	/**
	 * When set, its URL replaces the method's URI and its HttpClient replaces the plain one.
	 */
	private HTTPRequest request;

	public ApiMethod(String verb) {
		this.verb = verb;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPemKey(String pemKey) {
		this.pemKey = pemKey;
	}

	public void setRequest(HTTPRequest request) {
		this.request = request;
	}

	public ApiMethod execute() throws IOException {
		HttpClient client = new HttpClient();
		if (request != null) {
			// The false flag tells commons-httpclient the URL text is not yet escaped, so the
			// library escapes it.
			method.setURI(new URI(request.getURL(), false));
			client = request.getHttpClient();
		}
		SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Formatted in UTC so the literal Z suffix holds; the same value goes into both the
		// canonical request and the X-Ops-Timestamp header.
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = iso8601.format(new Date());
		String contentHash = sha1Base64(body);
		// The canonical path squeezes repeated slashes and drops a trailing one.
		String path = method.getPath().replaceAll("/+", "/");
		// Example: "//nodes//web1/" becomes "/nodes/web1/" and then "/nodes/web1"; the length
		// check keeps a lone "/" as the root path.
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// Field names, their order and the line breaks must stay exactly as written, since the
		// server rebuilds this text to check the signature.
		String canonicalRequest = "Method:" + verb + "\nHashed Path:" + sha1Base64(path) + "\nX-Ops-Content-Hash:" + contentHash
				+ "\nX-Ops-Timestamp:" + timestamp + "\nX-Ops-UserId:" + userId;
		String signature = Base64.getEncoder().encodeToString(sign(canonicalRequest));

		method.setRequestHeader("Accept", "application/json");
		method.setRequestHeader("X-Chef-Version", "12.0.0");
		method.setRequestHeader("X-Ops-Sign", "algorithm=sha1;version=1.0;");
		method.setRequestHeader("X-Ops-UserId", userId);
		method.setRequestHeader("X-Ops-Timestamp", timestamp);
		method.setRequestHeader("X-Ops-Content-Hash", contentHash);
		// The base64 signature is split into 60-character headers numbered from 1. For example, a
		// 2048-bit key gives 256 bytes, which is 344 base64 characters, so headers 1 to 6 are sent
		// and the last holds 44 characters.
		for (int i = 0; i * 60 < signature.length(); i++) {
			method.setRequestHeader("X-Ops-Authorization-" + (i + 1), signature.substring(i * 60, Math.min(signature.length(), (i + 1) * 60)));
		}
		// The returned status code is discarded; returning this lets a caller chain
		// execute().getResponseBodyAsString().
		client.executeMethod(method);
		return this;
	}

	public String getResponseBodyAsString() throws IOException {
		return method.getResponseBodyAsString();
	}

	/**
	 * Base64 of the SHA-1 digest of the UTF-8 bytes; the checked security exception is wrapped so
	 * callers handle only IOException.
	 */
	private static String sha1Base64(String text) throws IOException {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * RSA PKCS#1 v1.5 private-key encryption of the canonical request, with the PEM key (PKCS#1 or
	 * PKCS#8).
	 */
	private byte[] sign(String canonicalRequest) throws IOException {
		// A null key is parsed as empty text, so readObject yields null, neither instanceof
		// matches, and the IOException below is raised. The parser is closed by
		// try-with-resources.
		try (PEMParser parser = new PEMParser(new StringReader(pemKey == null ? "" : pemKey))) {
			Object pem = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			PrivateKey key;
			// A PEMKeyPair comes from a "BEGIN RSA PRIVATE KEY" block and a PrivateKeyInfo from a
			// "BEGIN PRIVATE KEY" block.
			if (pem instanceof PEMKeyPair) {
				key = converter.getKeyPair((PEMKeyPair) pem).getPrivate();
			} else if (pem instanceof PrivateKeyInfo) {
				key = converter.getPrivateKey((PrivateKeyInfo) pem);
			} else {
				throw new IOException("The Chef key of user '" + userId + "' is not a PEM private key");
			}
			// Encrypting with the private key under PKCS#1 padding yields a raw RSA signature of
			// the text itself; no extra hash is applied here.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(canonicalRequest.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot sign the Chef request with the key of user '" + userId + "'", e);
		}
	}
}
