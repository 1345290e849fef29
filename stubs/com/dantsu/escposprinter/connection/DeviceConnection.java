/*
 * Small stand-in for the ESC/POS printer library (no registry here serves it): a printer
 * connection, with only the members the app's async printing classes call.
 */
package com.dantsu.escposprinter.connection;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    protected OutputStream outputStream;

    public abstract DeviceConnection connect() throws IOException;

    public abstract DeviceConnection disconnect();

    public void write(byte[] bytes) throws IOException {
        // Sends at once here; the library buffers writes until send().
        outputStream.write(bytes);
        outputStream.flush();
    }
}
