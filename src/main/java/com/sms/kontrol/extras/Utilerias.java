/*
 * Builds a simple alert DialogFragment from a title, message, type and icon resource. newInstance
 * packs these values into the fragment arguments, which survive recreation, and onCreateDialog
 * reads them back. It then builds either an information dialog with one Aceptar button (type 1) or
 * a Si/No confirmation (type 2). Redondear is a separate helper that rounds to six decimal places.
 */
package com.sms.kontrol.extras;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class Utilerias extends DialogFragment {

	public static Utilerias newInstance(String titulo,String mensaje,int tipoMensaje, int icon){
		Utilerias frag = new Utilerias();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		args.putInt("tipoMensaje", tipoMensaje);
		args.putInt("icon", icon);
		frag.setArguments(args);
		return frag;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Arguments come only from newInstance; a fragment built with the plain constructor has
		// none, and getArguments() returns null here.
		String strTitle    = getArguments().getString("titulo");
		String strMessage  = getArguments().getString("mensaje");
		int nTipoMensaje   = getArguments().getInt("tipoMensaje");
		int nIcon          = getArguments().getInt("icon");
		
		// 1: informacion (Aceptar), 2: confirmacion (Si/No)
		switch(nTipoMensaje){	
			case 1:{
		    	builder.setIcon(nIcon)
				.setMessage(strMessage)
				.setTitle(strTitle)
		       	.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
		       		}
		       	})
		       	.create();	
				break;
			} 
			case 2:{
		    	builder.setIcon(nIcon)
				.setMessage(strMessage)
				.setTitle(strTitle)
		       	.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int id) {
		       		}
		       	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    		}
		    	})
		       	.create();	
				break;
			} 
		}

		// The create() calls inside the switch build dialogs that are discarded; this call builds
		// the one returned. Any other type yields a dialog with no title, message, icon or
		// buttons.
		return builder.create();		
	}
	
	public double Redondear(double cantidad) {
		double cantidadtotal;
		// Scales by 10^6, rounds with Math.rint, where ties go to the even integer, and scales
		// back: 1.23456789 becomes 1234567.89, then 1234568, then 1.234568.
		cantidadtotal = cantidad * Math.pow(10, 6);
		cantidadtotal = Math.rint(cantidadtotal) / Math.pow(10, 6);
		return cantidadtotal;
	}
	
	
}
