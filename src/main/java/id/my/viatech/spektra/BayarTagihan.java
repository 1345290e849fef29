/*
 * Shows one customer's bill, fetched from the server by the bill ID saved in Keystore, and records
 * either a full cash payment or a partial deposit for it, then prints a receipt over Bluetooth.
 * onCreate reads the server address, device UID and bill ID from Keystore, wires the buttons and
 * starts getBayar, whose response fills the labels and the Nom* amounts. Two keypad dialogs built
 * from the same layout let the cashier change the late fine, which only recomputes the totals
 * shown, or enter a deposit, which recomputes them and posts it at once through SimpanTitip; the
 * cash button posts through SimpanBayar with the fine as it stands. A successful save copies the
 * server's receipt values into the Cetak* strings, returns to the Pembayaran screen and then
 * builds the receipt text from those strings, so they must be filled before printing starts.
 */
package id.my.viatech.spektra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries one bill from loading to saving; every amount and receipt value lives in
 * the fields below, shared between the network callbacks and the dialog listeners.
 */
public class  BayarTagihan extends AppCompatActivity {
    /**
     * Labels filled from getBayar's preformatted strings; txTotal, txDenda, txTotTagihan and
     * txDeposit are rewritten later by the keypad dialogs, and txDenda also opens the fine dialog
     * when tapped.
     */
    TextView txIdpel, txNama, txAlamat, txPeriode, txAwal, txAkhir, txMeter, txTagihan, txTotal,
            txDenda, txDeposit, txTotTagihan, txTagihanLalu, txMeterLalu;
    /**
     * Block of previous-bill labels, visible only when getBayar reports a meter change.
     */
    LinearLayout layGanti;
    /**
     * Singleton obtained in onCreate; used for stored settings, the wait dialog, toasts and the
     * request queue.
     */
    private Keystore store;
    /**
     * Url1 to Url3 are fixed in onCreate by appending a script name to UrlServer; UidServer and
     * idBayar go with every request as uid and id.
     */
    String UrlServer, UidServer, idBayar, Url1, Url2, Url3;
    // Zero until getBayar has loaded the bill, so the keypads still add up if that load fails.
    Double NomTagihan = 0.0, NomTotal = 0.0, NomDenda = 0.0, NomDeposit = 0.0, NomTotTagihan = 0.0, NomGantiMeter = 0.0;
    /**
     * Receipt values copied from a successful save response and read by the two receipt builders;
     * CetakLalu holds zero or more ready-made receipt lines, and the three deposit fields are
     * filled only by SimpanTitip.
     */
    String CetakTgl,CetakBukti,CetakIdpel,CetakNama,CetakAlamat,CetakAwal,CetakAkhir,CetakMeter,CetakTagihan,CetakDenda,CetakTotal,CetakKasir,CetakPeriode,CetakLalu,CetakDeposit1,CetakDeposit2,CetakSisa;
    /**
     * Request code passed with the Bluetooth permission request in both print methods.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    /**
     * Printer connection chosen by browseBluetoothDevice just before each print; it keeps its
     * earlier value when no printer list comes back.
     */
    private BluetoothConnection selectedDevice;

