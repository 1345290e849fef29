/*
 * Lets the user pick a payment-report date no older than one month. It shows that date as an
 * Indonesian label such as "Selasa, 05 Mar" followed by the year, and keeps it as yyyy-MM-dd in
 * TglLap. onCreate fills both with today's date, and the date picker's onDateSet rebuilds them.
 * GetHari turns an "EEE,ddMM" string and a year into the label for both paths. The Lihat button
 * hands TglLap to DataBayar through Keystore under TglLapBayar rather than through the Intent.
 * Back and toolbar navigation both close this screen and start Lain.
 */
package id.my.viatech.spektra;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LapBayar extends AppCompatActivity {

    /**
     * Shared key-value store. It is read in onCreate and written when the button is pressed.
     */
    private Keystore store;
    Button btnLihat;
    String UrlServer,Url1,UidServer,TglLap;

    TextView txTgl;
    DatePickerDialog datePickerDialog;
    Calendar calendar;
    /**
     * Today's year, zero-based month and day, refreshed on each tap of the date text and passed to
     * the picker as its starting selection.
     */
    int year ;
    int month;
    int dayOfMonth;

    /**
     * Replaces the default back behaviour: this screen is finished and a fresh Lain is started,
     * the same as the toolbar navigation icon.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent=new Intent(LapBayar.this, Lain.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_bayar);

        // getColor(int, Theme) exists only from API 23, so API 21 and 22 use the one-argument
        // form. Below API 21 setStatusBarColor is absent, and the status bar keeps its default
        // colour.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700,getTheme()));
        }else if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarbayar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LapBayar.this, Lain.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer=store.getString("UrlServer");
        UidServer=store.getString("imei");

        txTgl=findViewById(R.id.txlapbayartgl);
        btnLihat=findViewById(R.id.btnlapbayar);

        Calendar c = Calendar.getInstance();
        // Locale.US keeps the weekday abbreviation in English, e.g. "Tue", which is what GetHari
        // compares against. Under another locale every day would fall through to Sabtu.
        @SuppressLint("SimpleDateFormat") String TglSkr = new SimpleDateFormat("EEE,ddMM", Locale.US).format(new Date());
        @SuppressLint("SimpleDateFormat") String ThnSkr = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        // Default report date in the yyyy-MM-dd form that TglLap holds. It is kept if the user
        // never picks a date.
        @SuppressLint("SimpleDateFormat") String TglProses = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        GetHari(TglSkr,ThnSkr);

        TglLap=TglProses;

        txTgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds are recomputed on each tap. The latest selectable moment is now, and
                // the earliest is the same moment one calendar month back.
                calendar = Calendar.getInstance();
                Calendar maxDate = Calendar.getInstance();
                long MaxDate = calendar.getTime().getTime();
                maxDate.setTime(new Date());
                maxDate.add(Calendar.MONTH, -1);
                long MinDate = maxDate.getTime().getTime();

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                dayOfMonth = calendar.get(Calendar.DATE);

                datePickerDialog = new DatePickerDialog(LapBayar.this, new
                        DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from the current time and overwrites only year, month and
                                // day, just to read the weekday of the picked date.
                                Calendar mCalendar = Calendar.getInstance();
                                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                mCalendar.set(Calendar.MONTH, monthOfYear);
                                mCalendar.set(Calendar.YEAR, year);
                                @SuppressLint("SimpleDateFormat") String dayOfWeek = new SimpleDateFormat("E", Locale.US).format(mCalendar.getTime());
                                String val_tgl,val_bln;
                                // Pads day and month to two digits. monthOfYear is zero-based, so
                                // 2 becomes bln 3 and "03", and day 5 becomes "05", giving a
                                // TglLap that ends in "-03-05".
                                if (dayOfMonth < 10){val_tgl = "0"+String.valueOf(dayOfMonth);}else{val_tgl = String.valueOf(dayOfMonth);}
                                int bln=1+monthOfYear;if (bln < 10){val_bln = "0"+String.valueOf(bln);}else{val_bln = String.valueOf(bln);}
                                TglLap=String.valueOf(year)  + "-"+val_bln+"-"+val_tgl;
                                // Rebuilds the same "EEE,ddMM" shape that TglSkr has in onCreate,
                                // e.g. "Tue,0503", so one label routine serves both the default
                                // and the picked date.
                                GetHari(dayOfWeek+","+val_tgl+val_bln,String.valueOf(year));
                            }
                        }, year, month, dayOfMonth);
                datePickerDialog.getDatePicker().setMaxDate(MaxDate);
                datePickerDialog.getDatePicker().setMinDate(MinDate);
                datePickerDialog.show();

            }
        });

        btnLihat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before finish so the next screen finds the chosen date. If nothing was
                // picked, today's date from onCreate is saved.
                store.saveString("TglLapBayar",TglLap);
                finish();
                Intent intent=new Intent(LapBayar.this, DataBayar.class);
                startActivity(intent);

            }
        });

    }

    // Turns "EEE,ddMM" plus a year into an Indonesian date label
    public void GetHari(String hari, String thn){
        // hari must contain a comma and a second part of at least four characters, or the index
        // and substring calls throw. That second part is "ddMM": characters 0 to 1 are the day and
        // 2 to 3 the month.
        String[] spl_hari= hari.split(",");
        String nm_hari=spl_hari[0];
        String spl_bulan = spl_hari[1].toString().substring(2,4);
        String nm_bln;
        // Any abbreviation other than Sun to Fri, Sat included, becomes Sabtu.
        if(nm_hari.toString().equals("Sun")) {nm_hari="Minggu";}
        else if(nm_hari.toString().equals("Mon")) {nm_hari="Senin";}
        else if(nm_hari.toString().equals("Tue")) {nm_hari="Selasa";}
        else if(nm_hari.toString().equals("Wed")) {nm_hari="Rabu";}
        else if(nm_hari.toString().equals("Thu")) {nm_hari="Kamis";}
        else if(nm_hari.toString().equals("Fri")) {nm_hari="Jum'at";}
        else {nm_hari="Sabtu";}


        // Any month string other than 01 to 11 becomes Des.
        if(spl_bulan.toString().equals("01")) {nm_bln="Jan";}
        else if(spl_bulan.toString().equals("02")) {nm_bln="Peb";}
        else if(spl_bulan.toString().equals("03")) {nm_bln="Mar";}
        else if(spl_bulan.toString().equals("04")) {nm_bln="Apr";}
        else if(spl_bulan.toString().equals("05")) {nm_bln="Mei";}
        else if(spl_bulan.toString().equals("06")) {nm_bln="Jun";}
        else if(spl_bulan.toString().equals("07")) {nm_bln="Jul";}
        else if(spl_bulan.toString().equals("08")) {nm_bln="Ags";}
        else if(spl_bulan.toString().equals("09")) {nm_bln="Sep";}
        else if(spl_bulan.toString().equals("10")) {nm_bln="Okt";}
        else if(spl_bulan.toString().equals("11")) {nm_bln="Nov";}
        else {nm_bln="Des";}

        // Example: "Tue,0503" with year thn gives "Selasa, 05 Mar " followed by thn.
        String val_nm_bln = nm_hari+", "+spl_hari[1].toString().substring(0,2)+" "+nm_bln+" "+thn;
        txTgl.setText(val_nm_bln);
    }
}
