/*
 * Wraps another commons-httpclient RequestEntity. Length, content type and repeatability come
 * straight from the wrapped entity, and writeRequest hands it a counting stream. Each write on
 * that stream goes to the real output first, then reports the running byte total and the wrapped
 * entity's length to the listener.
 */
package com.oblezo.android.pico.contentsharing;

import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A request entity that reports to a listener how many of its bytes have been written.
 */
public class CountingMultipartRequestEntity implements RequestEntity {

	private final RequestEntity delegate;
	private final ProgressListener listener;

	public CountingMultipartRequestEntity(RequestEntity entity, ProgressListener listener) {
		this.delegate = entity;
		this.listener = listener;
	}

	public long getContentLength() {
		return delegate.getContentLength();
	}

	public String getContentType() {
		return delegate.getContentType();
	}

	public boolean isRepeatable() {
		return delegate.isRepeatable();
	}

	public void writeRequest(OutputStream out) throws IOException {
		// With no listener, the raw stream is used, so the counting stream never calls a null
		// listener.
		delegate.writeRequest(listener == null ? out : new CountingOutputStream(out));
	}

	public interface ProgressListener {
		void transferred(long num, long length);
	}

	private class CountingOutputStream extends FilterOutputStream {
		private long transferred;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The total belongs to this stream, and each writeRequest call makes a new one, so a
			// repeated request counts again from zero. For example, two 500-byte writes of a
			// 1000-byte body report 500/1000, then 1000/1000.
			transferred += len;
			listener.transferred(transferred, getContentLength());
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred, getContentLength());
		}
	}
}
