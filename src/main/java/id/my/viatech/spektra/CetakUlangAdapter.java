/*
 * Backs a list of reprint entries with four parallel string arrays. The row count comes from the
 * id array, and each row shows the date, period and bill at the same index.
 */
package id.my.viatech.spektra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CetakUlangAdapter extends ArrayAdapter<String> {
    Context mContext;
    String[] id, tanggal, periode, tagihan;
    public CetakUlangAdapter(Context context, String[] id, String[] periode, String[] tanggal, String[] tagihan) {
        // No list is passed to the base adapter, so the getCount override alone sets how many rows
        // appear.
        super(context, R.layout.listcetak);
        this.id = id;
        this.periode = periode;
        this.tanggal = tanggal;
        this.tagihan = tagihan;
        this.mContext = context;
    }
    @Override
    public int getCount() {
        // The periode, tanggal and tagihan arrays must be at least this long, or getView throws
        // for the later rows.
        return id.length;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listcetak, parent, false);
            holder.mTgl = convertView.findViewById(R.id.laycetaktanggal);
            holder.mPeriode = convertView.findViewById(R.id.laycetakperiode);
            holder.mTagihan = convertView.findViewById(R.id.laycetaktagihan);
            convertView.setTag(holder);
        } else {
            // A recycled row carries its holder in its tag, so its text views are found without
            // searching the layout again.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTgl.setText(tanggal[position]);
        holder.mPeriode.setText(periode[position]);
        holder.mTagihan.setText(tagihan[position]);
        return convertView;
    }
    static class ViewHolder {
        TextView mTgl;
        TextView mPeriode;
        TextView mTagihan;
    }
}