    /**
     * Back closes this screen before opening a new Pembayaran instance, so this screen is not left
     * underneath it; the toolbar arrow does the same.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(BayarTagihan.this,Pembayaran.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_tagihan);
        // API 23 and up resolve the colour against the current theme, API 21 and 22 use the older
        // lookup, and earlier versions cannot colour the status bar, so nothing is set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, this.getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        // The toolbar serves as the action bar, and its navigation arrow leaves exactly as Back
        // does.
        Toolbar toolbar = findViewById(R.id.tbartagihan);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(BayarTagihan.this, Pembayaran.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");  // Ambil URL Server
        UidServer = store.getString("imei");       // Ambil UID Server
        idBayar = store.getString("IDBAYAR");      // Ambil ID
        // Nothing is inserted between the stored base address and the script name, so the saved
        // UrlServer must already end with a path separator.
        Url1 = UrlServer + "getbayar.php";         // Ambil Data Detail Tagihan Rekening
        Url2 = UrlServer + "simpanbayar.php";      // Simpan Data Transaksi
        Url3 = UrlServer + "simpantitip.php";      // Simpan Data Transaksi Titipan

        // Deklarasi Variabel Tampilan
        txIdpel = findViewById(R.id.txbayarid);
        txNama = findViewById(R.id.txbayarnama);
        txAlamat = findViewById(R.id.txbayaralamat);
        txPeriode = findViewById(R.id.txbayarperiode);
        txAwal = findViewById(R.id.txbayarawal);
        txAkhir = findViewById(R.id.txbayarakhir);
        txMeter = findViewById(R.id.txbayarmeter);
        txTagihan = findViewById(R.id.txbayartagihan);
        txTotal = findViewById(R.id.txbayartotal);
        txDenda = findViewById(R.id.txbayardenda);
        txDeposit = findViewById(R.id.txbayardeposit);
        txTotTagihan = findViewById(R.id.txbayartottagihan);
        layGanti = findViewById(R.id.laygantimeter);
        txTagihanLalu = findViewById(R.id.txbayartagihanlalu);
        txMeterLalu = findViewById(R.id.txbayarmeterlalu);
        // Hidden at start so the previous-bill block appears only after getBayar sees gantimeter
        // equal to 1.
        layGanti.setVisibility(View.GONE);

        // tunai saves the whole bill through SimpanBayar; titip first asks for an amount and saves
        // it as a deposit through SimpanTitip.
        Button tunai,titip;
        tunai = findViewById(R.id.btnbayarsimpan);
        // The fine is sent as String.valueOf of the current NomDenda, so 5000 goes out as 5000.0;
        // it is the server's value unless the fine dialog changed it.
        tunai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The wait dialog stays up until one of the SimpanBayar callbacks hides it.
                store.Showdialog(BayarTagihan.this,"Mohon ditunggu");
                SimpanBayar(UidServer,idBayar,String.valueOf(NomDenda));
            }
        });

        // Input Titipan
        titip = findViewById(R.id.btnbayartitip);
        // Each tap builds a new dialog, so the entry always starts from 0 and nothing typed in an
        // earlier opening carries over.
        titip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dialog Input Titipan
                final Dialog dialog = new Dialog(BayarTagihan.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                // Multiplying by 1 keeps the full screen size; the window takes these dimensions
                // after show() at the end of this listener.
                int SetLebar = getResources().getDisplayMetrics().widthPixels * 1;
                int SetTinggi = getResources().getDisplayMetrics().heightPixels * 1;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so Back or a tap outside cannot close it; only Batal and Simpan
                // dismiss it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.tunai_manual);
                // txJudul is the amount display inside the dialog; its text is the only state the
                // keypad keeps, so every key reads it back and rewrites it.
                final TextView judul = dialog.findViewById(R.id.judulmanual);
                final TextView txJudul = dialog.findViewById(R.id.nomdenda);
                Button btBatal = dialog.findViewById(R.id.tunaibatal);
                Button btSimpan = dialog.findViewById(R.id.dendasimpan);
                txJudul.setText("0");
                judul.setText("Titipan Pembayaran");

                // Button Angka
                final Button btn0 = dialog.findViewById(R.id.btn0);
                final Button btn1 = dialog.findViewById(R.id.btn1);
                final Button btn2 = dialog.findViewById(R.id.btn2);
                final Button btn3 = dialog.findViewById(R.id.btn3);
                final Button btn4 = dialog.findViewById(R.id.btn4);
                final Button btn5 = dialog.findViewById(R.id.btn5);
                final Button btn6 = dialog.findViewById(R.id.btn6);
                final Button btn7 = dialog.findViewById(R.id.btn7);
                final Button btn8 = dialog.findViewById(R.id.btn8);
                final Button btn9 = dialog.findViewById(R.id.btn9);
                final Button btnc = dialog.findViewById(R.id.btnc);
                final Button btnh = dialog.findViewById(R.id.btnh);
                // C resets the entry to 0 rather than emptying it, so the parse in the other keys
                // always has a number to start from.
                btnc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        txJudul.setText("0");
                    }
                });

                btn0.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Each digit key strips the dot grouping, appends its digit and re-parses,
                        // so with 1.234 on screen pressing 5 gives 12345; a leading zero vanishes
                        // in the parse, so 0 then 7 shows 7. Keys 1 to 9 below repeat this with
                        // their own digit.
                        String xRes =  txJudul.getText().toString().replace(".","") + "0";
                        double parsed = Double.parseDouble(xRes);
                        // The US-locale formatter groups with commas, which are then swapped for
                        // dots, so 12345 is shown as 12.345.
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "1";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "2";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "3";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "4";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "5";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "6";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn7.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "7";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn8.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "8";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn9.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "9";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                // Backspace drops the last digit of the ungrouped number, so 12.345 becomes 1.234
                // and 1.000 becomes 100.
                btnh.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","");
                        String Baru;
                        // A single remaining digit turns into 0 instead of an empty string, which
                        // Double.parseDouble would reject.
                        if (xRes.length()==1) {
                            Baru = "0";
                        } else {
                            Baru = xRes.substring(0, xRes.length() - 1);
                        }
                        // Parsing and reformatting regroups the shorter number, moving the dots to
                        // their new places.
                        double parsed = Double.parseDouble(Baru);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                // KEtika Klik Batal
                btBatal.setOnClickListener(new View.OnClickListener() {
                    // Cancelling discards the entry; the amounts and labels on the screen stay as
                    // they were.
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Ketika Klik Simpan
                btSimpan.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The deposit entered here is shown added to the deposit already loaded,
                        // not substituted for it; NomDeposit itself keeps the saved deposits only,
                        // so a deposit the server refused is not counted again on a retry. The
                        // total is recomputed from the raw numbers held since getBayar, never from
                        // the displayed text. For example, a bill of 50000, a fine of 5000 and a
                        // meter change of 0 with deposits of 10000 + 20000 leaves 25000 to pay.
                        Double nomdeposit = Double.parseDouble(txJudul.getText().toString().replace(".",""));
                        // NomGantiMeter is set by getBayar, to 0.0 when there is no meter change.
                        NomTotTagihan = NomTagihan + NomDenda + NomGantiMeter;
                        NomTotal = NomTotTagihan - NomDeposit - nomdeposit;
                        txTotal.setText("Rp. " + doubleToStringNoDecimal(NomTotal).replace(",","."));
                        txDenda.setText("Rp. " + doubleToStringNoDecimal(NomDenda).replace(",","."));
                        txTotTagihan.setText("Rp. " + doubleToStringNoDecimal(NomTotTagihan).replace(",","."));
                        // Only the label shows the combined deposit, 10000 + 20000 = 30000 in the
                        // example above, while NomDeposit stays at 10000.
                        txDeposit.setText("Rp. " + doubleToStringNoDecimal(NomDeposit + nomdeposit).replace(",","."));
                        // The dialog closes before the request is sent; the server's answer
                        // decides whether this screen moves on.
                        dialog.dismiss();
                        store.Showdialog(BayarTagihan.this,"Mohon ditunggu");
                        // Both amounts are sent as String.valueOf of a Double, so an entry of
                        // 20.000 is posted as 20000.0, together with the fine as it currently
                        // stands.
                        SimpanTitip(UidServer,idBayar,String.valueOf(NomDenda),String.valueOf(nomdeposit));
                    }
                });

                // Tampilkan Form Input Titipan
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
                window.setLayout(SetLebar, SetTinggi);
            }
        });

        // Input Denda
        txDenda.setOnClickListener(new View.OnClickListener() {
            // Tapping the fine label opens the same keypad layout, titled for the late fine;
            // unlike the deposit dialog, saving here posts nothing to the server.
            public void onClick(View view) {

                // Dialog Input Denda
                final Dialog dialog = new Dialog(BayarTagihan.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                int SetLebar = getResources().getDisplayMetrics().widthPixels * 1;
                int SetTinggi = getResources().getDisplayMetrics().heightPixels * 1;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.tunai_manual);
                final TextView judul = dialog.findViewById(R.id.judulmanual);
                final TextView txJudul = dialog.findViewById(R.id.nomdenda);
                Button btBatal = dialog.findViewById(R.id.tunaibatal);
                Button btSimpan = dialog.findViewById(R.id.dendasimpan);
                // Starts at 0 each time, not at the current fine, so the entry replaces the fine
                // rather than adding to it.
                txJudul.setText("0");
                judul.setText("Denda Keterlambatan");

                // Button Angka
                final Button btn0 = dialog.findViewById(R.id.btn0);
                final Button btn1 = dialog.findViewById(R.id.btn1);
                final Button btn2 = dialog.findViewById(R.id.btn2);
                final Button btn3 = dialog.findViewById(R.id.btn3);
                final Button btn4 = dialog.findViewById(R.id.btn4);
                final Button btn5 = dialog.findViewById(R.id.btn5);
                final Button btn6 = dialog.findViewById(R.id.btn6);
                final Button btn7 = dialog.findViewById(R.id.btn7);
                final Button btn8 = dialog.findViewById(R.id.btn8);
                final Button btn9 = dialog.findViewById(R.id.btn9);
                final Button btnc = dialog.findViewById(R.id.btnc);
                final Button btnh = dialog.findViewById(R.id.btnh);
                // C, the digit keys and backspace behave exactly as in the deposit dialog; only
                // the Simpan handler differs.
                btnc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        txJudul.setText("0");
                    }
                });

                btn0.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "0";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "1";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "2";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "3";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "4";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "5";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "6";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn7.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "7";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn8.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "8";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btn9.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","") + "9";
                        double parsed = Double.parseDouble(xRes);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                btnh.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String xRes =  txJudul.getText().toString().replace(".","");
                        String Baru;
                        if (xRes.length()==1) {
                            Baru = "0";
                        } else {
                            Baru = xRes.substring(0, xRes.length() - 1);
                        }
                        double parsed = Double.parseDouble(Baru);
                        txJudul.setText(doubleToStringNoDecimal(parsed).toString().replace(",","."));
                    }
                });
                // KEtika Klik Batal
                btBatal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Ketika Klik Simpan
                btSimpan.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The dot grouping is removed before parsing, so 2.500 on screen becomes
                        // 2500.0 in NomDenda.
                        String ResNom = txJudul.getText().toString().replace(".","");
                        NomDenda = Double.parseDouble(ResNom);
                        // The new fine replaces the previous one in the sum: a bill of 50000, a
                        // fine of 2500 and a meter change of 0 give 52500, and with 10000 already
                        // deposited 42500 remains.
                        NomTotTagihan = NomTagihan + NomDenda + NomGantiMeter;
                        NomTotal = NomTotTagihan - NomDeposit;
                        txTotal.setText("Rp. " + doubleToStringNoDecimal(NomTotal).replace(",","."));
                        txDenda.setText("Rp. " + doubleToStringNoDecimal(NomDenda).replace(",","."));
                        txTotTagihan.setText("Rp. " + doubleToStringNoDecimal(NomTotTagihan).replace(",","."));
                        // The new fine lives only on this screen until the cash or deposit button
                        // sends it with the next save.
                        dialog.dismiss();
                    }
                });

                // Tampilkan Form Input Denda
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
                window.setLayout(SetLebar, SetTinggi);
            }
        });


        // Ambil data detail tagihan
        store.Showdialog(BayarTagihan.this,"Mohon ditunggu");
        // The wait dialog shown here is hidden first thing in both getBayar callbacks, whatever
        // the result.
        getBayar(UidServer,idBayar);
    }

    /**
     * Formats an amount with comma grouping and no decimals; callers swap the commas for dots. A
     * fractional part is rounded half-even, so 1234.5 gives 1,234 and 1235.5 gives 1,236.
     */
    public static String doubleToStringNoDecimal(double d) {
        // Locale.US is fixed so the grouping character is a comma whatever the device locale,
        // which the replace calls depend on.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("#,###");
        return formatter.format(d);
    }

