/*
 * Shows per-vehicle time and speed records in an Android list, one row per record, and lets the
 * rows be narrowed by a text prefix. The adapter holds two list references: the full list given at
 * construction and the list currently shown, which getCount, getItem, getItemId and getView all
 * read. The filter builds a matching subset from the full list and swaps it in as the shown list
 * before notifying the view. resetData points the shown list back at the full one.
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

public class ListViewAdapterTiempoMaquina extends ArrayAdapter<ObjTiempoMaquina> implements Filterable {
	
	/**
	 * List that the row methods read; it starts as the constructor's list and is replaced by each
	 * filter result.
	 */
	private List<ObjTiempoMaquina> TmaquinaList;
	private final Context context;
	/**
	 * Full list that every filter pass draws from; it is never reassigned after construction.
	 */
	private final List<ObjTiempoMaquina> origTmaquinaList;
	private Filter productFilter;
	
	 public ListViewAdapterTiempoMaquina(List<ObjTiempoMaquina> data, Context context) {
	        super(context, R.layout.listaviajes, data);
	        this.TmaquinaList = data;
	        this.context = context;
	        this.origTmaquinaList = data;
	    }

	@Override
	public int getCount() {
		  int size = 0;
		    size = TmaquinaList.size();
		    return size;
	}

	@Override
	public ObjTiempoMaquina getItem(int index) {
		 return TmaquinaList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Row ids come from the record's hashCode, so two records with equal hashes share an id.
		return TmaquinaList.get(index).hashCode();
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {

	        ProductoHolder holder = new ProductoHolder();

	        // A row layout is inflated and its text views are cached in a holder only when there
	        // is no recycled view; a recycled view already carries its holder as its tag.
	        if (view == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	            view = inflater.inflate(R.layout.listatiempomaquina, null);


	            holder.textViewPlaca= (TextView) view
	                    .findViewById(R.id.textViewPlaca);
	            
	            holder.textViewTmovimiento= (TextView) view
	                    .findViewById(R.id.textViewTmovimiento);
	            
	            holder.textViewTencendido= (TextView) view
	                    .findViewById(R.id.textViewTencendido);
	            
	            holder.textViewTdetenido= (TextView) view
	                    .findViewById(R.id.textViewTdetenido);
	            holder.textViewVMaxima= (TextView) view
	                    .findViewById(R.id.textViewVMaxima);
	            holder.textViewVminima= (TextView) view
	                    .findViewById(R.id.textViewVminima);
	            
	            holder.textViewVPromedio= (TextView) view
	                    .findViewById(R.id.textViewVPromedio);
	            
	            holder.textViewVfecha= (TextView) view
	                    .findViewById(R.id.textViewVfecha);
	            
	            view.setTag(holder);
	        } else {
	            holder = (ProductoHolder) view.getTag();
	        }

	    
	        ObjTiempoMaquina contact = TmaquinaList.get(index);
	        // GetIndice must hold a decimal integer or parseInt throws; its parity alternates the
	        // row colour, e.g. "4" gives azul_0 and "7" gives blanco.
	        if (Integer.parseInt(contact.GetIndice()) % 2 == 0) {
	            view.setBackgroundResource(R.color.azul_0);
	        } else {
	            view.setBackgroundResource(R.color.blanco);
	        }
	     
	     
	     holder.textViewPlaca.setText(contact.GetPlaca()); 
	     
	     
	     // A field holding the literal text "null" is shown blank instead of printing that word;
	     // the same check repeats for each time and speed field below.
	     if(contact.GetTiempoMovimiento().equals("null")){
	    	 holder.textViewTmovimiento.setText(""); 
	     }else{
	     holder.textViewTmovimiento.setText(contact.GetTiempoMovimiento()); 
	     }
	     
	     if(contact.GetTiempoEncendido().equals("null")){
	    	 holder.textViewTencendido.setText(""); 
	     }else{
	     holder.textViewTencendido.setText(contact.GetTiempoEncendido()); 
	     }
	     
	     if(contact.GetTiempoDetenido().equals("null")){
	    	 holder.textViewTdetenido.setText(""); 
	     }else{
	     holder.textViewTdetenido.setText(contact.GetTiempoDetenido()); 
	     }
	     
	     
	     if(contact.GetVelocidadMaxima().equals("null")){
	    	 holder.textViewVMaxima.setText(""); 
	     }else{
	    	 holder.textViewVMaxima.setText(contact.GetVelocidadMaxima()); 
	     }
	     
	     
	     if(contact.GetVelocidadMinima().equals("null")){
	    	 holder.textViewVminima.setText(""); 
	     }else{
	    	 holder.textViewVminima.setText(contact.GetVelocidadMinima());
	     }
	     
	     
	     if(contact.GetVelocidadPromedio().equals("null")){
	    	 holder.textViewVPromedio.setText(""); 
	     }else{
	     holder.textViewVPromedio.setText(contact.GetVelocidadPromedio()); 
	     }
	     
	  
         // Only the text before the first space is shown, so "a b" shows "a"; a value with no
         // space is shown whole.
         holder.textViewVfecha.setText(contact.GetFecha().split(" ")[0]); 
    
	        return view;
	    }

	/**
	 * This call does not notify the view, so the shown rows change only when the view next redraws
	 * or is notified.
	 */
	public void resetData() {	    
		TmaquinaList= origTmaquinaList; 
	}

	@Override
	public Filter getFilter() {
		 // Created on first request and reused for every later one.
		 if (productFilter == null)
			 productFilter  = new ProductFilter();

	        return productFilter;
	}
	
	 private static class ProductoHolder {
		
		 public TextView textViewPlaca;
		 public TextView textViewTmovimiento;
		 public TextView textViewTencendido;
		 public TextView textViewTdetenido;
		 public TextView textViewVMaxima;
		 public TextView textViewVminima;
		 public TextView textViewVPromedio;
		 public TextView textViewVfecha;	
		
	 }
	 
	 private class ProductFilter extends Filter {

	        /**
	         * Android's Filter runs this off the UI thread; a null or empty prefix returns the
	         * full list object itself rather than a copy.
	         */
	        @Override
	        protected FilterResults performFiltering(CharSequence prefix) {
	          
	        	FilterResults results = new FilterResults();

	            if (prefix == null || prefix.length() == 0) {
	                results.values = origTmaquinaList;
	                results.count = origTmaquinaList.size();
	            } else {
	                List<ObjTiempoMaquina> nProductList = new ArrayList<ObjTiempoMaquina>();
	     

	                // Matches are taken from the original list, not the currently shown one, so a
	                // shorter prefix brings back the rows a longer one dropped; resetData or an
	                // empty prefix restores the full list.
	                for (ObjTiempoMaquina p : origTmaquinaList) {
	                    // A record matches when its stopped or switched-on time starts with the
	                    // prefix, compared after upper-casing both, so "ab" matches "AB12".
	                    if ((p.GetTiempoDetenido().toUpperCase().startsWith(prefix.toString().toUpperCase())) || (p.GetTiempoEncendido().toUpperCase().startsWith(prefix.toString().toUpperCase())))
	                        nProductList.add(p);
	              
	                }

	                results.values = nProductList;
	                results.count = nProductList.size();
	            }
	            return results;
	        }
	        
	        
	        /**
	         * Runs on the UI thread and makes the result the list that getCount and getView read.
	         */
	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	
	            // With zero matches the shown list becomes the empty result and the view is
	            // invalidated, so no previous rows stay in the adapter.
	            TmaquinaList = (List<ObjTiempoMaquina>) results.values;
	            if (results.count == 0)
	                notifyDataSetInvalidated();
	            else {
	               
	                notifyDataSetChanged();
	            }
	        }

	    }
	
	}
