/*
 * Renders noid, nama and alamat from parallel arrays into rows inflated from listcatat, one row
 * per index up to the length of nama. Each new row caches its three TextViews in a ViewHolder
 * stored as the view's tag, and recycled rows read them back instead of searching again.
 */
package id.my.viatech.spektra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CatatAdapter extends ArrayAdapter<String> {
    String[] id;
    String[] noid;
    String[] nama;
    String[] alamat;
    Context mContext;

    /**
     * BelumCatat passes arrays of equal length built from one response; id is stored but no row
     * displays it.
     */
    public CatatAdapter(Context c, String[] mid, String[] mnoid, String[] mnama, String[] malamat) {
        super(c, R.layout.listbayar);
        this.id = mid;
        this.noid = mnoid;
        this.nama = mnama;
        this.alamat = malamat;
        this.mContext = c;
    }

    public int getCount() {
        return nama.length;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listcatat, parent, false);
            holder.mNoid = convertView.findViewById(R.id.laycatatnoid);
            holder.mNama = convertView.findViewById(R.id.laycatatnama);
            holder.mAlamat = convertView.findViewById(R.id.laycatatalamat);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every row's text is overwritten here, so a recycled row never keeps values from its
        // previous position.
        holder.mNoid.setText(noid[position]);
        holder.mNama.setText(nama[position]);
        holder.mAlamat.setText(alamat[position]);
        return convertView;
    }

    static class ViewHolder {
        TextView mNoid;
        TextView mNama;
        TextView mAlamat;
    }
}
