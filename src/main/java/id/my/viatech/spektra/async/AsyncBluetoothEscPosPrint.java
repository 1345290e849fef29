/*
 * Runs one print job off the main thread. doInBackground connects, sends the formatted text with a
 * paper cut and returns a status code. onPostExecute then turns that code into a toast on the main
 * thread. Once a connection exists, it is disconnected again after both a successful print and a
 * failed one.
 */
package id.my.viatech.spektra.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.IOException;

import id.my.viatech.spektra.Keystore;

/**
 * Prints a receipt in the background on its Bluetooth printer connection, then tells the officer
 * with the app's toast how it went. A null connection means no paired printer was found.
 */
public class AsyncBluetoothEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, Integer> {
    private static final int FINISH_SUCCESS = 1;
    private static final int FINISH_NO_PRINTER = 2;
    private static final int FINISH_PRINTER_DISCONNECTED = 3;

    private final Context context;

    public AsyncBluetoothEscPosPrint(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(AsyncEscPosPrinter... printersData) {
        // Only the first job passed to execute is printed.
        AsyncEscPosPrinter printerData = printersData[0];
        DeviceConnection printerConnection = printerData.getPrinterConnection();
        if (printerConnection == null) {
            return FINISH_NO_PRINTER;
        }
        try {
            printerConnection.connect();
            new EscPosPrinter(printerConnection).printFormattedTextAndCut(printerData.getTextToPrint());
        } catch (IOException e) {
            return FINISH_PRINTER_DISCONNECTED;
        } finally {
            printerConnection.disconnect();
        }
        return FINISH_SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Keystore store = Keystore.getInstance(context);
        if (result == FINISH_SUCCESS) {
            store.ShowToast(context, "Struk berhasil dicetak");
        } else if (result == FINISH_NO_PRINTER) {
            store.ShowToast(context, "Printer Bluetooth belum dipasangkan");
        } else {
            store.ShowToast(context, "Printer tidak dapat dihubungi");
        }
    }
}
