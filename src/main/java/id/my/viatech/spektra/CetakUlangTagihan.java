/*
 * Loads the stored customer's payment records from the server, lists them, and prints a receipt
 * over Bluetooth for the record the user taps. onCreate reads the server base, device uid and
 * customer id from Keystore and calls LihatCetak. The reply fills the header views and a set of
 * parallel arrays. A list click copies one row of those arrays into the Cetak fields and builds
 * the optional receipt lines, then calls printBluetooth. printBluetooth checks the permission,
 * picks a printer and starts AsyncBluetoothEscPosPrint with the text built by
 * getAsyncEscPosPrinter from those fields.
 */
package id.my.viatech.spektra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;

import id.my.viatech.spektra.async.AsyncBluetoothEscPosPrint;
import id.my.viatech.spektra.async.AsyncEscPosPrinter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakUlangTagihan extends AppCompatActivity {

    private Keystore store;
    String UrlServer, Url1, UidServer, idpel;
    ListView mListView;
    TextView txId, txNama, txAlamat;
    /**
     * Parallel arrays with one slot per record of the reply's tagihan array: index i in every
     * array describes the same record, and a list position is used directly as that index. Each
     * successful reply replaces all of them together.
     */
    String[] cId, cPeriode, cTanggal, cTotal, cTagihan, cNoref, cIdPel, cNama, cAlamat,
    cAwal, cAkhir, cMeter, cKasir, cDenda, cLalu, cGanti, cDep, cDeposit, cTotTagihan;
    /**
     * Values of the record last tapped. onItemClick sets them all before it calls printBluetooth,
     * and getAsyncEscPosPrinter reads them when it builds the receipt, so printing depends on that
     * order.
     */
    String CetakBukti, CetakIdpel, CetakNama, CetakAlamat, CetakAwal, CetakAkhir, CetakMeter,
            CetakTagihan, CetakKasir, CetakPeriode, CetakDenda, CetakTotal, CetakTgl, CetakLalu;

    /**
     * Request code passed to requestPermissions when asking for the Bluetooth permission.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    /**
     * Printer connection chosen by browseBluetoothDevice and passed to getAsyncEscPosPrinter; it
     * stays null until the library has returned a list of paired printers.
     */
    private BluetoothConnection selectedDevice;

    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(CetakUlangTagihan.this, CetakUlang.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_ulang_tagihan);
        // setStatusBarColor exists from API 21 and the theme-aware getColor overload from API 23,
        // so devices in between use the single-argument form and devices below 21 keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection deprecation
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarcetakulang);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(CetakUlangTagihan.this, CetakUlang.class);
                startActivity(intent);
            }
        });

        // The page name is appended to the stored base directly, so that base has to end with the
        // path separator.
        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        Url1 = UrlServer + "getdatacetak.php";
        idpel = store.getString("CetakUlangID");

        txId = findViewById(R.id.txcetakid);
        txNama = findViewById(R.id.txcetaknama);
        txAlamat = findViewById(R.id.txcetakalamat);
        mListView = findViewById(R.id.listcetak);

        // With no stored customer id no request is sent, and only a message dialog is shown.
        if (idpel.equals("")) {
            store.Showdialog(CetakUlangTagihan.this, "Data tidak ditemukan");
        } else {
            // This wait dialog is hidden in onResponse and in onErrorResponse.
            store.Showdialog(CetakUlangTagihan.this, "Mohon ditunggu");
            LihatCetak(UidServer, idpel);
        }

    }

    /**
     * Posts the uid and customer id to getdatacetak.php through the queue kept by Keystore; Volley
     * delivers the reply to the listeners on the main thread, so they update views directly.
     */
    private void LihatCetak(final String uhp, final String ipel) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hiding the dialog first means it is gone whatever branch follows,
                        // including a parse failure.
                        store.Hidedialog(CetakUlangTagihan.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errCode = jsonObject.getString("errcode");
                                // pesan is read before the code is checked, so a reply without it
                                // throws JSONException and ends in the network toast even when
                                // errcode is 00.
                                String pesan = jsonObject.getString("pesan");
                                // Code 999 stores the server message under PesanMaintenance,
                                // closes this screen and opens MaintenanceActivity.
                                if (errCode.equals("999")) {
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));
                                    finish();
                                    startActivity(new Intent(CetakUlangTagihan.this, MaintenanceActivity.class));
                                } else {
                                    if (errCode.equals("00")) {
                                        JSONObject jsonDetail = jsonObject.getJSONObject("data");
                                        txId.setText(jsonDetail.getString("noid"));
                                        txNama.setText(jsonDetail.getString("nama"));
                                        txAlamat.setText(jsonDetail.getString("alamat"));
                                        // Every array is sized from this one length; an empty
                                        // tagihan array gives zero-length arrays and an empty
                                        // list.
                                        JSONArray jsonArray = jsonDetail.getJSONArray("tagihan");
                                        cId = new String[jsonArray.length()];
                                        cPeriode = new String[jsonArray.length()];
                                        cTanggal = new String[jsonArray.length()];
                                        cTotal = new String[jsonArray.length()];
                                        cTagihan = new String[jsonArray.length()];
                                        cNoref = new String[jsonArray.length()];
                                        cIdPel = new String[jsonArray.length()];
                                        cNama = new String[jsonArray.length()];
                                        cAlamat = new String[jsonArray.length()];
                                        cAwal = new String[jsonArray.length()];
                                        cAkhir = new String[jsonArray.length()];
                                        cMeter = new String[jsonArray.length()];
                                        cKasir = new String[jsonArray.length()];
                                        cDenda = new String[jsonArray.length()];
                                        cLalu = new String[jsonArray.length()];
                                        cGanti = new String[jsonArray.length()];
                                        cDep = new String[jsonArray.length()];
                                        cDeposit = new String[jsonArray.length()];
                                        cTotTagihan = new String[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonChild = jsonArray.getJSONObject(i);
                                            cId[i] = jsonChild.getString("id");
                                            cPeriode[i] = jsonChild.getString("periode");
                                            cTanggal[i] = jsonChild.getString("tanggal");
                                            cTotal[i] = jsonChild.getString("total");
                                            cTagihan[i] = jsonChild.getString("tagihan");
                                            cNoref[i] = jsonChild.getString("noref");
                                            cIdPel[i] = jsonChild.getString("idpel");
                                            cNama[i] = jsonChild.getString("nama");
                                            cAlamat[i] = jsonChild.getString("alamat");
                                            cAwal[i] = jsonChild.getString("awal");
                                            cAkhir[i] = jsonChild.getString("akhir");
                                            cMeter[i] = jsonChild.getString("meter");
                                            cKasir[i] = jsonChild.getString("kasir");
                                            cDenda[i] = jsonChild.getString("denda");
                                            cLalu[i] = jsonChild.getString("lalu");
                                            cGanti[i] = jsonChild.getString("ganti");
                                            cDep[i] = jsonChild.getString("dep");
                                            cDeposit[i] = jsonChild.getString("deposit");
                                            cTotTagihan[i] = jsonChild.getString("tottagihan");
                                        }
                                        // The adapter gets only id, period, date and total; the
                                        // other arrays are kept for the receipt.
                                        CetakUlangAdapter cetakadapter = new CetakUlangAdapter(CetakUlangTagihan.this, cId, cPeriode, cTanggal, cTotal);
                                        mListView.setAdapter(cetakadapter);
                                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                                CetakTgl = cTanggal[position].toString();
                                                CetakBukti = cNoref[position].toString();
                                                CetakIdpel = cIdPel[position].toString();
                                                CetakNama = cNama[position].toString();
                                                CetakAlamat = cAlamat[position].toString();
                                                CetakAwal = cAwal[position].toString();
                                                CetakAkhir = cAkhir[position].toString();
                                                CetakMeter = cMeter[position].toString();
                                                CetakTagihan = cTagihan[position].toString();
                                                CetakKasir = cKasir[position].toString();
                                                CetakPeriode = cPeriode[position].toString();
                                                CetakDenda = cDenda[position].toString();
                                                CetakTotal = cTotal[position].toString();
                                                // Builds the optional receipt lines. ganti "1" adds
                                                // the previous-bill line, and dep "1" appends the
                                                // total-bill and deposit lines. For example, ganti
                                                // "1" with dep "1" gives three lines, ganti "0" with
                                                // dep "1" gives two, and both "0" leave CetakLalu
                                                // empty. The else branch resets it, so nothing
                                                // carries over from an earlier tap.
                                                if (cGanti[position].equals("1")) {
                                                    CetakLalu = "[L]Tag Lalu    : "+cLalu[position].toString()+"\n";
                                                } else {
                                                    CetakLalu = "";
                                                }
                                                if (cDep[position].equals("1"))
                                                {
                                                    CetakLalu = CetakLalu+"[L]Tot Tagihan : "+cTotTagihan[position].toString()+"\n";
                                                    CetakLalu = CetakLalu+"[L]Deposit     : "+cDeposit[position].toString()+"\n";
                                                }
                                                printBluetooth();
                                            }
                                        });
                                    } else {
                                        // Any other code empties the list and shows the server's
                                        // message; the arrays from an earlier reply keep their
                                        // contents.
                                        mListView.setAdapter(null);
                                        store.ShowToast(CetakUlangTagihan.this, pesan);
                                    }
                                }
                            } else {
                                // A null body and an unparsable one both end in the same
                                // network-error toast.
                                store.ShowToast(CetakUlangTagihan.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {
                            store.ShowToast(CetakUlangTagihan.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures hide the dialog and show the toast; views filled by
                        // an earlier reply are left as they are.
                        store.Hidedialog(CetakUlangTagihan.this);
                        store.ShowToast(CetakUlangTagihan.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // These entries are sent as form fields in the POST body.
                Map<String, String> map = new HashMap<>();
                map.put("uid", uhp);
                map.put("idpel", ipel);
                return map;
            }
        };
        RequestQueue queue = store.getQueue(CetakUlangTagihan.this);
        queue.add(stringRequest);
    }

    /**
     * Takes the paired printers from the ESC/POS library. When the library returns null,
     * selectedDevice keeps its earlier value, which is null on the first call.
     */
    public void browseBluetoothDevice() {
        BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "IposPrinter";
            // Always use the first paired printer
            this.selectedDevice = bluetoothDevicesList[ 0];
        }
    }

    public void printBluetooth() {
        // Without the BLUETOOTH permission, this call only asks for it and returns without
        // printing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(CetakUlangTagihan.this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else {
            // A printer is looked up again on every print. The job then goes to
            // AsyncBluetoothEscPosPrint together with the printer that is built below.
            browseBluetoothDevice();
            (new AsyncBluetoothEscPosPrint(CetakUlangTagihan.this))
                    .execute(this.getAsyncEscPosPrinter(selectedDevice));
        }
    }

    /**
     * Asynchronous printing
     */
    @SuppressLint("SimpleDateFormat")
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        SimpleDateFormat format = new SimpleDateFormat("'on' yyyy-MM-dd 'at' HH:mm:ss");

        // Paper geometry handed to AsyncEscPosPrinter: 57 mm printable width at 203 dpi, with the
        // dpi cast to int for the constructor.
        final float mmPrintableWidth = 57f;
        final float dpi = 203f;

        // Each line starts with the library's [L] left-align tag and ends in a newline. CetakLalu
        // already carries its own tags and newlines, or is empty, so it fits between the Denda and
        // Total lines without extra formatting.
        return new AsyncEscPosPrinter(printerConnection, (int)dpi, mmPrintableWidth, 41).setTextToPrint(
                "[L]."+"\n" +
                        "[L]Pembayaran Tagihan"+"\n" +
                        "[L]Perkumpulan Air Bersih"+"\n" +
                        "[L]Kecamatan Contoh"+"\n" +
                        "\n" +
                        "[L]Tanggal     : "+CetakTgl+"\n" +
                        "[L]No Bukti    : "+CetakBukti+"\n" +
                        "[L]Kasir       : "+CetakKasir+"\n" +
                        "[L]No ID       : "+CetakIdpel+"\n" +
                        "[L]Nama        : "+CetakNama+"\n" +
                        "[L]Alamat      : "+CetakAlamat+"\n" +
                        "[L]Periode     : "+CetakPeriode+"\n" +
                        "[L]Meter Awal  : "+CetakAwal+"\n" +
                        "[L]Meter Akhir : "+CetakAkhir+"\n" +
                        "[L]Meter Pakai : "+CetakMeter+"\n" +
                        "[L]Tagihan     : "+CetakTagihan+"\n" +
                        "[L]Denda       : "+CetakDenda+"\n" +
                        CetakLalu +
                        "[L]Total Bayar : "+CetakTotal+"\n"
        );
    }

}
