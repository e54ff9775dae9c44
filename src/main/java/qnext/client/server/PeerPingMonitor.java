/*
 * Tracks whether one peer connection is alive through repeated checkPing calls. While the monitor
 * is enabled and active, it sends a ping on every seventh call that finds none outstanding. It
 * reports failure once a sent ping has stayed outstanding for more than two minutes. Calling
 * setPingSent(false) ends the wait for an outstanding ping.
 */
package qnext.client.server;

public class PeerPingMonitor
{
		private boolean pingSent = false;
		private boolean enabled = true;
		private long lastPingTime = 0;
		private boolean active = true;
		private int missedPings = 0;
		private static final int MISSED_PINGS_THRESHOLD = 6;
		/**
		 * 120000 ms is two minutes, measured from the moment the ping was sent.
		 */
		private static final int PING_TIMEOUT_MS = 120000;
	
		public PeerPingMonitor()
		{
			
		}
	
        public void setActive(boolean state)
        {
            if (active != state)
            {
				// Any change of activity drops an outstanding ping, so a ping sent before
				// deactivation cannot time out afterwards.
				setPingSent(false);
                active = state;
            }
        }
        
        public boolean isActive()
        {
            return active;
        }
        
		public void setEnabled(boolean state)
		{
			enabled = state;
		}
		
		protected boolean isEnabled()
		{
			return enabled && isActive();
		}	
		
		private boolean isPingSent()
		{
			return pingSent;
		}
		
		public void setPingSent(boolean state)
		{
			pingSent = state;
		}		
		
		private boolean isTimedOut()
		{
			if (!isEnabled() || !isPingSent())
			{
				return false;
			}
			else
			{
				long now = System.currentTimeMillis();
				return (now - lastPingTime) > PING_TIMEOUT_MS;
			}
		}
		
		private void sendPing(PeerThread thread)
		{
			if (!isActive())
			{
				return;
			}
			
			pingSent = true;
			lastPingTime = System.currentTimeMillis();
			thread.getParser().sendPing();
		}
		
		protected boolean checkPing(PeerThread thread)
		{
			boolean result = true;

			if (!isEnabled())
			{
				result = true;
			}

			else if (isTimedOut())
			{
				if (thread.getApp().hasDebugToken("connect"))
                {
					System.out.println("{" + thread.toString() + "} Client pinged out");
                }
				result = false;
			}

			else if (isPingSent())
			{
				result = true;
			}

			// Only send a ping every few checks
			else if (missedPings++ < MISSED_PINGS_THRESHOLD)
			{
				result = true;
			}

			else
			{
				missedPings = 0;
				// Without a parser no ping is sent, but the counter is still reset, so the next
				// attempt comes after another six calls.
				if (thread.getParser() != null)
				{
					sendPing(thread);
				}
				result = true;
			}

			return result;
		}
}
