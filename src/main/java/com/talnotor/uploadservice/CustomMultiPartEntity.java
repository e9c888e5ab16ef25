/*
 * Reports progress while a multipart HTTP entity is written. writeTo wraps the destination stream
 * in a CountingOutputStream, so every byte the parent entity writes passes through it. After each
 * write the ProgressListener receives the running total of bytes written so far, not the size of
 * that write.
 */
package com.talnotor.uploadservice;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity
{
	private final ProgressListener listener;

	public CustomMultiPartEntity(final ProgressListener listener)
	{
		super();
		this.listener = listener;
	}

	public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener)
	{
		super(mode);
		this.listener = listener;
	}

	public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener)
	{
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException
	{
		// A new counter is made for each writeTo call, so the total restarts at zero each time the
		// entity is written.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener
	{
		/**
		 * Receives the cumulative byte count; for example, writes of 4096 and then 100 bytes
		 * report 4096 and then 4196.
		 */
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream
	{
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener)
		{
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			// Writing the whole slice to the wrapped stream in one call skips FilterOutputStream's
			// default of writing one byte at a time.
			out.write(b, off, len);
			this.transferred += len;
			// The listener is called after every write, only once the bytes have been handed to
			// the wrapped stream.
			this.listener.transferred(this.transferred);
		}

		public void write(int b) throws IOException
		{
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
