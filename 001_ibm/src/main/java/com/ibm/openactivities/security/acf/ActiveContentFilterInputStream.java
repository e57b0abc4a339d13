package com.ibm.openactivities.security.acf;

import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.Statistic;
import com.ibm.openactivities.util.statistics.StatisticsCollector;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the wrapped stream in chunks and filters each chunk when its mime type is active. _buf
 * holds at most _bufferSize bytes ready for the caller. _stock holds bytes read from the wrapped
 * stream and the leftover output not yet moved into _buf.
 */
public class ActiveContentFilterInputStream extends FilterInputStream {
	/*
	 * Resource bundle
	 */
	private static ResourceBundleHelper _resources = CSResourceBundle
			.getResourceHelper();
	/*
	 * the mime type of the content against which the scanning would happen. If
	 * the mime type is not in the list, the utility will pass the input stream
	 * unchanged.
	 */
	private String _mimeType;

	/**
	 * Chunk size in bytes when none is given.
	 */
	private static int _defaultBufferSize = 4096;
	
	/*
	 * size of the input buffer.
	 */
	private int _bufferSize;

	/*
	 * size of the buffer after input has been filtered.
	 */
	private int _filteredBuffersize;

	/*
	 * number of bytes read on the buffer returned after input filtering.
	 */
	private int _streamLen;

	/*
	 * current position on the filtered data input stream.
	 */
	private int _pos;

	/*
	 * buffering area
	 */
	private byte[] _buf;

	/*
	 * input buffering area
	 */
	private byte[] _stock;

	/**
	 * Constructor
	 * 
	 * @param stin
	 *            the input stream that needs to be filtered
	 * @param mimeType
	 *            the mime type of the file that is being filtered
	 */
	public ActiveContentFilterInputStream(InputStream stin, String mimeType) {
		this(stin, _defaultBufferSize, mimeType);
	}

	/**
	 * Constructor
	 * 
	 * @param stin
	 *            the input stream that needs to be filtered
	 * @param bufferSize
	 *            the chunk size
	 * @param mimeType
	 *            the mime type of the file that is being filtered
	 */
	public ActiveContentFilterInputStream(InputStream stin, int bufferSize,
			String mimeType) {
		super(stin);
		_bufferSize = bufferSize;
		_mimeType = mimeType;
	}

	/**
	 * Ensures that the input stream has not been closed yet.
	 * 
	 * @throws IOException
	 */
	private void streamOpen() throws IOException {
		// Define tests which check for error conditions here
		if (in == null)
			throw new IOException(_resources.getString(
					"err.stream.notopen"));
	}

	/**
	 * Reads the next byte of data from the input stream. The value byte is
	 * returned as an <code>int</code> in the range <code>0</code> to
	 * <code>255</code>. If no byte is available because the end of the stream
	 * has been reached, the value <code>-1</code> is returned. This method
	 * blocks until input data is available, the end of the stream is detected,
	 * or an exception is thrown.
	 * <p>
	 * 
	 * 
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#in
	 */
	public synchronized int read() throws IOException {
		streamOpen();
		initializeBuffer();
		// Refills only after every byte in _buf has been handed out. If there are still none after
		// that, the stream is at its end.
		if (_pos >= _streamLen) {
			try {
				fill();
			} catch (OpenActivitiesException e) {
				// read may only throw IOException, so the checked filter exception is rethrown
				// unchecked.
				throw new OpenActivitiesRuntimeException(e);
			}
			if (_pos >= _streamLen)
				return -1;
		}
		// The mask gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
		return _buf[_pos++] & 0xff;
	}

