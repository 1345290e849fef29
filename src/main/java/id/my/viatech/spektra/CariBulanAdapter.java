/*
 * Turns two parallel arrays into rows of the listbulan layout, each row showing only periode. The
 * row count follows id, so periode needs at least as many entries, and recycled rows reuse the
 * TextView kept in their tag.
 */
package id.my.viatech.spektra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CariBulanAdapter extends ArrayAdapter<String> {
    String[] id;
    String[] periode;
    Context mContext;

    public CariBulanAdapter(Context c, String[] mid, String[] mperiode) {
        super(c, R.layout.listbulan);
        this.id = mid;
        this.periode = mperiode;
        this.mContext = c;
    }

    public int getCount() {
        return id.length;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        // Only a newly inflated row looks up laybulanperiode; a recycled convertView returns its
        // holder from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listbulan, parent, false);
            holder.mTgl = convertView.findViewById(R.id.laybulanperiode);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTgl.setText(periode[position]);
        return convertView;
    }

    static class ViewHolder {
        TextView mTgl;
    }
}
