package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Tests only: MicroEmulator looks up "sms://" here and has no such class, so every send fails. This one
 * fails every send too, and counts the attempts, so that a test can tell that 重试 sent again.
 */
public class Connection implements ConnectionImplementation
{
    /**
     * The field is volatile because SmsSender opens from its own thread while the test thread
     * reads the count.
     */
    public static volatile int opened;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        // The attempt is counted before the throw, so every failed send still adds one.
        opened++;
        throw new IOException("no SMS service");
    }
}
