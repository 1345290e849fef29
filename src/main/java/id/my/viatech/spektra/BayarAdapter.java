/*
 * Turns five parallel string arrays into list rows built from the listbayar layout, one row per
 * index. getCount takes the row count from nama, and getView fills four text views from the same
 * index of periode, noid, nama and total, reusing recycled rows through a ViewHolder kept in the
 * view's tag.
 */
package id.my.viatech.spektra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BayarAdapter extends ArrayAdapter<String> {
    String[] id;
    String[] periode;
    String[] noid;
    String[] nama;
    String[] total;
    Context mContext;

    /**
     * The arrays are stored as given, so each one must hold at least as many entries as nama; id
     * is kept but no row displays it.
     */
    public BayarAdapter(Context c, String[] mid, String[] mperiode, String[] mnoid, String[] mnama, String[] mtotal) {
        super(c, R.layout.listbayar);
        this.id = mid;
        this.periode = mperiode;
        this.noid = mnoid;
        this.nama = mnama;
        this.total = mtotal;
        this.mContext = c;
    }

    public int getCount() {
        return nama.length;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        // Only a newly inflated row looks up its text views; a recycled row gets them back from
        // its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listbayar, parent, false);
            holder.mTgl = convertView.findViewById(R.id.laybayarperiode);
            holder.mNoid = convertView.findViewById(R.id.laybayarnoid);
            holder.mNama = convertView.findViewById(R.id.laybayarnama);
            holder.mTotal = convertView.findViewById(R.id.laybayartotal);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTgl.setText(periode[position]);
        holder.mNoid.setText(noid[position]);
        holder.mNama.setText(nama[position]);
        holder.mTotal.setText(total[position]);
        return convertView;
    }

    static class ViewHolder {
        TextView mTgl;
        TextView mNoid;
        TextView mNama;
        TextView mTotal;
    }
}