    // Fungsi Ambil data Tagihan
    private void getBayar(final String uid, final String id) {
        // POSTs uid and id to getbayar.php; the JSON answer's errcode selects maintenance, success
        // or a message to show.
        StringRequest strReq = new StringRequest(Request.Method.POST, Url1 , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) { try {
                // Hidden before parsing so an exception below cannot leave the wait dialog on
                // screen.
                store.Hidedialog(BayarTagihan.this);
                if (response != null) {
                    JSONObject jObj = new JSONObject(response);
                    // getString throws JSONException when a key is absent, which the catch at the
                    // end turns into the network toast; labels filled before the missing key stay
                    // filled.
                    String errcode = jObj.getString("errcode");
                    String pesan = jObj.getString("pesan");
                    // 999 means maintenance: the server's message is saved under PesanMaintenance
                    // and this screen is replaced by MaintenanceActivity.
                    if (errcode.equals("999")) {
                        // Maintenance
                        store.saveString("PesanMaintenance", jObj.getString("pesan"));
                        finish();
                        Intent intent = new Intent(BayarTagihan.this,MaintenanceActivity.class);
                        startActivity(intent);
                    } else if (errcode.equals("00")) {
                        JSONObject obj = jObj.getJSONObject("data");
                        txIdpel.setText(obj.getString("idpel"));
                        txNama.setText(obj.getString("nama"));
                        txAlamat.setText(obj.getString("alamat"));
                        txPeriode.setText(obj.getString("periode"));
                        txAwal.setText(obj.getString("awal"));
                        txAkhir.setText(obj.getString("akhir"));
                        txMeter.setText(obj.getString("meter"));
                        txTagihan.setText(obj.getString("tagihan"));
                        txTotal.setText(obj.getString("total"));
                        txDenda.setText(obj.getString("denda"));
                        txTotTagihan.setText(obj.getString("tottagihan"));
                        txDeposit.setText(obj.getString("deposit"));
                        // These raw values overwrite the zero defaults; the displayed totals are
                        // recomputed from them only when a keypad dialog is saved.
                        NomTagihan = Double.parseDouble(obj.getString("nomtagihan"));
                        NomDenda = Double.parseDouble(obj.getString("nomdenda"));
                        NomDeposit = Double.parseDouble(obj.getString("nomdeposit"));
                        NomTotTagihan = Double.parseDouble(obj.getString("nomtottagihan"));
                        NomTotal = Double.parseDouble(obj.getString("nomtotal"));
                        // Cek Ganti Meter
                        if (obj.getString("gantimeter").equals("1")) {
                            layGanti.setVisibility(View.VISIBLE);
                            txTagihanLalu.setText(obj.getString("tagihanlalu"));
                            txMeterLalu.setText(obj.getString("meterlalu"));
                            // nomtagihanlalu is the previous bill as a number; it joins the bill
                            // and the fine in every total the dialogs compute.
                            NomGantiMeter = Double.parseDouble(obj.getString("nomtagihanlalu"));
                        } else {
                            NomGantiMeter = 0.0;
                            layGanti.setVisibility(View.GONE);
                        }
                    } else {
                        // Any other errcode shows the server's own message and leaves the screen
                        // as it is.
                        store.ShowToast(BayarTagihan.this, pesan);
                    }
                } else {
                    store.ShowToast(BayarTagihan.this,"Please check your network connection");
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key is reported with the same text as a network
                // failure.
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            } } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures also hide the wait dialog before the toast.
                store.Hidedialog(BayarTagihan.this);
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body; Volley calls getParams when it builds the
                // request body.
                Map<String, String> params = new HashMap<String, String>();
                // uid and id are the values passed in when the request was built, not re-read from
                // Keystore.
                params.put("uid",uid);
                params.put("id",id);
                return params;
            }
        };
        // The request goes on the queue all screens share. The call returns at once, and the result
        // arrives on the listeners.
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(strReq);
    }


    // Fungsi Simpan Transaksi
    private void SimpanBayar(final String uid, final String id, final String denda) {
        // Saves a cash payment for the bill with the given fine; on success the response carries
        // every value the receipt needs.
        StringRequest strReq = new StringRequest(Request.Method.POST, Url2 , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) { try {
                // Hidden first, as in getBayar, so a parse failure cannot leave the wait dialog
                // open.
                store.Hidedialog(BayarTagihan.this);
                if (response != null) {
                    JSONObject jObj = new JSONObject(response);
                    String errcode = jObj.getString("errcode");
                    String pesan = jObj.getString("pesan");
                    // Same maintenance handling as in getBayar: message saved, screen replaced,
                    // nothing printed.
                    if (errcode.equals("999")) {
                        // Maintenance
                        store.saveString("PesanMaintenance", jObj.getString("pesan"));
                        finish();
                        Intent intent = new Intent(BayarTagihan.this,MaintenanceActivity.class);
                        startActivity(intent);
                    } else if (errcode.equals("00")) {
                        // Each receipt value is taken as formatted by the server and kept in the
                        // Cetak* fields for getAsyncEscPosPrinter.
                        JSONObject obj = jObj.getJSONObject("data");
                        CetakTgl = obj.getString("tanggal");
                        CetakBukti = obj.getString("noref");
                        CetakIdpel = obj.getString("idpel");
                        CetakNama = obj.getString("nama");
                        CetakAlamat = obj.getString("alamat");
                        CetakAwal = obj.getString("awal");
                        CetakAkhir = obj.getString("akhir");
                        CetakMeter = obj.getString("meter");
                        CetakTagihan = obj.getString("tagihan");
                        CetakKasir = obj.getString("kasir");
                        CetakPeriode = obj.getString("periode");
                        CetakDenda = obj.getString("denda");
                        CetakTotal = obj.getString("total");
                        // CetakLalu is rebuilt from scratch on every save, so lines from an
                        // earlier receipt never carry over.
                        if (obj.getString("ganti").equals("1")) {
                            CetakLalu = "[L]Tag Lalu    : " + obj.getString("lalu") + "\n";
                        } else {
                            CetakLalu = "";
                        }
                        // The deposit lines are appended after the previous-bill line, so the
                        // receipt lists Tag Lalu, Tot Tagihan and Deposit in that order, all
                        // before Total Bayar.
                        if (obj.getString("dep").equals("1")) {
                            CetakLalu = CetakLalu + "[L]Tot Tagihan : " + obj.getString("tottagihan") + "\n";
                            CetakLalu = CetakLalu + "[L]Deposit     : " + obj.getString("deposit") + "\n";
                        }
                        // finish() only schedules the close, so the code after it still runs;
                        // Pembayaran opens and printing then starts from this instance with the
                        // fields just filled.
                        store.ShowToast(BayarTagihan.this,pesan);
                        finish();
                        Intent intent = new Intent(BayarTagihan.this,Pembayaran.class);
                        startActivity(intent);

                        // Printing follows navigation, so the receipt prints while the user is
                        // already on the next screen; without Bluetooth permission only the
                        // permission request happens.
                        printBluetooth();
                    } else {
                        // A refused save leaves this screen open with its amounts, so the cashier
                        // can try again.
                        store.ShowToast(BayarTagihan.this, pesan);
                    }
                } else {
                    store.ShowToast(BayarTagihan.this,"Please check your network connection");
                }
            } catch (JSONException e) {
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            } } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(BayarTagihan.this);
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);
                params.put("id",id);
                params.put("denda",denda);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(strReq);
    }

    // Fungsi Simpan Transaksi Titip
    private void SimpanTitip(final String uid, final String id, final String denda, final String deposit) {
        // Saves a deposit together with the current fine; the response adds the earlier deposit,
        // this deposit and the remaining balance to the receipt values.
        StringRequest strReq = new StringRequest(Request.Method.POST, Url3 , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) { try {
                store.Hidedialog(BayarTagihan.this);
                if (response != null) {
                    JSONObject jObj = new JSONObject(response);
                    String errcode = jObj.getString("errcode");
                    String pesan = jObj.getString("pesan");
                    if (errcode.equals("999")) {
                        // Maintenance
                        store.saveString("PesanMaintenance", jObj.getString("pesan"));
                        finish();
                        Intent intent = new Intent(BayarTagihan.this,MaintenanceActivity.class);
                        startActivity(intent);
                    } else if (errcode.equals("00")) {
                        JSONObject obj = jObj.getJSONObject("data");
                        CetakTgl = obj.getString("tanggal");
                        CetakBukti = obj.getString("noref");
                        CetakIdpel = obj.getString("idpel");
                        CetakNama = obj.getString("nama");
                        CetakAlamat = obj.getString("alamat");
                        CetakAwal = obj.getString("awal");
                        CetakAkhir = obj.getString("akhir");
                        CetakMeter = obj.getString("meter");
                        CetakTagihan = obj.getString("tagihan");
                        CetakDenda = obj.getString("denda");
                        CetakTotal = obj.getString("total");
                        CetakKasir = obj.getString("kasir");
                        CetakPeriode = obj.getString("periode");
                        // deposit1 and deposit2 feed the Titip Lalu and Titip Skrg receipt lines,
                        // and sisa the Sisa Tagihan line.
                        CetakDeposit1 = obj.getString("deposit1");
                        CetakDeposit2 = obj.getString("deposit2");
                        CetakSisa = obj.getString("sisa");
                        // For a deposit receipt, CetakLalu holds only the previous-bill line. The
                        // deposit figures print as their own lines in getAsyncEscPosPrinterTitip.
                        if (obj.getString("ganti").equals("1")) {
                            CetakLalu = "[L]Tag Lalu    : " + obj.getString("lalu") + "\n";
                        } else {
                            CetakLalu = "";
                        }
                        // Same order as in SimpanBayar: leave for Pembayaran, then print the
                        // deposit receipt from the fields filled above.
                        store.ShowToast(BayarTagihan.this,pesan);
                        finish();
                        Intent intent = new Intent(BayarTagihan.this,Pembayaran.class);
                        startActivity(intent);

                        printBluetoothTitip();
                    } else {
                        // A refused deposit leaves this screen open with the labels as the deposit
                        // dialog set them.
                        store.ShowToast(BayarTagihan.this, pesan);
                    }
                } else {
                    store.ShowToast(BayarTagihan.this,"Please check your network connection");
                }
            } catch (JSONException e) {
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            } } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(BayarTagihan.this);
                store.ShowToast(BayarTagihan.this, "Please check your network connection");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);
                params.put("id",id);
                params.put("denda",denda);
                // deposit is only this payment's amount, not the running total of deposits.
                params.put("deposit",deposit);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(strReq);
    }

    @SuppressLint("WrongConstant")
    public void browseBluetoothDevice() {
        // Asks the ESC/POS library for the available Bluetooth printer connections.
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        // Only the first connection is used; when the list is null, selectedDevice keeps what it
        // held before, which is null on the first print.
        if (bluetoothDevicesList!= null) {
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "IposPrinter";
            selectedDevice = bluetoothDevicesList[0];
        }
    }

    public void printBluetooth() {

        // Without the BLUETOOTH permission this call only asks for it and returns, so the current
        // receipt is not printed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else {
            // The device must be chosen right before building the printer object, since
            // getAsyncEscPosPrinter receives selectedDevice as its connection.
            browseBluetoothDevice();
            // The print job runs through AsyncBluetoothEscPosPrint with this activity as its
            // context.
            new AsyncBluetoothEscPosPrint(this).execute(this.getAsyncEscPosPrinter(selectedDevice));
        }
    }

    public void printBluetoothTitip() {

        // Same permission check and device choice as printBluetooth; only the receipt builder
        // differs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else {
            browseBluetoothDevice();
            new AsyncBluetoothEscPosPrint(this).execute(this.getAsyncEscPosPrinterTitip(selectedDevice));
        }
    }

    /**
     * Asynchronous printing
     */
    @SuppressLint("SimpleDateFormat")
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        SimpleDateFormat format = new SimpleDateFormat("'on' yyyy-MM-dd 'at' HH:mm:ss");
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, 57f, 41);
        // Each line starts with the library's [L] left-align tag. Values are read when this runs,
        // so a save response must have filled them; a field never set would print as the text
        // null. CetakLalu puts its optional lines between Denda and Total Bayar, or nothing when
        // empty.
        return printer.setTextToPrint(
                "[L].\n" +
                        "[L]Pembayaran Tagihan\n"+
                        "[L]Air Bersih Sejahtera\n"+
                        "[L]Desa Contoh\n"+
                        "\n"+
                        "[L]Tanggal     : " + CetakTgl + "\n" +
                        "[L]No Bukti    : " + CetakBukti + "\n" +
                        "[L]Kasir       : " + CetakKasir + "\n" +
                        "[L]No ID       : " + CetakIdpel + "\n" +
                        "[L]Nama        : " + CetakNama + "\n" +
                        "[L]Alamat      : " + CetakAlamat + "\n" +
                        "[L]Periode     : "+ CetakPeriode + "\n"+
                        "[L]Meter Awal  : " + CetakAwal + "\n" +
                        "[L]Meter Akhir : " + CetakAkhir + "\n" +
                        "[L]Meter Pakai : " + CetakMeter + "\n" +
                        "[L]Tagihan     : " + CetakTagihan + "\n" +
                        "[L]Denda       : " + CetakDenda + "\n" +
                        CetakLalu +
                        "[L]Total Bayar : " + CetakTotal + "\n" +
                        "");
    }

    @SuppressLint("SimpleDateFormat")
    public AsyncEscPosPrinter getAsyncEscPosPrinterTitip(DeviceConnection printerConnection) {
        SimpleDateFormat format = new SimpleDateFormat("'on' yyyy-MM-dd 'at' HH:mm:ss");
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, 57f, 41);
        // Same header and bill lines as the cash receipt, then the bill total followed by the
        // earlier deposit, this deposit and the remaining balance from the SimpanTitip response.
        return printer.setTextToPrint(
                "[L].\n" +
                        "[L]Pembayaran Tagihan\n"+
                        "[L]Air Bersih Sejahtera\n"+
                        "[L]Desa Contoh\n"+
                        "\n"+
                        "[L]Tanggal     : " + CetakTgl + "\n" +
                        "[L]No Bukti    : " + CetakBukti + "\n" +
                        "[L]Kasir       : " + CetakKasir + "\n" +
                        "[L]No ID       : " + CetakIdpel + "\n" +
                        "[L]Nama        : " + CetakNama + "\n" +
                        "[L]Alamat      : " + CetakAlamat + "\n" +
                        "[L]Periode     : "+ CetakPeriode + "\n"+
                        "[L]Meter Awal  : " + CetakAwal + "\n" +
                        "[L]Meter Akhir : " + CetakAkhir + "\n" +
                        "[L]Meter Pakai : " + CetakMeter + "\n" +
                        "[L]Tagihan     : " + CetakTagihan + "\n" +
                        "[L]Denda       : " + CetakDenda + "\n" +
                        CetakLalu +
                        "[L]Tot Tagihan : " + CetakTotal + "\n" +
                        "[L]Titip Lalu  : " + CetakDeposit1 + "\n" +
                        "[L]Titip Skrg  : " + CetakDeposit2 + "\n" +
                        "[L]Sisa Tagihan: " + CetakSisa + "\n" +
                        "");
    }

}
