/*
 * Shows ObjEncViajes rows, each with alias, count and mileage sum, and lets typed text narrow
 * them. The adapter keeps two references: the list now shown and the full list it was built with,
 * both starting as the same list that is also given to ArrayAdapter. The filter always matches
 * against the full list and swaps the shown reference in publishResults, and resetData points it
 * back at the full list. Count, item and id lookups all read the shown list, so they follow the
 * latest filter.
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
public class ListViewAdapter extends ArrayAdapter<ObjEncViajes> implements Filterable {

    /**
     * Rows now shown; replaced by each filter result and by resetData.
     */
    private List<ObjEncViajes> ProductList;
    /**
     * Full list from the constructor; the filter never changes it and always starts from it.
     */
    private List<ObjEncViajes> origProductosList;
    private Context context;

    private Filter productFilter;

    public ListViewAdapter(List<ObjEncViajes> productsList, Context context) {
        super(context, R.layout.listaviajes, productsList);
        this.ProductList = productsList;
        this.context = context;
        origProductosList = productsList;
    }

    @Override
    public int getCount() {
        return ProductList.size();
    }

    @Override
    public ObjEncViajes getItem(int position) {
        return ProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the row's hashCode, so two rows with equal hashes share an id.
        return ProductList.get(position).hashCode();
    }

    /**
     * Keeps the row's three text views in the view's tag so a recycled row skips findViewById.
     */
    private static class ProductoHolder {
        public TextView textMobilei;
        public TextView textCantidadViajes;
        public TextView textSumaKil;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductoHolder car = new ProductoHolder();

        // A new row is inflated and its views are looked up once; a recycled row brings its holder
        // back through the tag, and the holder made above is then dropped.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.listaviajes, null);

            car.textMobilei = (TextView) convertView.findViewById(R.id.textViewMobile);
            car.textCantidadViajes = (TextView) convertView.findViewById(R.id.textViewCantidadViajes);
            car.textSumaKil = (TextView) convertView.findViewById(R.id.textViewSumaKil);

            convertView.setTag(car);
        } else {
            car = (ProductoHolder) convertView.getTag();
        }

        ObjEncViajes viaje = ProductList.get(position);

        car.textMobilei.setText(viaje.GetAlias());
        car.textCantidadViajes.setText(viaje.GetCantidad());
        car.textSumaKil.setText(viaje.GetsumaKilometraje());

        return convertView;
    }

    public void resetData() {
        // Only swaps the reference and does not notify the view, so the caller must notify the
        // adapter for the full list to show.
        ProductList = origProductosList;
    }

    @Override
    public Filter getFilter() {
        // Built on first use and reused, so every getFilter call returns the same filter.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Runs on the filter's worker thread; a null or empty constraint returns the full list
            // itself.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = origProductosList;
                filterResults.count = origProductosList.size();
            } else {

                List<ObjEncViajes> modList = new ArrayList<>();

                // Matching starts from the original list, so a shorter constraint brings back
                // the rows a longer one dropped. Prefixes are compared in upper case, so "ab"
                // matches "ABC1".
                for (ObjEncViajes p : origProductosList) {
                    // A row matches when its code or its count starts with the text.
                    if (p.GetCodigo().toUpperCase().startsWith(constraint.toString().toUpperCase())
                            || p.GetCantidad().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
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
            // With no matches the shown list becomes the empty result, and the view is told its
            // data is invalid.
            ProductList = (List<ObjEncViajes>) results.values;
            if (results.count == 0){
                notifyDataSetInvalidated();
            }else {
                notifyDataSetChanged();
            }
        }
    }
}
