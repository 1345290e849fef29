// Small in-memory replacement for the utility's PHP back end (used by tests and the start command), not the real one: one method per *.php script.
package backend;

import backend.Data.Catat;
import backend.Data.Pelanggan;
import backend.Data.Perangkat;
import backend.Data.Tagihan;
import backend.Data.Tolak;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static backend.Data.angka;
import static backend.Data.namaBulan;
import static backend.Data.rp;

/** Answers each script the app posts to with {"errcode","pesan","data"}, reading and changing Data. */
class Scripts {
    private final Data d;
    private final List<String> waTerkirim;

    Scripts(Data d, List<String> waTerkirim) {
        this.d = d;
        this.waTerkirim = waTerkirim;
    }

    static Map<String, Object> balas(String errcode, String pesan, Map<String, Object> data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errcode", errcode);
        r.put("pesan", pesan);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> ok(String pesan, Map<String, Object> data) {
        return balas("00", pesan, data);
    }

    private static Map<String, Object> obj() {
        return new LinkedHashMap<>();
    }

    /** The reply to a script, or null for a script this server does not know. */
    Map<String, Object> jawab(String skrip, Map<String, String> f) {
        try {
            Perangkat p = d.perangkat.get(f.get(skrip.equals("login.php") ? "imei" : "uid"));
            if (skrip.equals("cekakses.php")) return cekAkses(p);
            if (skrip.equals("register.php")) return register(f);
            if (p == null) return balas("01", "Perangkat belum terdaftar", obj());
            switch (skrip) {
                case "login.php": return login(p, f);
                case "cekidpel.php": return cekIdpel(f);
                case "simpancatat.php": return simpanCatat(f);
                case "simpanganti.php": return simpanGanti(f);
                case "getproses.php": return getProses();
                case "prosestagihan.php": return prosesTagihan();
                case "cekidbayar.php": return cekIdBayar(f);
                case "getbayar.php": return getBayar(f);
                case "simpanbayar.php": return simpanBayar(p, f);
                case "simpantitip.php": return simpanTitip(p, f);
                case "cekkoreksi.php": return cekKoreksi(f);
                case "getkoreksi.php": return getKoreksi(f);
                case "getdatakoreksi.php": return getDataKoreksi(f);
                case "simpankoreksi.php": return simpanKoreksi(f);
                case "getdatacetak.php": return getDataCetak(f);
                case "getlapbayar.php": return getLapBayar(f);
                case "getdatabulan.php": return getDataBulan();
                case "getlapbulanan.php": return getLapBulanan(f);
                case "getlaptunggakan.php": return getLapTunggakan(f);
                case "getlapbelumcatat.php": return getLapBelumCatat(f);
                case "getdatawa.php": return getDataWa();
                case "kirimwa.php": return kirimWa();
                case "cekid.php": return cekId(f);
                default: return null;
            }
        } catch (Tolak t) {
            return balas("01", t.getMessage(), obj());
        }
    }

    private Pelanggan pel(Map<String, String> f) {
        Pelanggan c = d.pelanggan.get(f.get("idpel"));
        if (c == null) throw new Tolak("ID Pelanggan " + f.get("idpel") + " tidak ditemukan");
        return c;
    }

    private Tagihan tag(Map<String, String> f) {
        for (Tagihan t : d.tagihan) if (String.valueOf(t.id).equals(f.get("id"))) return t;
        throw new Tolak("Tagihan tidak ditemukan");
    }

    private static Tagihan belumBayar(Tagihan t, String pesan) {
        if (t.tglBayar != null) throw new Tolak(pesan);
        return t;
    }

    private static Map<String, Object> pelangganData(Pelanggan c) {
        Map<String, Object> o = obj();
        o.put("idpel", c.idpel);
        o.put("nama", c.nama);
        o.put("alamat", c.alamat);
        return o;
    }

    private Map<String, Object> cekAkses(Perangkat p) {
        Map<String, Object> o = obj();
        o.put("versi", d.versi);
        if (p == null) return balas("01", "Perangkat belum terdaftar", o);
        o.put("status", p.login ? "1" : "0");
        o.put("nama", p.nama);
        return ok("Perangkat terdaftar", o);
    }

    private Map<String, Object> register(Map<String, String> f) {
        String nohp = f.get("nohp");
        String user = f.get("user");
        if (nohp == null || !d.kode.containsKey(nohp) || !d.kode.get(nohp).equals(f.get("otp")))
            throw new Tolak("Kode verifikasi salah untuk nomor " + nohp);
        for (Perangkat q : d.perangkat.values())
            if (q.user.equals(user)) throw new Tolak("User " + user + " sudah dipakai, gunakan user lain");
        Perangkat p = new Perangkat();
        p.uid = d.uidBaru();
        p.user = user;
        p.pass = f.get("pass");
        p.nama = user;
        d.perangkat.put(p.uid, p);
        d.kode.remove(nohp);
        Map<String, Object> o = obj();
        o.put("imei", p.uid);
        return ok("Pendaftaran berhasil, silahkan login", o);
    }

    private Map<String, Object> login(Perangkat p, Map<String, String> f) {
        if (!p.user.equals(f.get("user")) || !p.pass.equals(f.get("pass"))) throw new Tolak("User atau password salah");
        p.login = true;
        Map<String, Object> o = obj();
        o.put("nama", p.nama);
        return ok("Login berhasil", o);
    }

    private Map<String, Object> cekIdpel(Map<String, String> f) {
        Pelanggan c = pel(f);
        String ini = YearMonth.now().toString();
        Catat lalu = d.terakhirSebelum(c, ini);
        Catat skrg = d.catatan(c, ini);
        Map<String, Object> o = pelangganData(c);
        o.put("meter", lalu == null ? "0" : String.valueOf(lalu.akhir));
        o.put("bulan", ini);
        o.put("lalu", lalu == null ? "-" : lalu.bulan);
        o.put("skrg", skrg == null ? "" : String.valueOf(skrg.akhir));
        return ok("", o);
    }

    /** The period's reading to (re)write, refused once its bill exists; lalu = the reading before. */
    private Catat catatBaru(Pelanggan c, String bulan) {
        Catat x = d.catatan(c, bulan);
        if (x != null && x.tagihan != null)
            throw new Tolak("Tagihan " + namaBulan(bulan) + " sudah terbentuk, pencatatan tidak dapat diubah");
        if (x == null) {
            x = new Catat();
            x.pel = c;
            x.bulan = bulan;
        }
        Catat sebelum = d.terakhirSebelum(c, bulan);
        x.lalu = sebelum == null ? 0 : sebelum.akhir;
        return x;
    }

    private void simpan(Catat x) {
        if (!d.catat.contains(x)) d.catat.add(x);
    }

    private Map<String, Object> simpanCatat(Map<String, String> f) {
        Pelanggan c = pel(f);
        Catat x = catatBaru(c, Data.bulan(f.get("bulan")));
        long meter = angka(f.get("meter"));
        if (meter < x.lalu)
            throw new Tolak("Meter tidak boleh kurang dari pencatatan bulan sebelumnya (" + x.lalu + ")");
        x.akhir = meter;
        x.ganti = false;
        simpan(x);
        return ok("Catat meter berhasil disimpan|" + c.idpel + " - " + c.nama + "|Periode " + namaBulan(x.bulan)
                + "|Meter " + x.lalu + " - " + meter + ", pemakaian " + (meter - x.lalu) + " m3", obj());
    }

    private Map<String, Object> simpanGanti(Map<String, String> f) {
        Pelanggan c = pel(f);
        Catat x = catatBaru(c, Data.bulan(f.get("bulan")));
        long sebelum = angka(f.get("sebelum")), awal = angka(f.get("awal")), sekarang = angka(f.get("sekarang"));
        if (sebelum < x.lalu)
            throw new Tolak("Meter sebelum ganti tidak boleh kurang dari pencatatan bulan sebelumnya (" + x.lalu + ")");
        if (sekarang < awal) throw new Tolak("Meter saat ini tidak boleh kurang dari meter awal meter baru");
        x.ganti = true;
        x.sebelum = sebelum;
        x.awal = awal;
        x.akhir = sekarang;
        simpan(x);
        return ok("Ganti meter berhasil disimpan|" + c.idpel + " - " + c.nama + "|Periode " + namaBulan(x.bulan)
                + "|Meter lama " + x.lalu + " - " + sebelum + " (" + (sebelum - x.lalu) + " m3)"
                + "|Meter baru " + awal + " - " + sekarang + " (" + (sekarang - awal) + " m3)", obj());
    }

    private List<Catat> pending() {
        List<Catat> hasil = new ArrayList<>();
        for (Catat x : d.catat) if (x.tagihan == null) hasil.add(x);
        return hasil;
    }

    private Map<String, Object> getProses() {
        Map<String, Object> o = obj();
        o.put("jml", String.valueOf(pending().size()));
        return ok("", o);
    }

    private Map<String, Object> prosesTagihan() {
        List<Catat> baru = pending();
        if (baru.isEmpty()) throw new Tolak("Tagihan telah terbentuk, tidak ada data SR Pending");
        for (Catat x : baru) d.buatTagihan(x);
        Map<String, Object> o = obj();
        o.put("jml", String.valueOf(pending().size()));
        return ok(baru.size() + " tagihan berhasil dibentuk", o);
    }

    private Map<String, Object> cekIdBayar(Map<String, String> f) {
        Pelanggan c = pel(f);
        List<Tagihan> belum = d.belumLunas(c);
        if (belum.isEmpty()) throw new Tolak("Tidak ada tagihan yang belum dibayar untuk ID " + c.idpel);
        Map<String, Object> o = obj();
        o.put("id", String.valueOf(belum.get(0).id));
        return ok("", o);
    }

    /** The bill's customer, period and readings, as every bill screen and receipt shows them. */
    private static Map<String, Object> rincian(Tagihan t) {
        Map<String, Object> o = pelangganData(t.catat.pel);
        o.put("periode", namaBulan(t.catat.bulan));
        o.put("awal", String.valueOf(t.awal));
        o.put("akhir", String.valueOf(t.akhir));
        o.put("meter", String.valueOf(t.akhir - t.awal));
        o.put("tagihan", rp(t.nom));
        return o;
    }

    private Map<String, Object> getBayar(Map<String, String> f) {
        Tagihan t = belumBayar(tag(f), "Tagihan sudah dibayar");
        long denda = d.dendaBerlaku(t), deposit = d.titipan(t), tot = t.nom + t.nomLalu + denda;
        Map<String, Object> o = rincian(t);
        o.put("denda", rp(denda));
        o.put("deposit", rp(deposit));
        o.put("tottagihan", rp(tot));
        o.put("total", rp(tot - deposit));
        o.put("nomtagihan", String.valueOf(t.nom));
        o.put("nomdenda", String.valueOf(denda));
        o.put("nomdeposit", String.valueOf(deposit));
        o.put("nomtottagihan", String.valueOf(tot));
        o.put("nomtotal", String.valueOf(tot - deposit));
        o.put("gantimeter", t.ganti ? "1" : "0");
        if (t.ganti) {
            o.put("tagihanlalu", rp(t.nomLalu));
            o.put("meterlalu", String.valueOf(t.meterLalu));
            o.put("nomtagihanlalu", String.valueOf(t.nomLalu));
        }
        return ok("", o);
    }

    /** A receipt: total = what this receipt settles (bill + old meter's part + fine - deposits). */
    private static Map<String, Object> struk(Tagihan t, LocalDate tanggal, String noref, String kasir, long denda, long deposit) {
        long tot = t.nom + t.nomLalu + denda;
        Map<String, Object> o = rincian(t);
        o.put("tanggal", Data.tanggal(tanggal));
        o.put("noref", noref);
        o.put("kasir", kasir);
        o.put("denda", rp(denda));
        o.put("total", rp(tot - deposit));
        o.put("ganti", t.ganti ? "1" : "0");
        o.put("lalu", rp(t.nomLalu));
        o.put("dep", deposit > 0 ? "1" : "0");
        o.put("tottagihan", rp(tot));
        o.put("deposit", rp(deposit));
        return o;
    }

    private Map<String, Object> strukBayar(Tagihan t) {
        return struk(t, t.tglBayar, t.noref, t.kasir, t.dendaBayar, d.titipan(t));
    }

    private Map<String, Object> simpanBayar(Perangkat p, Map<String, String> f) {
        Tagihan t = belumBayar(tag(f), "Tagihan sudah dibayar");
        d.bayar(t, LocalDate.now(), p.nama, angka(f.get("denda")));
        return ok("Pembayaran berhasil, No Bukti " + t.noref, strukBayar(t));
    }

    private Map<String, Object> simpanTitip(Perangkat p, Map<String, String> f) {
        Tagihan t = belumBayar(tag(f), "Tagihan sudah dibayar");
        long denda = angka(f.get("denda")), titip = angka(f.get("deposit"));
        long sebelum = d.titipan(t), tot = t.nom + t.nomLalu + denda, sisa = tot - sebelum - titip;
        if (titip <= 0) throw new Tolak("Nominal titipan belum diisi");
        if (sisa <= 0) throw new Tolak("Titipan menutup seluruh sisa tagihan " + rp(tot - sebelum) + ", gunakan Bayar Tunai");
        t.titip.add(titip);
        Map<String, Object> o = struk(t, LocalDate.now(), d.noRefBaru(), p.nama, denda, sebelum + titip);
        o.put("total", rp(tot));
        o.put("deposit1", rp(sebelum));
        o.put("deposit2", rp(titip));
        o.put("sisa", rp(sisa));
        return ok("Titipan berhasil disimpan, sisa tagihan " + rp(sisa), o);
    }

    private Map<String, Object> cekKoreksi(Map<String, String> f) {
        Pelanggan c = pel(f);
        if (d.belumLunas(c).isEmpty()) throw new Tolak("Tidak ada tagihan belum lunas untuk dikoreksi pada ID " + c.idpel);
        Map<String, Object> o = obj();
        o.put("idpel", c.idpel);
        return ok("", o);
    }

    private Map<String, Object> getKoreksi(Map<String, String> f) {
        Pelanggan c = pel(f);
        List<Object> list = new ArrayList<>();
        for (Tagihan t : d.belumLunas(c)) {
            Map<String, Object> o = obj();
            o.put("id", String.valueOf(t.id));
            o.put("periode", namaBulan(t.catat.bulan));
            o.put("awal", String.valueOf(t.awal));
            o.put("akhir", String.valueOf(t.akhir));
            o.put("tagihan", rp(t.nom));
            list.add(o);
        }
        Map<String, Object> o = pelangganData(c);
        o.put("tagihan", list);
        return ok("", o);
    }

    private Map<String, Object> getDataKoreksi(Map<String, String> f) {
        return ok("", rincian(belumBayar(tag(f), "Tagihan sudah dibayar, tidak dapat dikoreksi")));
    }

    private Map<String, Object> simpanKoreksi(Map<String, String> f) {
        Tagihan t = belumBayar(tag(f), "Tagihan sudah dibayar, tidak dapat dikoreksi");
        long awal = angka(f.get("awal")), akhir = angka(f.get("akhir"));
        if (akhir < awal) throw new Tolak("Meter akhir harus lebih besar atau sama dengan meter awal");
        t.awal = awal;
        t.akhir = akhir;
        d.hitung(t);
        if (t.ganti) t.catat.awal = awal;
        else t.catat.lalu = awal;
        t.catat.akhir = akhir;
        return ok("Koreksi tagihan " + namaBulan(t.catat.bulan) + " berhasil, tagihan menjadi " + rp(t.nom), obj());
    }

    private Map<String, Object> getDataCetak(Map<String, String> f) {
        Pelanggan c = pel(f);
        List<Tagihan> lunas = new ArrayList<>();
        for (Tagihan t : d.tagihan) if (t.catat.pel == c && t.tglBayar != null) lunas.add(t);
        if (lunas.isEmpty()) throw new Tolak("Belum ada pembayaran untuk ID " + c.idpel);
        lunas.sort(Comparator.comparing((Tagihan t) -> t.noref).reversed());
        List<Object> list = new ArrayList<>();
        for (Tagihan t : lunas) {
            Map<String, Object> o = strukBayar(t);
            o.put("id", String.valueOf(t.id));
            list.add(o);
        }
        Map<String, Object> o = obj();
        o.put("noid", c.idpel);
        o.put("nama", c.nama);
        o.put("alamat", c.alamat);
        o.put("tagihan", list);
        return ok("", o);
    }

    /** A report: jumlah, nominal and rincian rows of the bills; total = paid, or owed when unpaid. */
    private Map<String, Object> laporan(List<Tagihan> list) {
        long nominal = 0;
        List<Object> rows = new ArrayList<>();
        for (Tagihan t : list) {
            long total = t.tglBayar != null ? t.totalBayar : d.sisa(t);
            nominal += total;
            Map<String, Object> o = obj();
            o.put("id", String.valueOf(t.id));
            o.put("periode", namaBulan(t.catat.bulan));
            o.put("noid", t.catat.pel.idpel);
            o.put("nama", t.catat.pel.nama);
            o.put("total", rp(total));
            rows.add(o);
        }
        Map<String, Object> o = obj();
        o.put("jumlah", String.valueOf(list.size()));
        o.put("nominal", rp(nominal));
        o.put("rincian", rows);
        return ok("", o);
    }

    private List<Tagihan> pembayaran(String awalan) {
        List<Tagihan> hasil = new ArrayList<>();
        for (Tagihan t : d.tagihan) if (t.tglBayar != null && t.tglBayar.toString().startsWith(awalan)) hasil.add(t);
        hasil.sort(Comparator.comparing((Tagihan t) -> t.noref));
        return hasil;
    }

    private Map<String, Object> getLapBayar(Map<String, String> f) {
        try {
            return laporan(pembayaran(LocalDate.parse(String.valueOf(f.get("tanggal"))).toString()));
        } catch (DateTimeParseException e) {
            throw new Tolak("Tanggal tidak valid: " + f.get("tanggal"));
        }
    }

    private Map<String, Object> getDataBulan() {
        TreeSet<String> bulan = new TreeSet<>(Comparator.reverseOrder());
        for (Catat x : d.catat) bulan.add(x.bulan);
        List<Object> list = new ArrayList<>();
        for (String b : bulan) {
            Map<String, Object> o = obj();
            o.put("id", b);
            o.put("periode", namaBulan(b));
            list.add(o);
        }
        Map<String, Object> o = obj();
        o.put("bulan", list);
        return ok("", o);
    }

    private Map<String, Object> getLapBulanan(Map<String, String> f) {
        return laporan(pembayaran(Data.bulan(f.get("tanggal")) + "-"));
    }

    private Map<String, Object> getLapTunggakan(Map<String, String> f) {
        String bulan = Data.bulan(f.get("tanggal"));
        List<Tagihan> list = new ArrayList<>();
        for (Tagihan t : d.tagihan) if (t.tglBayar == null && t.catat.bulan.equals(bulan)) list.add(t);
        return laporan(list);
    }

    private Map<String, Object> getLapBelumCatat(Map<String, String> f) {
        String bulan = Data.bulan(f.get("tanggal"));
        List<Object> rows = new ArrayList<>();
        for (Pelanggan c : d.pelanggan.values()) {
            if (d.catatan(c, bulan) != null) continue;
            Map<String, Object> o = obj();
            o.put("id", String.valueOf(rows.size() + 1));
            o.put("noid", c.idpel);
            o.put("nama", c.nama);
            o.put("alamat", c.alamat);
            rows.add(o);
        }
        Map<String, Object> o = obj();
        o.put("rincian", rows);
        return ok("", o);
    }

    private Map<String, Object> getDataWa() {
        int n = 0;
        for (Pelanggan c : d.pelanggan.values()) if (c.wa != null) n++;
        Map<String, Object> o = obj();
        o.put("jml", String.valueOf(n));
        return ok("", o);
    }

    /** Sends every customer with a WhatsApp number a notice listing their unpaid bills. */
    private Map<String, Object> kirimWa() {
        int n = 0;
        for (Pelanggan c : d.pelanggan.values()) {
            List<Tagihan> belum = d.belumLunas(c);
            if (c.wa == null) continue;
            StringBuilder teks = new StringBuilder("Yth. " + c.nama + " (ID " + c.idpel + "), tagihan air yang belum dibayar:");
            long total = 0;
            for (Tagihan t : belum) {
                teks.append(" ").append(namaBulan(t.catat.bulan)).append(" ").append(rp(d.sisa(t))).append(";");
                total += d.sisa(t);
            }
            teks.append(" total ").append(rp(total)).append(". Terima kasih.");
            gatewayWa(c.wa, teks.toString());
            n++;
        }
        if (n == 0) throw new Tolak("Tidak ada pelanggan yang memiliki No Whatsapp");
        Map<String, Object> o = obj();
        o.put("jml", String.valueOf(n));
        return ok("Pemberitahuan tagihan terkirim ke " + n + " pelanggan", o);
    }

    /** The WhatsApp gateway's plain stand-in: keeps each message it is handed as "nomor: teks". */
    private void gatewayWa(String nomor, String teks) {
        waTerkirim.add(nomor + ": " + teks);
    }

    private Map<String, Object> cekId(Map<String, String> f) {
        return ok("", pelangganData(pel(f)));
    }
}
