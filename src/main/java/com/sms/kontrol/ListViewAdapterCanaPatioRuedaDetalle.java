/*
 * Lists ObjCanaPatioRuedaDetalle rows with carrier, plate, cane, vehicle type and estate code,
 * shaded by an index, and narrows them by typed text. It keeps the list shown and the full list
 * from the constructor, which begin as the same list also passed to ArrayAdapter. Filtering always
 * reads the full list and replaces the shown reference when results are published, while resetData
 * restores the full one. Count, item and id lookups read the shown list, so positions always refer
 * to the latest filtered rows.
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
public class ListViewAdapterCanaPatioRuedaDetalle extends ArrayAdapter<ObjCanaPatioRuedaDetalle> implements Filterable {

    /**
     * Rows now shown; filter results and resetData replace this reference.
     */
    private List<ObjCanaPatioRuedaDetalle> CanaPatioDetalleList;
    /**
     * Full list from the constructor, never changed by filtering.
     */
    private List<ObjCanaPatioRuedaDetalle> origCanPatRueDetalleList;
    private Context context;

    private Filter productFilter;

    public ListViewAdapterCanaPatioRuedaDetalle(List<ObjCanaPatioRuedaDetalle> productsList, Context context) {
        // This layout is not used for rows, since getView inflates listacanapatioruedadetalle
        // itself.
        super(context, R.layout.listaviajes, productsList);
        this.CanaPatioDetalleList = productsList;
        this.context = context;
        origCanPatRueDetalleList = productsList;
    }

    @Override
    public int getCount() {
        return CanaPatioDetalleList.size();
    }

    @Override
    public ObjCanaPatioRuedaDetalle getItem(int position) {
        return CanaPatioDetalleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each row's hashCode, so rows with equal hashes share an id.
        return CanaPatioDetalleList.get(position).hashCode();
    }

    /**
     * Caches the five text views of a row in its tag so binding a recycled row skips the lookups.
     */
    private static class ProductoHolder {
        public TextView textViewTransportista;
        public TextView textViewPlaca;
        public TextView textViewCana;
        public TextView textViewTipoVehiculo;
        public TextView textViewCodigoHacienda;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductoHolder car = new ProductoHolder();

        // Only a new row is inflated and searched for its views; a recycled one brings its holder
        // back through the tag, so the holder made above is used only in the first case.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            convertView = vi.inflate(R.layout.listacanapatioruedadetalle, null);

            car.textViewTransportista = (TextView) convertView.findViewById(R.id.textViewTransportista);
            car.textViewPlaca = (TextView) convertView.findViewById(R.id.textViewPlaca);
            car.textViewCana = (TextView) convertView.findViewById(R.id.textViewCana);
            car.textViewTipoVehiculo = (TextView) convertView.findViewById(R.id.textViewTipoVehiculo);

            car.textViewCodigoHacienda = (TextView) convertView.findViewById(R.id.textViewCodigoHacienda);

            convertView.setTag(car);
        } else {
            car = (ProductoHolder) convertView.getTag();
        }

        ObjCanaPatioRuedaDetalle canapaRuDetalle = CanaPatioDetalleList.get(position);

        //alternate row colouring
        if (Integer.parseInt(canapaRuDetalle.GetIndice()) % 2 == 0) {
            // The colour is set on each bind so recycled rows lose the old one: an even index such
            // as 2 gives azul_0, an odd one such as 3 gives blanco, and a non-numeric index makes
            // parseInt throw.
            convertView.setBackgroundResource(R.color.azul_0);
        } else {
            convertView.setBackgroundResource(R.color.blanco);
        }

        // All five fields are written on every bind, so a recycled row shows no leftover text.
        car.textViewTransportista.setText(canapaRuDetalle.GetTransportista());
        car.textViewPlaca.setText(canapaRuDetalle.GetPlaca());
        car.textViewCana.setText(canapaRuDetalle.GetCana());
        car.textViewTipoVehiculo.setText(canapaRuDetalle.GetTipoVehiculo());
        car.textViewCodigoHacienda.setText(canapaRuDetalle.GetCodigoHacienda());

        return convertView;
    }

    public void resetData() {
        // Does not notify the view; callers must notify the adapter so the full list is drawn.
        CanaPatioDetalleList = origCanPatRueDetalleList;
    }

    @Override
    public Filter getFilter() {
        // Made on first use and returned again on later calls.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Runs on the filter's worker thread; an empty or null constraint returns the full
            // list itself.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = origCanPatRueDetalleList;
                filterResults.count = origCanPatRueDetalleList.size();
            } else {

                List<ObjCanaPatioRuedaDetalle> modList = new ArrayList<>();

                // Matching starts from the original list, so a shorter constraint brings back
                // the rows a longer one dropped. Carrier or estate code must start with the
                // constraint, ignoring case, so "ab" matches "Abc".
                for (ObjCanaPatioRuedaDetalle p : origCanPatRueDetalleList) {
                    if (p.GetTransportista().toUpperCase().startsWith(constraint.toString().toUpperCase()) || p.GetCodigoHacienda().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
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
            CanaPatioDetalleList = (List<ObjCanaPatioRuedaDetalle>) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