	/**
	 * Reads bytes from this byte-input stream into the specified byte array,
	 * starting at the given offset. This method blocks until input data is
	 * available, end of file is detected, or an exception is thrown. The
	 * <code>read(b)</code> method for class
	 * <code>ActiveContentFilterInputStream</code> simply calls the method
	 * <code>read(b, 0, b.length)</code>.
	 * 
	 * @param b
	 *            destination buffer.
	 * @return the number of bytes read, or <code>-1</code> if the end of the
	 *         stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	public synchronized int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Reads bytes from this byte-input stream into the specified byte array,
	 * starting at the given offset.
	 * 
	 * <p>
	 * The filter's <code>read</code> method constructs a filtered stream out of
	 * the current buffer of the exising stream if the mime type happens to be
	 * supported and if the content needs to be filtered. It reads this into a
	 * new buffer and invokes the read implementation on the new buffer for the
	 * consumer to stream through.
	 * 
	 * 
	 * @param b
	 *            destination buffer.
	 * @param off
	 *            offset at which to start storing bytes.
	 * @param len
	 *            maximum number of bytes to read.
	 * @return the number of bytes read, or <code>-1</code> if the end of the
	 *         stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#in
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		streamOpen();
		if (off < 0 || len < 0 || b.length < off + len)
			throw new IndexOutOfBoundsException();
		// The chunk size follows the length requested by this call.
		_bufferSize = len;
		initializeBuffer();
		int actualLen = _streamLen - _pos;
		if (actualLen <= 0) {
			try {
				fill();
			} catch (OpenActivitiesException e) {
				throw new OpenActivitiesRuntimeException(e);
			}
		}
		actualLen = _streamLen - _pos;
		// End of stream only when nothing is buffered and no leftover remains; fill sets
		// _filteredBuffersize to -1 for that.
		if (actualLen <= 0 && _filteredBuffersize <= 0)
			return -1;
		int lenRecd = ((_streamLen < len) ? _streamLen : len);
		System.arraycopy(_buf, 0, b, off, lenRecd);
		// Marks the whole of _buf as consumed, so the next call refills it.
		_pos = _pos + actualLen;
		return lenRecd;
	}

	/*
	 * Internal method that gets called by all the read methods internally. This
	 * reads the stream that the stock buffer is holding and reads it string by
	 * string. It then calls ActiveContentFilter to do the actual scanning and
	 * then uses processStream to convert the string back into the stream. It
	 * then decides the split between the filtered stock buffer and the actual
	 * buffer. It then sets the position to point back at position 0 on the
	 * buffer.
	 */
	private void fill() throws IOException, OpenActivitiesException {
		// Stays -1 when nothing is read from the wrapped stream on this call.
		int bytesRead = -1;
		// No read is done once the leftover already fills two chunks. Otherwise new bytes are
		// appended after the leftover, up to two chunks in all. For example, with a chunk of 4096
		// and 1000 leftover bytes, up to 7192 bytes are read at offset 1000.
		if (_pos < 0 && _stock == null || _filteredBuffersize >= _bufferSize * 2) {
		} else {
			_pos = 0;
			_streamLen = 0;
			bytesRead = in.read(_stock, _filteredBuffersize, _bufferSize * 2
					- _filteredBuffersize);
		}
		if (bytesRead <= 0
				|| ActiveContentFilter.INSTANCE.isActiveMimeType(_mimeType)) {
			if (bytesRead > 0
					&& ActiveContentFilter.INSTANCE.isActiveMimeType(_mimeType)) {
				// The leftover bytes and the new bytes are filtered together as one string.
				byte[] actualContentBytes = new byte[bytesRead
						+ _filteredBuffersize];
				System.arraycopy(_stock, 0, actualContentBytes, 0,
						actualContentBytes.length);
				filterStream(actualContentBytes);
			} else if (_stock != null) {
				// nothing new was read; pass on what is left in the stock buffer
				_pos = 0;
				processStream(_stock, _filteredBuffersize);
			} else {
				// -1 marks that nothing is left at all.
				_filteredBuffersize = -1;
			}
		} else {
			// For an inactive mime type the bytes pass through unfiltered.
			_pos = 0;
			if (bytesRead > 0)
				_filteredBuffersize += bytesRead;
			processStream(_stock, _filteredBuffersize);
		}
	}

	/*
	 * Filters the buffer
	 */
	private void filterStream(byte[] actualContentBytes)
			throws OpenActivitiesException, UnsupportedEncodingException {
		String content = null;
		String encodedContent = null;

		// The chunk is decoded and re-encoded as UTF-8, so the filtered chunk can differ in length
		// from the bytes read.
		content = new String(actualContentBytes, "UTF-8");

		encodedContent = ActiveContentFilter.INSTANCE.filterContent(_mimeType,
				content);

		actualContentBytes = encodedContent.getBytes("UTF-8");
		processStream(actualContentBytes, actualContentBytes.length);
	}

	/*
	 * Converts the string back into the stream, and buffers it.
	 */
	private void processStream(byte[] actualContentBytes, int l) {
		// The first _bufferSize bytes go to _buf and the rest is kept in _stock. For example,
		// 10000 bytes with a chunk of 4096 give _streamLen 4096 and 5904 leftover bytes.
		if (l < _bufferSize) {
			_streamLen = l;
		} else
			_streamLen = _bufferSize;
		System.arraycopy(actualContentBytes, 0, _buf, 0, _streamLen);
		_filteredBuffersize = l - _streamLen;
		if (_filteredBuffersize > 0) {
			// _stock grows when the leftover would not fit.
			if (_filteredBuffersize > _stock.length) {
				_stock = new byte[_filteredBuffersize];
			}
			System.arraycopy(actualContentBytes, _streamLen, _stock, 0,
					_filteredBuffersize);
		} else {
			// With nothing left over, _stock is dropped; initializeBuffer allocates it again on
			// the next read.
			_stock = null;
		}
	}

	/**
	 * Closes this input stream and releases any system resources associated with
	 * the stream, and resets the internal variables.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */

	public void close() throws IOException {
		// A second close does nothing.
		if (in == null) {
			return;
		}
		in.close();
		// Release resources
		in = null;
		_buf = null;
		_stock = null;
		try {
			// A file is counted only when filtering is enabled. Configuration errors are ignored
			// so that close still succeeds.
			if (ActiveContentFilter.INSTANCE.isAcfEnabled()) {
				StatisticsCollector instance = StatisticsCollector
						.getGlobalInstance();
				if (instance != null) {
					NumberStatistic check = (NumberStatistic) instance
							.get("activities.service.acf.files.scanned");
					if (check == null) {
						check = new NumberStatistic(
								"activities.service.acf.files.scanned", Statistic.Location.GLOBAL);
					}
					if (check != null) {
						check.add(1.0);
					}
				}
			}
		} catch (OpenActivitiesException e) {
			// Carry on
		}

	}

	private void initializeBuffer() {
		if (_buf == null) {
			_buf = new byte[_bufferSize];
		}
		if (_stock == null) {
			// Three chunks is more than the two chunks that fill reads into it at most.
			_stock = new byte[_bufferSize * 3];
		}
	}
}
