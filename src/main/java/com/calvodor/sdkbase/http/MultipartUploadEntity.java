/*
 * Lazily builds a browser-compatible multipart entity from the added parts and counts bytes as
 * they are written, so an upload can report progress. Every HttpEntity query delegates to the
 * built entity. addPart discards any earlier build, so a part added after getContentLength still
 * counts. The listener receives the running byte total, not a percentage.
 */
package com.calvodor.sdkbase.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * 分块上传实体，写出时回调已发送的字节数
 */
public class MultipartUploadEntity implements HttpEntity {
	private final ProgressListener listener;
	private final MultipartEntityBuilder builder = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	private HttpEntity entity;

	public MultipartUploadEntity(ProgressListener listener) {
		this.listener = listener;
	}

	public void addPart(String name, ContentBody body) {
		builder.addPart(name, body);
		entity = null;
	}

	private HttpEntity entity() {
		if (entity == null) {
			entity = builder.build();
		}
		return entity;
	}

	@Override
	public long getContentLength() {
		return entity().getContentLength();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Each writeTo starts a fresh counter at 0, so a resent entity reports from zero again.
		entity().writeTo(new FilterOutputStream(out) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writing the whole array to the wrapped stream bypasses FilterOutputStream's
				// byte-by-byte loop, so the listener fires once per chunk.
				out.write(b, off, len);
				transferred += len;
				listener.onProgress(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.onProgress(transferred);
			}
		});
	}

	@Override
	public boolean isRepeatable() {
		return entity().isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return entity().isChunked();
	}

	@Override
	public Header getContentType() {
		return entity().getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return entity().getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException {
		return entity().getContent();
	}

	@Override
	public boolean isStreaming() {
		return entity().isStreaming();
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException {
	}
}
