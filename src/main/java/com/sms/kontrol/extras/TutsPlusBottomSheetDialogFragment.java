/*
 * Shows a bottom sheet over the map with one mobile's latest report (date, event, speed, address,
 * server date) and actions to open a report, refresh, or navigate to the last position. Before
 * showing, the caller sets the mobile id, the flag that gates setup, the route code and the map
 * fragment, because setupDialog reads all of them while building the view. setupDialog fills the
 * header from OperacionesDB and starts the sheet hidden. Popup choices hand the report request to
 * the map fragment's mostrar_reporte. colapsar later collapses the sheet, and that state change
 * makes the callback run checkearReporte, which loads the rows into the RecyclerView. Row taps
 * dismiss the sheet and ask the map fragment to place a marker.
 */
package com.sms.kontrol.extras;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.sms.kontrol.EstadoActualMapaFragment;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State arrives through setters rather than arguments, so every setter used by setupDialog must be
 * called before the dialog is shown.
 */
public class TutsPlusBottomSheetDialogFragment extends BottomSheetDialogFragment {


    /**
     * Replaced with a new MyAdapter each time checkearReporte finds report rows.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Kept as fields because checkearReporte rewrites the route summary and the title after
     * setupDialog has built the view.
     */
    TextView tv_rd_time, tv_rd_speed, tv_rd_distance, tv_titulo_reporte;

    /**
     * Header shown for every report type except route-of-day.
     */
    LinearLayout ll_encabezado;
    /**
     * Route summary header (time, speed, distance), shown only for route-of-day.
     */
    LinearLayout ll_encabezado_resumen_ruta;
    /**
     * Container for the report list, hidden by setupDialog until checkearReporte runs with
     * flagReporte set.
     */
    LinearLayout ll_reporte;

    private EstadoActualMapaFragment fragmentMapa;
    private OperacionesDB db;

    /**
     * Defaults to "0" and is passed to every database query and every map-fragment call in this
     * class.
     */
    private String mobileid="0";
    /**
     * Filled from the last-report row in setupDialog and passed unchanged to the last-km report;
     * they stay empty when no row is found.
     */
    String fechaGPS="", timezone="", latitud="", longitud="";

    /**
     * Must be non-null before setupDialog runs, since it is compared with equals; an empty value
     * skips the route lookup and the undimming.
     */
    String codigoRecorrido;
    /**
     * Saved so colapsar can reach the sheet behavior after setup.
     */
    CoordinatorLayout.Behavior behavior;
    SharedPreferences pref;
    private ProgressDialog DialogoProgreso;
    /**
     * A Boolean object on purpose: null makes setupDialog return before any content is set, and
     * true allows the fallback to the temporary last-report query.
     */
    Boolean flagExcVelocidad;
    /**
     * One cursor shared by setupDialog, checkearReporte and row clicks; each query reassigns it,
     * and onDestroy closes whichever cursor it holds at that point.
     */
    Cursor cursor;

    /**
     * Shared by every catch block, so stack traces pile up over the fragment's life and each log
     * call writes everything gathered so far.
     */
    StringWriter errors = new StringWriter();
    clsLog Log = new clsLog();

    /**
     * Set once checkearReporte has run, so later expanded or collapsed states do not reload;
     * colapsar clears it to allow one more load.
     */
    Boolean checkEjecucion = false;
    /**
     * Peek height in pixels for the collapsed sheet, taken from the stored header height and
     * updated after the header is measured.
     */
    int encabezadoHeight = 0;

    int tipoReport;

    private int mDay, mYear, mMonth, mHour, mMinute, mSegundo;
    private static final String CERO = "0";
    private static final String BARRA = "/";
    private static final String DOS_PUNTOS = ":";

    /**
     * Report type codes 0 to 4, passed as the first argument of mostrar_reporte and compared with
     * both tipoReporte and Rerpt.
     */
    final int TIPO_REP_20_ULTIMAS = 0;
    final int TIPO_REP_ULTIMO_KM = 1;
    final int TIPO_REP_RUTA_DIA = 2;
    final int TIPO_REP_POR_FECHA = 3;
    final int TIPO_REP_DE_PARADAS = 4;
    /**
     * Report type read from the "Report" preference in checkearReporte; it, not tipoReporte, picks
     * the final title and the row layout.
     */
    int Rerpt = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public TutsPlusBottomSheetDialogFragment() {
    }

