// Small in-memory replacement for the utility's PHP back end (used by tests and the start command), not the real one: its state and rules.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** State seeded from data.txt: devices, customers, readings, bills; tariff and fine rules. */
class Data {
    static final String[] NAMA_BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};

    String kunciAkses, urlServer, versi, maintenancePesan;
    boolean maintenance;
    long harga, beban, denda;
    int jatuhTempo;
    final Map<String, String> kode = new HashMap<>();
    final Map<String, Perangkat> perangkat = new LinkedHashMap<>();
    final Map<String, Pelanggan> pelanggan = new LinkedHashMap<>();
    final List<Catat> catat = new ArrayList<>();
    final List<Tagihan> tagihan = new ArrayList<>();
    int noTagihan, noRef, noPerangkat;

    static class Perangkat {
        String uid, user, pass, nama;
        boolean login;
    }

    static class Pelanggan {
        String idpel, nama, alamat, wa;     // wa null when the customer has none
    }

    /** A period's reading: lalu..akhir, or with a replacement lalu..sebelum (old) and awal..akhir (new). */
    static class Catat {
        Pelanggan pel;
        String bulan;
        long lalu, akhir, sebelum, awal;
        boolean ganti;
        Tagihan tagihan;
    }

    static class Tagihan {
        int id;
        Catat catat;
        long awal, akhir, nom, meterLalu, nomLalu;
        boolean ganti;
        final List<Long> titip = new ArrayList<>();
        LocalDate tglBayar;                 // null while unpaid
        String noref, kasir;
        long dendaBayar, totalBayar;
    }

    /** Thrown by a rule that refuses the request; the message goes to the officer. */
    static class Tolak extends RuntimeException {
        Tolak(String pesan) {
            super(pesan);
        }
    }

    Data(Path file) throws IOException {
        YearMonth ini = YearMonth.now();
        for (String baris : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            baris = baris.trim();
            if (baris.isEmpty() || baris.startsWith("#")) continue;
            String[] k = baris.split("\\|", -1);
            for (int i = 0; i < k.length; i++) k[i] = k[i].trim();
            switch (k[0]) {
                case "akses": kunciAkses = k[1]; break;
                case "urlserver": urlServer = k[1]; break;
                case "versi": versi = k[1]; break;
                case "maintenance": maintenance = k[1].equals("1"); maintenancePesan = k[2]; break;
                case "tarif":
                    harga = Long.parseLong(k[1]);
                    beban = Long.parseLong(k[2]);
                    denda = Long.parseLong(k[3]);
                    jatuhTempo = Integer.parseInt(k[4]);
                    break;
                case "kode": kode.put(k[1], k[2]); break;
                case "perangkat": {
                    Perangkat p = new Perangkat();
                    p.uid = k[1]; p.user = k[2]; p.pass = k[3]; p.nama = k[4]; p.login = k[5].equals("1");
                    perangkat.put(p.uid, p);
                    break;
                }
                case "pelanggan": {
                    Pelanggan c = new Pelanggan();
                    c.idpel = k[1]; c.nama = k[2]; c.alamat = k[3]; c.wa = k[4].equals("-") ? null : k[4];
                    pelanggan.put(c.idpel, c);
                    break;
                }
                case "catat":
                case "ganti": {
                    Catat c = new Catat();
                    c.pel = pelanggan.get(k[1]);
                    c.bulan = ini.plusMonths(Integer.parseInt(k[2])).toString();
                    c.lalu = Long.parseLong(k[3]);
                    c.ganti = k[0].equals("ganti");
                    if (c.ganti) {
                        c.sebelum = Long.parseLong(k[4]);
                        c.awal = Long.parseLong(k[5]);
                    }
                    c.akhir = Long.parseLong(k[c.ganti ? 6 : 4]);
                    catat.add(c);
                    break;
                }
                case "tagihan": buatTagihan(seed(k, ini)); break;
                case "titip": seed(k, ini).tagihan.titip.add(Long.parseLong(k[3])); break;
                case "bayar":
                    bayar(seed(k, ini).tagihan, ini.plusMonths(Integer.parseInt(k[3])).atDay(Integer.parseInt(k[4])),
                            k[6], Long.parseLong(k[5]));
                    break;
                default: throw new IllegalArgumentException("Unknown line in " + file + ": " + baris);
            }
        }
    }

    /** The reading named by a seed line's idpel and relative month. */
    private Catat seed(String[] k, YearMonth ini) {
        return catatan(pelanggan.get(k[1]), ini.plusMonths(Integer.parseInt(k[2])).toString());
    }

    Catat catatan(Pelanggan c, String bulan) {
        for (Catat x : catat) if (x.pel == c && x.bulan.equals(bulan)) return x;
        return null;
    }

    /** The customer's latest reading of a period before bulan, or null. */
    Catat terakhirSebelum(Pelanggan c, String bulan) {
        Catat hasil = null;
        for (Catat x : catat)
            if (x.pel == c && x.bulan.compareTo(bulan) < 0 && (hasil == null || x.bulan.compareTo(hasil.bulan) > 0)) hasil = x;
        return hasil;
    }

    Tagihan buatTagihan(Catat c) {
        Tagihan t = new Tagihan();
        t.id = ++noTagihan;
        t.catat = c;
        t.ganti = c.ganti;
        t.awal = c.ganti ? c.awal : c.lalu;
        t.akhir = c.akhir;
        t.meterLalu = c.ganti ? c.sebelum - c.lalu : 0;
        t.nomLalu = t.meterLalu * harga;
        hitung(t);
        c.tagihan = t;
        tagihan.add(t);
        return t;
    }

    /** Usage x price + fixed charge; the old meter's part of a replacement is billed apart (nomLalu). */
    void hitung(Tagihan t) {
        t.nom = (t.akhir - t.awal) * harga + beban;
    }

    void bayar(Tagihan t, LocalDate tanggal, String kasir, long denda) {
        t.tglBayar = tanggal;
        t.noref = noRefBaru();
        t.kasir = kasir;
        t.dendaBayar = denda;
        t.totalBayar = t.nom + t.nomLalu + denda - titipan(t);
    }

    String noRefBaru() {
        return String.format("TRX%06d", ++noRef);
    }

    /** The fine is due once today is past the due day of the month after the bill's period. */
    long dendaBerlaku(Tagihan t) {
        YearMonth berikut = YearMonth.parse(t.catat.bulan).plusMonths(1);
        LocalDate tempo = berikut.atDay(Math.min(jatuhTempo, berikut.lengthOfMonth()));
        return LocalDate.now().isAfter(tempo) ? denda : 0;
    }

    long titipan(Tagihan t) {
        long n = 0;
        for (long x : t.titip) n += x;
        return n;
    }

    /** What is owed on an unpaid bill today: bill + old meter's part + fine - deposits. */
    long sisa(Tagihan t) {
        return t.nom + t.nomLalu + dendaBerlaku(t) - titipan(t);
    }

    /** The customer's unpaid bills, oldest first. */
    List<Tagihan> belumLunas(Pelanggan c) {
        List<Tagihan> hasil = new ArrayList<>();
        for (Tagihan t : tagihan) if (t.catat.pel == c && t.tglBayar == null) hasil.add(t);
        hasil.sort(Comparator.comparing((Tagihan t) -> t.catat.bulan).thenComparingInt(t -> t.id));
        return hasil;
    }

    String uidBaru() {
        String uid;
        do uid = String.format("spk%04d", ++noPerangkat); while (perangkat.containsKey(uid));
        return uid;
    }

    static String rp(long n) {
        return "Rp. " + String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }

    /** "2026-12" -> "Desember 2026". */
    static String namaBulan(String bulan) {
        YearMonth ym = YearMonth.parse(bulan);
        return NAMA_BULAN[ym.getMonthValue() - 1] + " " + ym.getYear();
    }

    static String tanggal(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** A period as the app sends it, "202612" or "2026-12", as yyyy-MM. */
    static String bulan(String s) {
        if (s != null && s.length() == 6 && s.indexOf('-') < 0) s = s.substring(0, 4) + "-" + s.substring(4);
        try {
            return YearMonth.parse(s == null ? "" : s).toString();
        } catch (DateTimeParseException e) {
            throw new Tolak("Periode tidak valid: " + s);
        }
    }

    /** A number as the app sends it, possibly "5000.0". */
    static long angka(String s) {
        if (s == null || s.trim().isEmpty()) throw new Tolak("Data belum lengkap");
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            throw new Tolak("Angka tidak valid: " + s);
        }
    }
}
