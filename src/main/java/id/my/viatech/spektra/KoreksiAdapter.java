/*
 * Binds parallel string arrays of bill rows into lay_tagihan cards for a ListView, reusing
 * inflated rows through a ViewHolder kept in each view's tag. A tap on a card is not acted on
 * here. Instead it is sent as a local PilihMenu broadcast carrying that row's id, which
 * KoreksiTagihan listens for.
 */
package id.my.viatech.spektra;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KoreksiAdapter extends ArrayAdapter<String> {

    Context mContext;
    String[] Id;
    String[] Periode;
    String[] Awal;
    String[] Akhir;
    String[] Tagihan;

    public KoreksiAdapter(Context context, String[] cid, String[] cperiode, String[] cawal, String[] cakhir, String[] ctagihan) {
        // The base ArrayAdapter is given no items, so getCount below supplies the row count
        // instead of the superclass's empty list.
        super(context, R.layout.lay_tagihan);

        this.Id = cid;
        this.Periode = cperiode;
        this.Awal = cawal;
        this.Akhir = cakhir;
        this.Tagihan = ctagihan;

        this.mContext = context;
    }

    @Override
    public int getCount() {
        // The count comes from Periode alone. Id, Awal, Akhir and Tagihan are read at the same
        // positions, so each must be at least as long: for example, 3 periods with only 2 ids
        // would fail when the third row is bound or tapped.
        return Periode.length;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final KoreksiAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.lay_tagihan, parent, false);

            viewHolder = new KoreksiAdapter.ViewHolder();
            viewHolder.mPeriode = convertView.findViewById(R.id.txkorperiode);
            viewHolder.mAwal = convertView.findViewById(R.id.txkorawal);
            viewHolder.mAkhir = convertView.findViewById(R.id.txkorakhir);
            viewHolder.mTagihan = convertView.findViewById(R.id.txkortagihan);

            viewHolder.cardId = convertView.findViewById(R.id.cardKoreksiTag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mPeriode.setText(Periode[position]);
        viewHolder.mAwal.setText(Awal[position]);
        viewHolder.mAkhir.setText(Akhir[position]);
        viewHolder.mTagihan.setText(Tagihan[position]);
        // The listener is replaced on every bind. A recycled card therefore sends the id of the
        // row it now shows, not the row it was first inflated for.
        viewHolder.cardId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("PilihMenu");
                intent.putExtra("pilih", Id[position]);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView mPeriode;
        TextView mAwal;
        TextView mAkhir;
        TextView mTagihan;
        CardView cardId;

    }
}