    /**
     * Builds the whole sheet: reads the last report, optionally overrides it with the route-top
     * row, fills labels, wires the actions, then attaches the view and configures the bottom sheet
     * behavior. Any exception is logged and shown as a toast, leaving whatever was set up so far.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        try {

            // Inflated without a parent; its layout params only appear once setContentView places
            // it inside the sheet container below.
            final View view = View.inflate(getContext(), R.layout.fragment_bottom_sheet, null);
            // Without the flag, setup stops before setContentView, so the dialog has no content.
            if(getFlagExcVelocidad()==null){
                return;
            }
            db = new OperacionesDB(getContext());
            db.open();

            mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_reporte_top);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
            // A final local that shadows the field pref, needed because the layout listener below
            // writes through it.
            final SharedPreferences pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            // Falls back to 300 when no height has been stored yet, so the first sheet peeks at
            // that height until the header is measured.
            encabezadoHeight = pref.getInt("encabezadoHeight", 300);

            //configuracion del recycler
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            String fecha_gps="";

            String direccion="";
            String velocidad="";

            String alias="";
            String fechaServer="";
            String evento="";

            // Columns are read by fixed index, so these positions must match the query's column
            // order; with several rows, the loop leaves the last row's values.
            cursor = db.obtenerMobile_lastReport(getMobileid());
            if (cursor.moveToFirst()) {

                do {

                    fecha_gps = cursor.getString(1);
                    setFechaGPS(fecha_gps);

                    direccion = cursor.getString(2);
                    evento=cursor.getString(3);
                    velocidad=cursor.getString(4);
                    setLongitud(cursor.getString(5));
                    setLatitud(cursor.getString(6));
                    fechaServer = cursor.getString(7);


                    alias = cursor.getString(15);
                    setTimezone(cursor.getString(18));

                } while ( cursor.moveToNext() );
            }else{
                // Only when the main query is empty and the flag is true; this path fills date,
                // address, event and speed but not latitude, longitude or timezone, so those keep
                // their previous values.
                if(getFlagExcVelocidad()) {
                    cursor.close();
                    cursor = db.obtenerMobile_lastReport_temp(getMobileid());
                    if (cursor.moveToFirst()) {

                        do {

                            fecha_gps = cursor.getString(1);


                            direccion = cursor.getString(2);
                            evento = cursor.getString(3);
                            velocidad = cursor.getString(4);

                        } while (cursor.moveToNext());
                    }
                }
            }
            String velocidad_ruta = "";
            String distancia_ruta = "";
            String tiempo_ruta = "";
            // A non-empty route code replaces the header values with the route-top row, whose
            // columns sit at different indexes from the last-report query.
            if(!codigoRecorrido.equals("")) {



                        cursor.close();
                        cursor = db.obtenerReporteTop(getMobileid(), codigoRecorrido);
                        if (cursor.moveToFirst()) {

                            do {

                                fecha_gps = cursor.getString(4);
                                // For non-route reports the stored date is reparsed: periods are
                                // removed, it is parsed as yyyy-MM-dd HH:mm:ss, and it is
                                // rewritten as dd/MM/yyyy hh:mm:ss a, so a time of 14:05:09
                                // becomes 02:05:09 with the PM marker of the default locale. A
                                // parse failure jumps to the outer catch.
                                if(getTipoReporte()!=TIPO_REP_RUTA_DIA) {
                                    fecha_gps = fecha_gps.replace(".", "");
                                    SimpleDateFormat formatoDelTexto = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    Date fecha_Convertida = formatoDelTexto.parse(fecha_gps);
                                    SimpleDateFormat formatoDeFecha = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                                    fecha_gps = formatoDeFecha.format(fecha_Convertida);
                                }
                                direccion = cursor.getString(9);
                                evento=cursor.getString(5);
                                velocidad=cursor.getString(8);
                                cursor.getString(6);
                                cursor.getString(7);
                                alias = cursor.getString(10);
                                // Route summary values for the route header; they stay empty when
                                // no route code is set, leaving only the unit suffixes.
                                velocidad_ruta = cursor.getString(11);
                                distancia_ruta = cursor.getString(12);
                                tiempo_ruta = cursor.getString(13);

                            } while ( cursor.moveToNext() );
                            // Cleared so the server-date row is hidden whenever route data was
                            // found.
                            fechaServer = "";
                        }

            }


            tv_rd_time = (TextView) view.findViewById(R.id.tv_rd_time);
            tv_rd_time.setText(tiempo_ruta);
            tv_rd_speed = (TextView) view.findViewById(R.id.tv_rd_speed);
            // The unit is appended even to an empty value, giving " km/h".
            tv_rd_speed.setText(velocidad_ruta+" km/h");
            tv_rd_distance = (TextView) view.findViewById(R.id.tv_rd_distance);
            tv_rd_distance.setText(distancia_ruta+" km");
            TextView tv_bs_alias = (TextView) view.findViewById(R.id.tv_bs_alias);
            tv_bs_alias.setText(alias);

            TextView place_evento= (TextView) view.findViewById(R.id.place_evento);

            // Each value is appended to the label text already in the layout; an empty event hides
            // the label instead.
            if(!evento.equals(""))
                place_evento.setText(place_evento.getText().toString()+" " +evento);
            else
                place_evento.setVisibility(View.GONE);

            TextView place_velocidad= (TextView) view.findViewById(R.id.place_velocidad);

            if(!velocidad.equals(""))
                place_velocidad.setText(place_velocidad.getText().toString()+" " +velocidad+" "+getString(R.string.medida_dis_km_h));
            else
                place_velocidad.setVisibility(View.GONE);

            TextView place_ubicacion= (TextView) view.findViewById(R.id.place_ubicacion);

            // A null address still reaches this branch and gets the no-address text; only an empty
            // string hides the label.
            if(direccion==null || !direccion.equals("")){

                // A NULL column or a stored literal "NULL" or "null" is shown as the no-address text.
                if(direccion==null || direccion.equals("NULL") || direccion.equals("null")) direccion=getText(R.string.str_sin_direccion).toString();

                place_ubicacion.setText(place_ubicacion.getText().toString()+" " +direccion);
            }else
                place_ubicacion.setVisibility(View.GONE);

            TextView place_fecha_gps= (TextView) view.findViewById(R.id.place_fecha);

            // An empty GPS date, such as when no row was found, hides the date label.
            if(!fecha_gps.equals("")){
                place_fecha_gps.setText(place_fecha_gps.getText().toString()+" " +fecha_gps);
            }else
                place_fecha_gps.setVisibility(View.GONE);

            TextView place_fecha_server= (TextView) view.findViewById(R.id.place_fecha_server);

            // Hides the whole server-date row, not only the text, when there is no server date.
            if(!fechaServer.equals("")){
                place_fecha_server.setText(place_fecha_server.getText().toString()+" " +fechaServer);
            }else {
                LinearLayout ll_fecha_server = (LinearLayout)view.findViewById(R.id.ll_fecha_server);
                ll_fecha_server.setVisibility(View.GONE);
            }

            ll_reporte = (LinearLayout)view.findViewById(R.id.ll_reporte);
            ll_encabezado = (LinearLayout)view.findViewById(R.id.ll_encabezado);

            ll_encabezado_resumen_ruta = (LinearLayout)view.findViewById(R.id.ll_encabezado_resumen_ruta);
            // Picks the header by tipoReporte as set before show: route-of-day gets the summary
            // header, all other types the standard one.
            if(tipoReporte!=TIPO_REP_RUTA_DIA) {
                ll_encabezado.setVisibility(View.VISIBLE);
                ll_encabezado_resumen_ruta.setVisibility(View.GONE);
            }else{
                ll_encabezado.setVisibility(View.GONE);
                ll_encabezado_resumen_ruta.setVisibility(View.VISIBLE);
            }

            tv_titulo_reporte = (TextView)view.findViewById(R.id.tv_titulo_reporte);

            // The list stays hidden until checkearReporte runs with flagReporte set.
            ll_reporte.setVisibility(View.GONE);

            // Captured now, so navigation uses the coordinates read in this setup even if the
            // fields change later.
            final String latitude = getLatitud();
            final String longitude = getLongitud();

            final LinearLayout accion_reporte = (LinearLayout) view.findViewById(R.id.accion_reporte);
            accion_reporte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterPopup(accion_reporte);
                }
            });

            LinearLayout accion_actualizar = (LinearLayout) view.findViewById(R.id.accion_actualizar);
            accion_actualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Asks the map fragment to sync this mobile and then closes the sheet;
                        // failures are logged and shown, and the sheet stays open.
                        getFragmentMapa().sincronizar(getMobileid(), true, false, false, true);
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar actualizar." +
                                " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                    }
                }
            });

            LinearLayout accion_waze = (LinearLayout) view.findViewById(R.id.accion_waze);
            accion_waze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        try {
                            // Opens the navigation app's URL scheme with "latitude,longitude";
                            // empty coordinates give "ll=,".
                            String url = "waze://?ll="+latitude+","+longitude;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Intent intent =
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                            startActivity(intent);
                        }
                    }
            });

            // Must come before reading the parent's layout params, since the view has no parent
            // until it is placed in the sheet.
            dialog.setContentView(view);
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            // The parent is the sheet container whose CoordinatorLayout params carry the
            // BottomSheetBehavior.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            this.behavior = behavior;
            // The sheet starts hidden with the stored peek height; the callback handles later
            // state changes and colapsar brings it up.
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).setPeekHeight(encabezadoHeight);
                ((BottomSheetBehavior) this.behavior).setState(BottomSheetBehavior.STATE_HIDDEN);
                ((BottomSheetBehavior) this.behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            }

            // Measures the header after layout so the next sheet, and colapsar in this one, can
            // peek at exactly the header height.
            final ViewTreeObserver observer= ll_encabezado.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(tipoReporte!=TIPO_REP_RUTA_DIA){
                        // Takes the height of whichever header is visible for the current report
                        // type.
                        setEncabezadoHeight(ll_encabezado.getHeight());
                    }else {
                        setEncabezadoHeight(ll_encabezado_resumen_ruta.getHeight());
                    }

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("encabezadoHeight", encabezadoHeight);
                    // commit writes synchronously, so the height is stored before the listener
                    // removes itself.
                    editor.commit();

                    // Removed after the first layout pass so the height is stored once per setup.
                    if (ll_encabezado.getViewTreeObserver().isAlive()) {
                        ll_encabezado.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                }
            });

            // With a route code, dimming is turned off so the map behind stays fully visible.
            if(!codigoRecorrido.equals("")){
                chance_dim(0.0f);
            }


        } catch (Exception ex) {
            // Logs the trace to the log file and tells the user where to find it; the sheet may be
            // partly filled at this point.
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al mostrar la información del móvil." +
                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }

        }



    public String getMobileid() {
        return mobileid;
    }

    public void setMobileid(String mobileid) {
        this.mobileid = mobileid;
    }

    /**
     * Starts as the last-20 report; the popup changes it when a report request is made.
     */
    int tipoReporte = TIPO_REP_20_ULTIMAS;

