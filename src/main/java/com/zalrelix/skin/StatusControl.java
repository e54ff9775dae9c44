package com.zalrelix.skin;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.util.Hashtable;

/**
 * The StatusControl class is used to set static (title- text) and timed
 * status to a text label displayed on a screen.
 */

public class StatusControl
{
	 /** No sound. */
    public final static int        NONE          = 0;
    /** Notification sound. */
    public final static int        NOTIFY_ID     = 1;
    /** Error sound. */
    public final static int        ERROR_ID      = 2;
    /** Question sound. */
    public final static int        QUESTION_ID   = 3;

    public final static String     SOUND_NOTIFY   = "notify";
    public final static String     SOUND_ERROR    = "error";
    public final static String     SOUND_QUESTION = "question";

    /**
     * Times are milliseconds, since they are passed to wait(). With these defaults a flash shows 2
     * × (350 + 80) = 860 ms of blinking, then holds for 7000 ms before the static text returns.
     */
    private final static int DEFAULT_FLASH_CYCLES   = 2;
    private final static int DEFAULT_FLASH_ON       = 350;
    private final static int DEFAULT_FLASH_OFF      = 80;
    private final static int DEFAULT_FLASH_TRAIL    = 7 * 1000;

    private InstanceLabel label;
    /** Defined identities */
    private Hashtable      identities    = new Hashtable();
    /** The number of cycles flashing text is set. */
    private int            flashCycles   = DEFAULT_FLASH_CYCLES;
    /** The time the text is put on the screen for each cycle. */
    private int            flashOn       = DEFAULT_FLASH_ON;
    /** The time the text is taken off the screen for each cycle. */
    private int            flashOff      = DEFAULT_FLASH_OFF;
    /** The time the text is put on the screen after the all the flashing cycles. */
    private int            flashTrail    = DEFAULT_FLASH_TRAIL;
    /** The static text that is displayed on the screen. */
    private String         statusText    = "";
    /** The FlashMessage thread is spawned to display this text. */
    private FlashMessage   flashMessage  = null;


    public StatusControl(InstanceLabel label)
    {
        this.label = label;
    }


    /**
     * Registering an id again replaces its sound and color. An unregistered id, NONE included,
     * flashes without sound or color.
     */
    public synchronized void registerIdentity(int id, String sound, Color color)
    {
        identities.put(id, new StatusIdentify(sound, color));
    }


    /**
     * Sets the static text on the screen.
     * @param text for static text.
     */
    public synchronized void setStatus(String text)
    {
        statusText = text;
        showStatus(NONE, null);
    }


    /**
     * Sets the (flash) text on the screen.
     * @param id  of the StatusIdentify (NONE, NOTIFY_ID, ERROR_ID, or QUESTION_ID).
     * @param text for flash text.
     */
    public synchronized void setTimedStatus(int id, String text)
    {
        // A null text does not flash; it cancels any running flash and shows the static text.
        showStatus(id, text);
    }


    /**
     * Returns the number of cycles flashing text is set.
     */
    public int getFlashCycles()
    {
        // Unsynchronized on purpose: the flash thread reads these while a synchronized setter may
        // be blocked in close() waiting for that thread, so locking them would deadlock.
        return flashCycles;
    }


    /**
     * Sets the number of cycles flashing text is set.
     * @param cycles  for flashing text.
     */
    public synchronized void setFlashCycles(int cycles)
    {
        flashCycles = cycles;
    }


    /**
     * Returns the time text on the screen for each cycle.
     */
    public int getFlashOn()
    {
        return flashOn;
    }


    /**
     * Sets the time text on the screen for each cycle.
     * @param on time the text is on the screen.
     */
    public synchronized void setFlashOn(int on)
    {
        flashOn = on;
    }


    /**
     * Returns the time text is off the screen for each cycle.
     */
    public int getFlashOff()
    {
        return flashOff;
    }


    /**
     * Sets the time text is off the screen for each cycle.
     * @param off time the text is off the screen.
     */
    public synchronized void setFlashOff(int off)
    {
        flashOff = off;
    }


    /**
     * Returns the time the text is put on the screen after the all flash cycles.
     */
    public int getFlashTrail()
    {
        return flashTrail;
    }


