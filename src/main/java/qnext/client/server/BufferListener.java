package qnext.client.server;

//
// Notified when a ManagedSocket's buffer sizes are changed
//
public interface BufferListener
	{
	public void sendBufferSizeChanged(int bufferSize);

	public void receiveBufferSizeChanged(int bufferSize);
	};
