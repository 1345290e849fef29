/*
 * Small stand-in for the ESC/POS printer library (no registry here serves it): turns the
 * "[L]", "[C]" and "[R]" formatted lines into ESC/POS bytes and sends them to the printer.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EscPosPrinter {
    private final DeviceConnection printerConnection;

    public EscPosPrinter(DeviceConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * Each line gets ESC a n with the alignment of its first tag (left when it has none), its
     * text without the tags, and LF. The receipt starts with ESC @ and ends with a feed of four
     * lines and a partial cut.
     */
    public void printFormattedTextAndCut(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1B, 0x40});
        for (String line : text.split("\n")) {
            // Unlike the library, only the first tag aligns; <b>-style tags print as text.
            int align = line.startsWith("[C]") ? 1 : line.startsWith("[R]") ? 2 : 0;
            bytes.write(new byte[]{0x1B, 0x61, (byte) align});
            bytes.write(line.replaceAll("\\[[LCR]\\]", "").getBytes(StandardCharsets.ISO_8859_1));
            bytes.write(0x0A);
        }
        bytes.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1});
        printerConnection.write(bytes.toByteArray());
    }
}
