package id.my.viatech.spektra.async;

import com.dantsu.escposprinter.connection.DeviceConnection;

/**
 * One receipt to print: the printer connection and the "[L]" formatted text. The dpi, paper
 * width and characters per line describe the 57 mm printer; the text is sent as lines, so the
 * printer itself keeps them within its width.
 */
public class AsyncEscPosPrinter {
    private DeviceConnection printerConnection;
    /**
     * Starts as an empty string, so getTextToPrint returns null only if null is set.
     */
    private String textToPrint = "";

    public AsyncEscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerConnection = printerConnection;
    }

    public DeviceConnection getPrinterConnection() {
        return printerConnection;
    }

    /**
     * Returns this so the text can be set in the same expression that builds the object.
     */
    public AsyncEscPosPrinter setTextToPrint(String textToPrint) {
        this.textToPrint = textToPrint;
        return this;
    }

    public String getTextToPrint() {
        return textToPrint;
    }
}
