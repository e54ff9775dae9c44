package qnext.redirect.core.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

public class TimeoutInputStream extends InputStream {

	private static class Reader2 extends Thread {

		private static final String THREAD_NAME = "TimoutInputStream.Reader";
		private RingBuffer buffer;
		private URL url;
		private InputStream stream;
		private IOException error;
		volatile boolean closed = false;
		ConnectionSetup setup = null;
		volatile boolean connected = false;

		public Reader2( RingBuffer buffer, URL url, ConnectionSetup setup ) {
			super( THREAD_NAME );
			this.buffer = buffer;
			this.url = url;
			this.setup = setup;
		}
		
		public boolean isConnected() { return connected; }

		@Override
		public void run() {
			try {
				URL target;
				RingBuffer buf;
				synchronized( this ) {
					target = url;
					buf = buffer;
				}
				if( target == null ) return;
				URLConnection connection = target.openConnection();
				this.setup.configure( connection );
				InputStream in = connection.getInputStream();
				synchronized( this ) {
					if( closed ) {
						in.close();
						return;
					}
					stream = in;
				}
				connected = true;
				while( !closed ) {
					buf.put( in.read() );
				}
			} catch( IOException e ) {
				synchronized( this ) { error = e; }
			} catch( Throwable e ) {
				e.printStackTrace();
				IOException io = new IOException( String.valueOf( e ) );
				io.initCause( e );
				synchronized( this ) { error = io; }
			}
		}

		synchronized public IOException getError() {
			return error;
		}

		synchronized public void interrupt() {
			closed = true;
			try {
				closeStream();
			} catch( IOException e ) {
				error = e;
			}
			super.interrupt();
		}

		synchronized public void closeStream() throws IOException {
			closed = true;
			try {
				if( stream != null ) stream.close();
				if( buffer != null ) {
					buffer.close();
				}
			} finally {
				url = null;
				stream = null;
				buffer = null;
			}
		}
	}

	/**
	 * A ring buffer is back by an array an contains two pointers
	 * to the place where new element can be added or removed.
	 * This implementation is not particularly efficient
	 * because most of its operations are synchronized for riskless multi-threaded
	 * operation, but it tries to be fair by notifying all
	 * waiting threads after a change. This class is useful for
	 * communication between one producer and one consumer,
	 * which take turns pushing or taking elements to the buffer.
	 */
	private static class RingBuffer {

		private int[] items;
		private int readPos = 0;
		private int writePos = 0;
		private int count = 0;
		private boolean closed = false;

		public RingBuffer( int capacity ) {
			items = new int[ capacity ];
		}

		synchronized public void put( int value ) {
			while( count == items.length && !closed ) {
				/* the buffer is full, so wait for some space to add the item */
				try {
					wait();
				} catch( InterruptedException e ) {
				}
			}
			if( ! closed ) {
				items[ writePos++ ] = value;
				count++;
				/* wrap the position pointer if on boundary */
				if( writePos == items.length ) writePos = 0;
				/* notify all waiting threads that some data
				 * is now available, because there can be
				 * threads waiting for that to happen, so that
				 * more elements can be added now
				 */
				notifyAll();
			}
		}

		synchronized public int take() {
			while( count == 0 && !closed ) {
				/* the buffer is empty, so wait for some item to be inserted */
				try {
					wait();
				} catch( InterruptedException e ) { }
			}
			if( ! closed ) {
				count--;
				/* wrap the position pointer if on boundary */
				if( readPos == items.length ) readPos = 0;
				try {
					/* remove the item and return its value */
					return items[ readPos++ ];
				} finally {
					/* notify all waiting threads that some space
					 * is now available, because there can be
					 * threads waiting for that to happen, so that
					 * more element can be taken now
					 */
					notifyAll();
				}
			} else {
				return -1;
			}
		}

		synchronized public int size() {
			return count;
		}

		public synchronized void close() {
			this.closed  = true;
			this.notifyAll();;
		}
	}

	/**
	 * an interface that allows to configure an {@link URLConnection} before it's first data retrieved
	 */

	interface ConnectionSetup {
		public void configure( URLConnection connection );
	}

	private TimeoutInputStream.Reader2 reader;
	private TimeoutInputStream.RingBuffer buffer = new TimeoutInputStream.RingBuffer( 8192 );
	private long timeout;
	private boolean started = false;
	
	
	ConnectionSetup setup = null;

	public TimeoutInputStream( URL url, long timeout, ConnectionSetup setup ) {
		this.reader  = new TimeoutInputStream.Reader2( this.buffer, url, setup );
		this.timeout = timeout;
		if( !started ) {
			started = true;
			reader.setDaemon( true );
			reader.start();
		}
	}

	@Override
	synchronized public int read() throws IOException {
		if( !started ) {
			throw new IOException( "reader thread not started" );
		} else if( this.buffer.size() == 0 ) {
			/* the buffer is empty and we have to wait for
			 * a received byte for no longer than the specified
			 * time out. We do that by waiting on the buffer
			 * and that gets notified by the reader thread.
			 */
			synchronized( buffer ) {
				try {
					buffer.wait( timeout );
				} catch( InterruptedException e ) { }
			}
			/* after the waiting time elapsed, then check
			 * again whether the reader thread has received any data
			 * in case it has, then we simply take that data
			 * from buffer and return it's value
			 */
			if( this.buffer.size() == 0 ) {
				/* in case the buffer is still empty and
				 * we got here, maybe there is some IO error
				 * or maybe the time out expired, in which
				 * case we also request the reader thread
				 * to stop with an interruption
				 * in any case, we shall not accept the reader thread's results
				 * because they come too late, so we abort the
				 * read operation with an exception.
				 * An IOException recorded by the reader is
				 * forwarded to the caller, otherwise an
				 * InterruptedIOException denotes that the
				 * timeout has occurred.
				 */
				IOException e = reader.getError();
				reader.interrupt();
				if( e == null ) e = new InterruptedIOException( "Timeout" );
				throw e;
			}
		}

		return buffer.take();
	}

	@Override
	public void close() throws IOException {
		reader.closeStream();
	}
}
