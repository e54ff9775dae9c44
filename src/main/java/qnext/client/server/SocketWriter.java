package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/*
 * This class queues a number of write requests and serves them in turn, sharing the available rate between them.
 * Used to throttle communication.
 */
public class SocketWriter extends Thread {
  
  /**
   * Waits of this length or less are skipped, so a turn ends once its remaining time is 30 ms or
   * under.
   */
  private static final long SLEEP_THRESHOLD_MS=30L;
  /**
   * Subtracted from each turn's computed delay, which sets the effective rate a little above the
   * configured one.
   */
  private static final long OVERHEAD_MS=8L;
  
  private int rate;
  private boolean throttled;
  private List pending=new ArrayList();
  private boolean draining=false;
  
  public SocketWriter(ThreadGroup g,String name,boolean throttled,int rate) {
    super(g,name);
    setDaemon(true);
    this.throttled=throttled;
    this.rate=rate;
    start();
  }
  
  public boolean isThrottled() {
    return throttled;
  }
  
  /**
   * Switches throttling on or off. When it is turned off, waits until all queued writes have been sent.
   */
  public void setThrottled(boolean throttled) {
    // Setting draining blocks new enqueues, so the queue can only shrink until it is empty.
    if(this.throttled&&!throttled) { // Flush pending writes before turning throttling off
      synchronized(this) {
        draining=true;
        while(pending.size()>0)
          try {
            wait();
          } catch(InterruptedException e) {
          }
        draining=false;
        notifyAll();
      }
    }
    this.throttled=throttled;
  }
  
  public int getRate() {
    return rate;
  }
  
  public void setRate(int rate) {
    this.rate=rate;
  }
  
  /*
   * The names the settings dialog and the configuration reader use.
   */
  public boolean isEnabled() { return isThrottled(); }
  public void setEnabled(boolean throttled) { setThrottled(throttled); }
  public void setThrottle(boolean throttled) { setThrottled(throttled); }
  public int getLimit() { return getRate(); }
  public void setLimit(int rate) { setRate(rate); }
  public void setBps(int rate) { setRate(rate); }
  
  /**
   * Blocks the calling thread until the writer thread marks the request done, either sent or
   * failed.
   */
  private synchronized void enqueue(WriteRequest r) {
    while(draining)
      try {
        wait();
      } catch(InterruptedException e) {
      }
    pending.add(r);
    notifyAll();
    while(!r.done)
      try {
        wait();
      } catch(InterruptedException e) {
      }
  }
  
  /**
   * Writes the data. When throttling is on and sync is set, the write goes through the queue and
   * blocks until it has been sent; an I/O error of the queued write is rethrown.
   */
  public void write(OutputStream s,byte[] buffer,int offset,int len,boolean sync) throws Exception {
    if(SwingUtilities.isEventDispatchThread())
      Toolbox.reportException("WARNING: Socket write on event thread");
    // Writes that are unthrottled or not sync go straight to the stream on the caller's thread.
    if(throttled&&sync) {
      WriteRequest r=new WriteRequest(s,buffer,offset,len);
      enqueue(r);
      if(r.error!=null)
        throw r.error;
    } else
      s.write(buffer,offset,len);
  }
  
  public synchronized void run() {
    int index=0;
    while(true) {
      if(pending.size()==0)
        try {
          wait();
          continue;
        } catch(InterruptedException e) {
          continue;
        }
      // Requests are served round robin, one chunk per turn.
      if(index>=pending.size())
        index=0;
      WriteRequest token=(WriteRequest)pending.get(index++);
      try {
        long now=System.currentTimeMillis();
        int count=Math.min(rate,token.remaining);
        token.stream.write(token.buffer,token.offset,count);
        token.offset+=count;
        token.remaining-=count;
        // For example, rate 4000 and a 1000-byte chunk give 250 - 8 = 242 ms. A rate of zero makes
        // this division throw.
        long delay=Math.max(1000*count/rate-OVERHEAD_MS,0);
        long delta=delay-(System.currentTimeMillis()-now);
        while(delta>SLEEP_THRESHOLD_MS) {
          try {
            // wait() releases the monitor, so other callers can enqueue while this turn's time
            // runs out.
            wait(delta);
          } catch(InterruptedException e) {
          }
          delta=now+delay-System.currentTimeMillis();
        }
        if(token.remaining==0)
          token.done=true;
      } catch(IOException e) {
        token.error=e;
        token.done=true;
      } catch(Throwable t) {
        t.printStackTrace();
        token.error=new IOException(t.toString());
        token.done=true;
      } finally {
        if(token.done) {
          // Step back so the request that moves into the freed slot is not skipped.
          index--;
          pending.remove(token);
          notifyAll();
        }
      }
    }
  }
  
  private class WriteRequest {
    
    private OutputStream stream;
    private byte[] buffer;
    private int offset;
    private int remaining;
    private boolean done=false;
    private IOException error=null;
    
    public WriteRequest(OutputStream stream, byte[] buffer, int offset, int remaining) {
      this.stream = stream;
      this.buffer = buffer;
      this.offset = offset;
      this.remaining = remaining;
    }
  }
}