    /**
     * Sets the time text is put on the screen after the flash cycles.
     * @param trail time the text is on the screen after the cycles.
     */
    public synchronized void setFlashTrail(int trail)
    {
        flashTrail = trail;
    }


    /**
     * Runs while the caller holds this object's lock. close() returns only after the old thread
     * has finished, so at most one FlashMessage runs at a time.
     */
    private void showStatus(int id, String text)
    {
        if (flashMessage != null)
            flashMessage.close();

        if (text != null)
        {
            flashMessage = new FlashMessage(text, id);
            flashMessage.start();
        }
        else
            updateLabel(statusText);
    }


    private void updateLabel(final String text)
    {
        // Copied into a local for the Runnable. A null label turns the update into a no-op.
        final InstanceLabel label = this.label;
        
        Toolbox.invokeLater(new Runnable()
        {
            public void run()
            {
                if (label != null)
                {
	                if (text == null)
	                    label.setText("");
	                else
	                    label.setText(text);
                }
            }
        });
    }


    private void decorateText(StatusIdentify si, String text)
    {
        if (si != null && si.color != null)
        {
            // Example: color (255,0,0) and "Busy" give "[color=255,0,0]Busy[/color]". The text is
            // inserted as is.
            text = "[color="+si.color.getRed()+","+si.color.getGreen()+","+si.color.getBlue()+"]"+text+"[/color]";
        }

        updateLabel(text);
    }




    ////////////////////////////////////////////////////////////////////////////////
    // StatusIdentify
    ////////////////////////////////////////////////////////////////////////////////

    private class StatusIdentify
    {
        public String sound;
        public Color  color;

        public StatusIdentify(String sound, Color color)
        {
            this.sound = sound;
            this.color = color;
        }
    }




    ////////////////////////////////////////////////////////////////////////////////
    // FlashMessage
    ////////////////////////////////////////////////////////////////////////////////

    private class FlashMessage extends Thread
    {
        private boolean running = true;
        private String  text     = null;
        private int     identityId = NONE;


        public FlashMessage(String text, int id)
        {
            this.text = text;
            this.identityId = id;
            // Must be set before start(). As a daemon the thread does not keep the JVM alive
            // during a long trail wait.
            this.setDaemon(true);
        }


        /**
         * Clears running and wakes run() from its wait, then loops until run() has set
         * flashMessage to null. The wake-up for that loop comes from the notifyAll the JVM issues
         * on a Thread object when the thread terminates. Interrupts are ignored, so close() never
         * returns early.
         */
        public synchronized void close()
        {
            running = false;
            notifyAll();

            while (flashMessage != null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }


        /**
         * Synchronized so that each wait() hands the monitor to close(). The running flag is only
         * read and written under this monitor.
         */
        @Override
        public synchronized void run()
        {
            /**
             * Get the identifier
             */
            StatusIdentify si = (StatusIdentify)identities.get(new Integer(identityId));

            if (si != null)
                SoundEffects.play(si.sound);

            int ii;
            int on;
            int off;
            int trail;

            // Count and times are re-read on each pass, so setter changes take effect during a
            // running flash. A count of 0 or less goes straight to the trail.
            for (ii = 0; ii < getFlashCycles() && running; ii++)
            {
                decorateText(si, text);

                try
                {
                    on = getFlashOn();

                    // A zero time must skip the wait, because wait(0) blocks until notified; a
                    // negative time would throw.
                    if (on > 0)
                        this.wait(on);
                }
                catch (InterruptedException ex)
                {
                }

                if (!running)
                    break;

                updateLabel("");

                try
                {
                    off = getFlashOff();

                    if (off > 0)
                        this.wait(off);
                }
                catch (InterruptedException ex)
                {
                }
            }

            if (running)
            {
                decorateText(si, text);

                try
                {
                    trail = getFlashTrail();

                    if (trail > 0)
                        this.wait(trail); // Long wait
                }
                catch (InterruptedException ex)
                {
                }
            }

            // A flash that was closed blanks the label and leaves the new status to its caller. A
            // flash that ran to the end restores the static text.
            if (!running)
                updateLabel("");
            else
                updateLabel(statusText);

            // This is the condition close() waits for. It is written under the same monitor
            // close() reads it under, and showStatus assigns a new flash only after close()
            // returns.
            flashMessage = null;
        }
        
    }
}
