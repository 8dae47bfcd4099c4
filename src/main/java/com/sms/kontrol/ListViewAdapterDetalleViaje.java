/*
 * Shows one DetViajes row per trip leg, with mill, estate name, mileage and four departure and
 * arrival times, and narrows rows by typed text. Raw values the data marks as null are shown
 * blank: "NULL" for the names and mileage, "null" for the times. It keeps the list shown and the
 * full list from the constructor, both the same list at first; filtering reads the full list and
 * publishResults swaps the shown one, while resetData restores the full list.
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
public class ListViewAdapterDetalleViaje extends ArrayAdapter<DetViajes> implements Filterable {

    /**
     * Full list from the constructor; final, so the reference is never changed and every filter
     * pass starts from it.
     */
    private final List<DetViajes> origProductosList;
    private final Context context;
    /**
     * Rows now shown; the only list reference that filtering and resetData change.
     */
    private List<DetViajes> ProductList;
    private Filter productFilter;

    public ListViewAdapterDetalleViaje(List<DetViajes> productsList, Context context) {
        // This layout is not used for rows, since getView inflates dialogo_detalle_viajes itself.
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
    public DetViajes getItem(int position) {
        return ProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's hashCode, so rows with equal hashes share an id.
        return ProductList.get(position).hashCode();
    }

    /**
     * Holds the seven text views of a row, kept in its tag so a recycled row needs no
     * findViewById.
     */
    private static class ProductoHolder {
        public TextView txtIngenio;
        public TextView txtNombreHacienda;
        public TextView txtKilometraje;
        public TextView txtSalidaIngenio;
        public TextView txtLlegadaHacienda;
        public TextView txtSalidaHacienda;
        public TextView txtLlegadaIngenio;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductoHolder car = new ProductoHolder();

        // A new row is inflated and its views are looked up once; a recycled row returns its
        // holder through the tag, and the holder made above is then dropped.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            convertView = vi.inflate(R.layout.dialogo_detalle_viajes, null);

            car.txtIngenio = (TextView) convertView.findViewById(R.id.txtIngenio);
            car.txtNombreHacienda = (TextView) convertView.findViewById(R.id.txtNombreHacienda);
            car.txtKilometraje = (TextView) convertView.findViewById(R.id.txtKilometraje);
            car.txtSalidaIngenio = (TextView) convertView.findViewById(R.id.txtSalidaIngenio);
            car.txtLlegadaHacienda = (TextView) convertView.findViewById(R.id.txtLlegadaHacienda);
            car.txtSalidaHacienda = (TextView) convertView.findViewById(R.id.txtSalidaHacienda);
            car.txtLlegadaIngenio = (TextView) convertView.findViewById(R.id.txtLlegadaIngenio);

            convertView.setTag(car);
        } else {
            car = (ProductoHolder) convertView.getTag();
        }

        DetViajes viajes = ProductList.get(position);

        // Mill, estate name and mileage are blanked only when they equal upper-case "NULL"; equals
        // is case-sensitive, so a lower-case "null" in these fields is shown as text.
        String ingenio = viajes.getIngenio().equals("NULL") ? "" : viajes.getIngenio();
        car.txtIngenio.setText(ingenio);
        String hacienda = viajes.getNombreHacienda().equals("NULL") ? "" : viajes.getNombreHacienda();
        car.txtNombreHacienda.setText(hacienda);
        String kilometraje = viajes.getKilometraje().equals("NULL") ? "" : viajes.getKilometraje();
        car.txtKilometraje.setText(kilometraje);
        // The four times are blanked only for lower-case "null", so an upper-case "NULL" time is
        // shown as it is.
        String salidaIngenio = viajes.getHoraSalidaIngenio().equals("null") ? "" : viajes.getHoraSalidaIngenio();
        car.txtSalidaIngenio.setText(salidaIngenio);
        String llegadaHacienda = viajes.getHorallegadaHacienda().equals("null") ? "" : viajes.getHorallegadaHacienda();
        car.txtLlegadaHacienda.setText(llegadaHacienda);
        String SalidaHacienda = viajes.getHoraSalidaHacienda().equals("null") ? "" : viajes.getHoraSalidaHacienda();
        car.txtSalidaHacienda.setText(SalidaHacienda);
        String LlegadaIngenio = viajes.getHoraLlegadaIngenio().equals("null") ? "" : viajes.getHoraLlegadaIngenio();
        car.txtLlegadaIngenio.setText(LlegadaIngenio);

        return convertView;
    }

    public void resetData() {
        // Only swaps the reference; the caller must notify the adapter for the full list to be
        // drawn.
        ProductList = origProductosList;
    }

    @Override
    public Filter getFilter() {
        // Built on first use and shared by all later getFilter calls.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Runs on the filter's worker thread; a null or empty constraint yields the full list
            // itself and its size.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = origProductosList;
                filterResults.count = origProductosList.size();
            } else {

                List<DetViajes> modList = new ArrayList<>();

                // Matching starts from the original list, so a shorter constraint brings back
                // the rows a longer one dropped. Mill or estate name must start with the
                // constraint, ignoring case. A raw "NULL" value is matched as it is, not as blank.
                for (DetViajes p : origProductosList) {
                    if (p.getIngenio().toUpperCase().startsWith(constraint.toString().toUpperCase()) || p.getNombreHacienda().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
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
            ProductList = (List<DetViajes>) results.values;
            // publishResults runs on the UI thread, so the shown list is swapped there before the
            // view is told.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