    public int getTipoReporte() {
        return tipoReporte;
    }

    public void setTipoReporte(int tipoReporte) {
        this.tipoReporte = tipoReporte;
    }

    /**
     * Closes the database and the cursor last held in the shared field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(db!=null)
            db.close();
        if(cursor!=null)
            cursor.close();
    }

    /**
     * Shows the report menu anchored to the report action; each item either calls mostrar_reporte
     * at once or opens a date or time picker that calls it later.
     */
    private void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_reportes, popup.getMenu());
        popup.getMenu();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.reporte_ultimas_20:
                        try {
                            // The type is recorded only after mostrar_reporte returns, so an
                            // exception leaves the previous type in place.
                            getFragmentMapa().mostrar_reporte(TIPO_REP_20_ULTIMAS, mobileid, "", "", "", "" , "0","","");
                            setTipoReporte(TIPO_REP_20_ULTIMAS);
                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte." +
                                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                        return true;
                    case R.id.reporte_ultimo_km:
                        try {
                            // Last-km is the only report that sends the GPS date, timezone and
                            // coordinates captured in setupDialog.
                            getFragmentMapa().mostrar_reporte(TIPO_REP_ULTIMO_KM, mobileid, fechaGPS, timezone, latitud, longitud, "0","","");
                            setTipoReporte(TIPO_REP_ULTIMO_KM);
                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte." +
                                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                        return true;
                    case R.id.reporte_ruta_dia:

                        try {
                            getFragmentMapa().mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid, "", "", "", "" , "0","","");
                            setTipoReporte(TIPO_REP_RUTA_DIA);
                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte." +
                                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                        return true;
                    case R.id.reporte_por_fecha:
                        try {
                            // The report type is set inside the picker callback, only once a valid
                            // date is chosen.
                            getFechaCalendario();
                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte." +
                                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                        return true;
                    case R.id.reporte_por_fechoras:
                        try {

                        // Opens the date and hours dialog; its confirm button makes the report
                        // call.
                        AlertDialog dialog = createCustomDialog(mobileid);
                        dialog.show();

                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte." +
                                    " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
return true;
                    case R.id.reporte_por_paradas:
                        try {
                            // Opens the date picker that requests the stops report.
                            getFechaCalendarioparaParadas();
                        } catch (Exception exception) {
                            exception.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar mostrar el reporte."+
                            " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                        return true;

                        default:
                        // Unknown items are left unhandled so the menu can process them.
                        return false;
                }
            }
        });
        popup.show();//showing popup menu
    }

    public EstadoActualMapaFragment getFragmentMapa() {
        return fragmentMapa;
    }

    public void setFragmentMapa(EstadoActualMapaFragment fragmentMapa) {
        this.fragmentMapa = fragmentMapa;
    }

    boolean flagReporte;


    /**
     * Drives the sheet's life cycle: hiding closes the dialog, and reaching expanded or collapsed
     * loads the report once.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            // React to state change
            if(newState==BottomSheetBehavior.STATE_HIDDEN){
                dismiss();
            }else if(newState==BottomSheetBehavior.STATE_EXPANDED){
                // checkEjecucion prevents reloading on every expand or collapse; colapsar resets
                // it.
                if(!checkEjecucion)
                    checkearReporte();
            }else if(newState==BottomSheetBehavior.STATE_COLLAPSED) {
                if(!checkEjecucion)
                    checkearReporte();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Arms a report load and collapses the sheet to the header height; when the state actually
     * changes, the callback runs checkearReporte with flagReporte now true.
     */
    public void  colapsar(){
        flagReporte=true;
        checkEjecucion=false;
        try{
            if(behavior!=null && behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).setPeekHeight(encabezadoHeight);
                ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            // Removes the dim so the map stays visible while the list is shown.
            chance_dim(0.0f);
        } catch (Exception ex) {
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error inesperado." +
                    " Para más detalle verificar el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }

    /**
     * Adapter over a snapshot of the cursor rows, copied into Recorrido objects in the
     * constructor, so the cursor is not read again after construction.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Recorrido> items;

        /**
         * Each row is clickable; a tap centres the map on that row's position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            // Campos respectivos de un item

            public TextView tv_posicion_recorrido;
            public TextView tv_fecha_gps;
            public TextView tv_evento;

            public TextView tv_velocidad;
            public TextView tv_ubicacion;
            public ViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                tv_posicion_recorrido = (TextView) v.findViewById(R.id.tv_posicion_recorrido);
                tv_fecha_gps = (TextView) v.findViewById(R.id.tv_fecha_gps);
                tv_evento = (TextView) v.findViewById(R.id.tv_evento);
                tv_velocidad = (TextView) v.findViewById(R.id.tv_velocidad);
                tv_ubicacion = (TextView) v.findViewById(R.id.tv_ubicacion);
            }

            @Override
            public void onClick(View view) {
                // Row number is 1-based, so the first row gives "1"; this is also the label sent
                // to posicionarMarker.
                String np = "" + (getAdapterPosition() + 1);
                Double noFormatVel = 0.0;
                String Norte = "";
                String Este = "";
                // Non-route rows carry their own coordinates; route-of-day rows are looked up
                // again by a computed id.
                if(getTipoReporte()!=TIPO_REP_RUTA_DIA) {
                    Norte = items.get(getAdapterPosition()).getLatitud();
                    Este = items.get(getAdapterPosition()).getLongitud();
                }else {
                    if (np!=null && items.get(getAdapterPosition()).getVelocidadNoFormato() != null) {

                        // When the row's speed is above zero and it is not the first row, the id
                        // steps back one: row 3 with speed "12.5" looks up id 2, while row 3 with
                        // speed "0" looks up id 3. A non-numeric speed makes parseDouble throw.
                        int contador = Integer.parseInt(np);
                        noFormatVel = Double.parseDouble(items.get(getAdapterPosition()).getVelocidadNoFormato());

                        if(noFormatVel>0 && contador>1)
                            contador--;


                        // Reuses the shared cursor field; column 0 is read as the east value and
                        // column 1 as the north value, and with several rows the last one wins.
                        cursor = db.getReportByID(String.valueOf(contador));
                        if (cursor.moveToFirst()) {

                            do {
                                Este = cursor.getString(0);
                                Norte = cursor.getString(1);

                            } while ( cursor.moveToNext() );
                        }

                    }
                }

                final Double noFormatVelF = noFormatVel;

                        // The sheet is dismissed before the map fragment places the marker, using
                        // the speed parsed above, or 0.0 for non-route rows.
                        dismiss();
                        fragmentMapa.posicionarMarker(np, Norte, Este, mobileid, noFormatVelF);

            }
        }

        // Item reporte con los datos a mostrar

        public MyAdapter(Cursor  cursor) {

            // An empty cursor leaves items null, which getItemCount reports as zero rows.
            if(cursor.getCount()!=0) {

                    // Moves to the first row itself, so the caller's cursor position does not
                    // matter.
                    cursor.moveToFirst();
                    items = new ArrayList<Recorrido >();
                    do {

                        Recorrido re = new Recorrido();
                        re.setId(cursor.getString(0));

                        re.setFechaGPS(cursor.getString(4));
                        re.setEvento(cursor.getString(5));
                        re.setVelocidad(cursor.getString(8));
                        re.setUbicacion(cursor.getString(9));
                        // Latitude comes from column 7 and longitude from column 6; this order
                        // must match the report query.
                        re.setLatitud(cursor.getString(7));
                        re.setLongitud(cursor.getString(6));

                        items.add(re);

                    } while ( cursor.moveToNext());


            }
        }


        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_reporte_recorrido, parent, false);
            // Rows use list_item_reporte_recorrido, whose ids the ViewHolder constructor looks up.
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element

            if(Rerpt!=TIPO_REP_RUTA_DIA && Rerpt!=TIPO_REP_POR_FECHA){
                // Reached only when Rerpt is neither route-of-day nor by-date; stops rows show the
                // raw stored date and hide the speed field.
                if(Rerpt==TIPO_REP_DE_PARADAS){
                    holder.tv_fecha_gps.setText(getString(R.string.fecha)+ " " +items.get(position).getFechaGPS2());
                    holder.tv_evento.setText(getString(R.string.encabezado_evento)+ " " + items.get(position).getEvento());
                    holder.tv_velocidad.setVisibility(View.GONE);
                }else {
                    // Other report types show the reformatted date and the speed with its unit.
                    holder.tv_fecha_gps.setText(getString(R.string.fecha) + " " + items.get(position).getFechaGPS());
                    holder.tv_evento.setText(getString(R.string.encabezado_evento) + " " + items.get(position).getEvento());
                    holder.tv_velocidad.setText(getString(R.string.encabezado_velocidad) + " " + items.get(position).getVelocidad());
                }
            }else{
                // Route-of-day and by-date rows use the route-specific labels and the raw stored
                // date.
                holder.tv_fecha_gps.setText(getString(R.string.fecha_ruta_dia) + " " +items.get(position).getFechaGPS2());
                holder.tv_evento.setText(getString(R.string.encabezado_evento_ruta_dia) + " " + items.get(position).getEvento());
                holder.tv_velocidad.setText(getString(R.string.encabezado_velocidad_ruta_dia) + " " + items.get(position).getVelocidad());
            }

            // Position number shown 1-based, matching the number sent on click.
            holder.tv_posicion_recorrido.setText(""+(position+1));
            holder.tv_ubicacion.setText(getString(R.string.encabezado_ubicacion_mapa)+ " " + items.get(position).getUbicacion());

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // items is null when the adapter was built from an empty cursor.
            if (items != null)
                return items.size();
            return 0;
        }
    }

    /**
     * One report row as read from the cursor; every field defaults to an empty string.
     */
    class Recorrido{

        String idMovil = "";

        String fechaGPS = "";
        String evento = "";
        String velocidad = "";
        String ubicacion = "";

        String latitud = "";
        String longitud = "";

        public Recorrido(){



        }

        public String getId() {
            return idMovil;
        }

        public void setId(String id) {
            this.idMovil = id;
        }

        /**
         * Removes all periods, parses yyyy-MM-dd HH:mm:ss with English symbols and rewrites it as
         * dd/MM/yyyy hh:mm:ss a in the default locale.
         */
        public String getFechaGPS() {
            String dateString = fechaGPS.replace(".", "");
            String fecha_gps = "";
            SimpleDateFormat formatoDelTexto = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            try {
                Date fecha_Convertida = formatoDelTexto.parse(dateString);
                SimpleDateFormat formatoDeFecha = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                fecha_gps = formatoDeFecha.format(fecha_Convertida);
            }catch (Exception e){
                // A parse failure is logged and shown as a toast for this row, and an empty date
                // is returned.
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog("Error en TutsPlusbottomSheetDialogFragment-getFechaGPS(): "+e, "mkontrol_log.txt", getActivity());

                Toast.makeText(getContext(), "Lo sentimos a ocurrido un error al mostrar el reporte del móvil." +
                        " Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
            return fecha_gps;
        }
        /**
         * Unformatted stored date, used by the route-of-day, by-date and stops layouts.
         */
        public String getFechaGPS2() {
            return fechaGPS;
        }

        public void setFechaGPS(String fechaGPS) {
            this.fechaGPS = fechaGPS;
        }

        public String getEvento() {
            return evento;
        }

        public void setEvento(String evento) {
            this.evento = evento;
        }

        /**
         * Adds the km/h unit string from resources; an empty speed still yields the unit.
         */
        public String getVelocidad() {
            return velocidad+" "+getString(R.string.medida_dis_km_h);
        }

        /**
         * Raw speed text without the unit, parsed as a number when a route-of-day row is tapped.
         */
        public String getVelocidadNoFormato() {
            return velocidad;
        }

        public void setVelocidad(String velocidad) {
            this.velocidad = velocidad;
        }

        public String getUbicacion() {
            return ubicacion;
        }

        public void setUbicacion(String ubicacion) {
            this.ubicacion = ubicacion;
        }

        public String getLongitud() {
            return longitud;
        }

        public void setLongitud(String longitud) {
            this.longitud = longitud;
        }

        public String getLatitud() {
            return latitud;
        }

        public void setLatitud(String latitud) {
            this.latitud = latitud;
        }
    }

    /**
     * Loads the report once flagReporte is set: sets the header for the report type, refreshes the
     * route summary, builds the adapter from the matching query and sets the title. checkEjecucion
     * is then set even when nothing was loaded.
     */
    public void checkearReporte(){
        try{
             // Assigns the field pref, unlike setupDialog, which uses a local of the same name.
             pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        // The current Rerpt is the default, so a missing preference keeps the last value, starting
        // at 0 (last 20).
        Rerpt = pref.getInt("Report",Rerpt);
        // Without flagReporte nothing is shown, but the run still counts, so later state changes
        // skip the load until colapsar.
        if(flagReporte) {
            ll_reporte.setVisibility(View.VISIBLE);

            if(tipoReporte==TIPO_REP_RUTA_DIA){
                ll_encabezado_resumen_ruta.setVisibility(View.VISIBLE);
                ll_encabezado.setVisibility(View.GONE);

                String velocidad_ruta = "";
                String distancia_ruta = "";
                String tiempo_ruta = "";
                // The summary reads columns 10 to 12 of the one-argument top query, and the last
                // row wins; the query with a route code uses columns 11 to 13.
                cursor = db.obtenerReporteTop(getMobileid());
                if (cursor.moveToFirst()) {

                    do {
                        velocidad_ruta = cursor.getString(10);
                        distancia_ruta = cursor.getString(11);
                        tiempo_ruta = cursor.getString(12);

                    } while ( cursor.moveToNext() );
                }

                tv_rd_speed.setText(velocidad_ruta + " km/h");
                tv_rd_distance.setText(distancia_ruta + " km");
                tv_rd_time.setText(tiempo_ruta);
            }else {
                ll_encabezado_resumen_ruta.setVisibility(View.GONE);
                ll_encabezado.setVisibility(View.VISIBLE);
            }

            // Route-of-day loads the resume query; every other type loads the top query.
            if(getTipoReporte()== TIPO_REP_RUTA_DIA){
                cursor = db.obtenerReporteTopRutaDiaResume(mobileid);
            }else{
                cursor = db.obtenerReporteTop(mobileid);
            }

            // An empty result keeps the previous adapter and title.
            if (cursor.moveToFirst())
            {
                // Creamos un nuevo adaptador para el recyclerview
                mAdapter = new MyAdapter(cursor);
                //Asignamos el adaptador
                mRecyclerView.setAdapter(mAdapter);
                if (getTipoReporte() == TIPO_REP_20_ULTIMAS)
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_20_ultimas));
                else if (getTipoReporte() == TIPO_REP_ULTIMO_KM)
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_ultimo_km));
                // This chain covers every value of Rerpt, so the title set by tipoReporte just
                // above is overwritten; any value other than 0 to 3 gets the stops title.
                if (Rerpt == TIPO_REP_20_ULTIMAS) {
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_20_ultimas));
                } else if (Rerpt == TIPO_REP_ULTIMO_KM) {
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_ultimo_km));
                } else if (Rerpt == TIPO_REP_RUTA_DIA) {
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_ruta_dia));
                } else if (Rerpt == TIPO_REP_POR_FECHA) {
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_por_fecha));
                } else {
                    tv_titulo_reporte.setText(getString(R.string.titulo_reporte_de_paradas));
                }

                setCancelable(true);

            }
        }
        // Marks the load done so the state callback does not repeat it.
        checkEjecucion = true;
        } catch (Exception ex) {
            ex.printStackTrace(new PrintWriter(errors));
            // The context check avoids making a toast once the fragment is detached.
            if( getContext() != null)
            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error inesperado." +
                    " Para más detalle verificar el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }

    /**
     * Sets how much the window behind is darkened; 0.0 means no darkening, 1.0 fully dark.
     */
    public void chance_dim(float dim){
        Window w  = getDialog().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.dimAmount = dim;
        // OR keeps the window's other flags while enabling the dim setting.
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        w.setAttributes(lp);

    }

    public String getCodigoRecorrido() {
        return codigoRecorrido;
    }

    public void setCodigoRecorrido(String codigoRecorrido) {
        this.codigoRecorrido = codigoRecorrido;
    }

    public boolean isFlagReporte() {
        return flagReporte;
    }

    public void setFlagReporte(boolean flagReporte) {
        this.flagReporte = flagReporte;
    }

    public String getFechaGPS() {
        return fechaGPS;
    }

    public void setFechaGPS(String fechaGPS) {
        this.fechaGPS = fechaGPS;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public Boolean getFlagExcVelocidad() {
        return flagExcVelocidad;
    }

    public void setFlagExcVelocidad(Boolean flagExcVelocidad) {
        this.flagExcVelocidad = flagExcVelocidad;
    }

    public int getTipoReport() {
        return tipoReport;
    }

    public void setTipoReport(int tipoReport) {
        this.tipoReport = tipoReport;
    }

    public int getEncabezadoHeight() {
        return encabezadoHeight;
    }

    /**
     * Written by the layout listener after measuring; colapsar reads it as the peek height.
     */
    public void setEncabezadoHeight(int encabezadoHeight) {
        this.encabezadoHeight = encabezadoHeight;
    }
    /**
     * Passed as the fourth argument of mostrar_reporte by the stops and totals pickers only.
     */
    String repoortePorParadas= "2";
    /**
     * Last chosen date as yyyyMMdd digits, shared by all three date pickers.
     */
    String Fecha;
    /**
     * Opens a date picker at today's date; a valid choice asks the map fragment for a route-of-day
     * report on that date.
     */
    public void getFechaCalendario() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        final Date fechaActual = new Date();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // Day and month are zero-padded to two digits; month is 0-based from the picker,
                // so monthOfYear 2 and day 7 give "03" and "07".
                String diaFormateado = (dayOfMonth < 10) ? CERO + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                String mesFormateado = (monthOfYear + 1 < 10) ? CERO + String.valueOf(monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                // Compact form without separators, the form sent to mostrar_reporte.
                Fecha  = String.valueOf(year )+ mesFormateado + diaFormateado;

                // Dashed form used only to parse and check the date; a parse failure leaves fech
                // as the current time.
                String FechaPrueba  = String.valueOf(year) + "-" + mesFormateado + "-" + diaFormateado;
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date fech = new Date();
                try {
                    fech = myFormat.parse(FechaPrueba);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The chosen date is parsed at midnight, so today passes (its midnight is before
                // now) and any later day is refused with a toast.
                if(fechaActual.compareTo(fech)<0){
                    Toast.makeText(getActivity(), "La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();
                }else {
                    // Requests the route-of-day report for the chosen date; the type is set only
                    // after that call.
                    getFragmentMapa().mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid, Fecha, "", "", "" , "0","","");
                    setTipoReporte(TIPO_REP_RUTA_DIA);

                }

            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Same picker flow as getFechaCalendario, but it also passes repoortePorParadas, still with
     * the route-of-day type code.
     */
    public void getFechaCalendarioparaParadas() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        final Date fechaActual = new Date();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                String diaFormateado = (dayOfMonth < 10) ? CERO + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                String mesFormateado = (monthOfYear + 1 < 10) ? CERO + String.valueOf(monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                Fecha  = String.valueOf(year )+ mesFormateado + diaFormateado;

                String FechaPrueba  = String.valueOf(year) + "-" + mesFormateado + "-" + diaFormateado;
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date fech = new Date();
                try {
                    fech = myFormat.parse(FechaPrueba);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(fechaActual.compareTo(fech)<0){
                    Toast.makeText(getActivity(), "La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();
                }else {

                    // The fourth argument carries repoortePorParadas, which is what separates this
                    // request from the plain by-date one.
                    getFragmentMapa().mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid, Fecha, repoortePorParadas, "", "" , "0","","");
                    setTipoReporte(TIPO_REP_RUTA_DIA);

                }

            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Same flow and same arguments as the stops picker, including repoortePorParadas.
     */
    public void getFechaCalendarioparaTotalizadores() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        final Date fechaActual = new Date();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                String diaFormateado = (dayOfMonth < 10) ? CERO + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                String mesFormateado = (monthOfYear + 1 < 10) ? CERO + String.valueOf(monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                Fecha  = String.valueOf(year )+ mesFormateado + diaFormateado;

                String FechaPrueba  = String.valueOf(year) + "-" + mesFormateado + "-" + diaFormateado;
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date fech = new Date();
                try {
                    fech = myFormat.parse(FechaPrueba);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(fechaActual.compareTo(fech)<0){
                    Toast.makeText(getActivity(), "La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();
                }else {

                    getFragmentMapa().mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid, Fecha, repoortePorParadas, "", "" , "0","","");
                    setTipoReporte(TIPO_REP_RUTA_DIA);

                }

            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Read once when the fragment object is created, so the hour dialog's pickers open at that
     * moment's date and time, not at the time of the tap.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    final int minuto = c.get(Calendar.MINUTE);

    /**
     * Builds the date plus start and end hour dialog; its confirm button validates the date and
     * requests a route-of-day report with the hour range. The parameter shadows the field
     * mobileid.
     */
    public AlertDialog createCustomDialog(String mobileid) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.reporteporhoras, null);
        Button btnFire = (Button) view.findViewById(R.id.btn_fire);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        ImageView imageCerrar = (ImageView) view.findViewById(R.id.imageCerrar);
        final EditText etFecha = (EditText) view.findViewById(R.id.et_mostrar_fecha_picker);
        final EditText etHoraIni = (EditText) view.findViewById(R.id.et_mostrar_hora_picker_inic);
        final EditText etHoraFin = (EditText)  view.findViewById(R.id.et_mostrar_hora_picker_fin);
        ImageView ibObtenerFecha = (ImageView)  view.findViewById(R.id.ib_obtener_fecha);
        ImageView ibObtenerHoraIni = (ImageView)  view.findViewById(R.id.ib_obtener_hora_ini);
        ImageView ibObtenerHoraFin = (ImageView)  view.findViewById(R.id.ib_obtener_hora_fin);

        // Touch cannot focus the fields, so text comes only from the picker icons.
        etFecha.setFocusableInTouchMode(false);
        etHoraIni.setFocusableInTouchMode(false);
        etHoraFin.setFocusableInTouchMode(false);


        builder.setView(view);
        // Back and outside taps do not close it; the confirm and cancel buttons do.
        builder.setCancelable(false);
        dialog = builder.create();
        final AlertDialog finalDialog = dialog;


        ibObtenerFecha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog recogerFecha = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Picker months are 0-based, so 1 is added before padding.
                        final int mesActual = month + 1;
                        String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                        String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                        // Written as yyyy/MM/dd, the same pattern the confirm button parses.
                        etFecha.setText(year + BARRA + mesFormateado+ BARRA + diaFormateado);

                    }

                },anio, mes, dia);
                recogerFecha.show();

            }
        });

        ibObtenerHoraIni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shown in 12-hour mode, but the text keeps 24-hour digits: hour 9, minute 5 gives
                // "09:05 a.m.", and hour 14, minute 30 gives "14:30 p.m.".
                TimePickerDialog recogerHora = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String horaFormateada =  (hourOfDay <10)? String.valueOf(CERO + hourOfDay):String.valueOf(hourOfDay);
                        String minutoFormateado = (minute < 10)? String.valueOf(CERO + minute):String.valueOf(minute);
                        String AM_PM;
                        if(hourOfDay < 12) {
                            AM_PM = "a.m.";
                        } else {
                            AM_PM = "p.m.";
                        }
                        etHoraIni.setText(horaFormateada + DOS_PUNTOS + minutoFormateado+" "+AM_PM);
                    }
                }, hora, minuto, false);
                recogerHora.show();
            }
        });

        ibObtenerHoraFin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same format as the start hour, written to the end hour field.
                TimePickerDialog recogerHora = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String horaFormateada =  (hourOfDay <10)? String.valueOf(CERO + hourOfDay):String.valueOf(hourOfDay);
                        String minutoFormateado = (minute < 10)? String.valueOf(CERO + minute):String.valueOf(minute);
                        String AM_PM;
                        if(hourOfDay < 12) {
                            AM_PM = "a.m.";
                        } else {
                            AM_PM = "p.m.";
                        }
                        etHoraFin .setText(horaFormateada + DOS_PUNTOS + minutoFormateado+" "+AM_PM);
                    }
                }, hora, minuto, false);
                recogerHora.show();
            }
        });
        btnFire.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Now is compared with the chosen date at midnight, so today is accepted and any
                // later day is refused.
                final Date fechaActual = new Date();
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
                Date fech = new Date();
                String FechaInicial = "";

                // Parsing comes first; an empty or unparsable field only prints the trace and
                // leaves fech as a fresh current time.
                try {
                    fech = myFormat.parse(etFecha.getText().toString());
                    FechaInicial = etFecha.getText().toString();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The empty-date check is made before the future-date check.
                if(etFecha.getText().toString().equals("")){
                    Toast.makeText(getActivity(), "No selecciono un fecha", Toast.LENGTH_SHORT).show();
                }else if(fechaActual.compareTo(fech)<0){
                    Toast.makeText(getActivity(), "La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();
                }else {
                    // Keeps the text before the first space, so "09:05 a.m." becomes "09:05"; an
                    // unset field gives an empty string.
                    String HoraIni = etHoraIni.getText().toString().split(" ")[0];
                    String HoraFin  = etHoraFin.getText().toString().split(" ")[0];

                    // The date goes in slash form and the two hours as the last two arguments,
                    // still with the route-of-day type code.
                    getFragmentMapa().mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid, FechaInicial, "", "", "", "0", HoraIni, HoraFin);
                    setTipoReporte(TIPO_REP_RUTA_DIA);

                    // Closes only on a successful request; invalid dates leave the dialog open.
                    finalDialog.dismiss();

                }



            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closes the dialog without requesting a report or changing the report type.
                finalDialog.dismiss();

            }
        });
        return dialog;
    }

}
