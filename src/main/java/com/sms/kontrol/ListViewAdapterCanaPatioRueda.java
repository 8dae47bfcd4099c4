/*
 * Lists ObjCanaPatioRueda rows with origin zone, vehicle count and tonnage, coloured by an index,
 * and narrows them by typed text. Two references are kept: the list shown and the full list from
 * the constructor, both the same list at first. The filter matches against the full list and
 * replaces the shown reference when results are published; resetData restores the full list.
 * Count, item and id lookups all read the shown list.
 */
package com.sms.kontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador del ListView para cargar los datos a una lista
 */

public class ListViewAdapterCanaPatioRueda extends ArrayAdapter<ObjCanaPatioRueda> implements Filterable {

    /**
     * Rows now shown; replaced by filter results and by resetData.
     */
    private List<ObjCanaPatioRueda> CanaPatioList;
    /**
     * Full list from the constructor, the one every filter pass reads.
     */
    private List<ObjCanaPatioRueda> origCanPatRueList;
    private Context context;

    private Filter productFilter;

    public ListViewAdapterCanaPatioRueda(List<ObjCanaPatioRueda> productsList, Context context) {
        // Rows do not use this layout: getView is overridden and inflates listacanapatiorueda
        // itself.
        super(context, R.layout.listaviajes, productsList);
        this.CanaPatioList = productsList;
        this.context = context;
        origCanPatRueList = productsList;
    }

    @Override
    public int getCount() {
        return CanaPatioList.size();
    }

    @Override
    public ObjCanaPatioRueda getItem(int position) {
        return CanaPatioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row object's hashCode, so equal hashes give equal ids.
        return CanaPatioList.get(position).hashCode();
    }

    /**
     * Holds the three text views of a row, stored in the row's tag for reuse.
     */
    private static class ProductoHolder {
        public TextView textViewZOrigen;
        public TextView textViewCVehiculo;
        public TextView textViewToneladas;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductoHolder car = new ProductoHolder();

        // A new row is inflated and wired once; a recycled row gets its holder back from the tag,
        // and the holder made above goes unused.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            convertView = vi.inflate(R.layout.listacanapatiorueda, null);

            car.textViewZOrigen = (TextView) convertView.findViewById(R.id.textViewZOrigen);
            car.textViewCVehiculo = (TextView) convertView.findViewById(R.id.textViewCVehiculo);
            car.textViewToneladas = (TextView) convertView.findViewById(R.id.textViewToneladas);

            convertView.setTag(car);
        } else {
            car = (ProductoHolder) convertView.getTag();
        }

        ObjCanaPatioRueda canapaRu = CanaPatioList.get(position);

        //alternate row colouring
        if (Integer.parseInt(canapaRu.GetIndice()) % 2 == 0) {
            // The background is set on every bind, so a recycled row never keeps an old colour. An
            // index of 4 gives azul_0 and 5 gives blanco; an index that is not a number makes
            // parseInt throw.
            convertView.setBackgroundResource(R.color.azul_0);
        } else {
            convertView.setBackgroundResource(R.color.blanco);
        }

        car.textViewZOrigen.setText(canapaRu.GetZonaOrigen());
        car.textViewCVehiculo.setText(canapaRu.GetCantidadVehiculo());
        car.textViewToneladas.setText(canapaRu.GetTonelada());

        return convertView;
    }

    public void resetData() {
        // The view is not notified here; the caller has to notify the adapter afterwards.
        CanaPatioList = origCanPatRueList;
    }

    @Override
    public Filter getFilter() {
        // Made once and then reused for every getFilter call.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Runs off the UI thread; a null or empty constraint gives back the full list
            // unchanged.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = origCanPatRueList;
                filterResults.count = origCanPatRueList.size();
            } else {

                List<ObjCanaPatioRueda> modList = new ArrayList<>();

                // Matching starts from the original list, so a shorter constraint brings back
                // the rows a longer one dropped. Tonnage or origin zone must start with the
                // constraint, ignoring case.
                for (ObjCanaPatioRueda p : origCanPatRueList) {
                    if (p.GetTonelada().toUpperCase().startsWith(constraint.toString().toUpperCase()) || p.GetZonaOrigen().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        modList.add(p);
                    }
                }

                filterResults.values = modList;
                filterResults.count = modList.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // With no matches the shown list becomes the empty result, and the view is
            // invalidated.
            CanaPatioList = (List<ObjCanaPatioRueda>) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
