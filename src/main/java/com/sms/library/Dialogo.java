package com.sms.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Si/No dialog. The buttons report to the target fragment when it is a DialogoListener, else to
 * the activity when it is one; with neither they only close the dialog.
 */
public class Dialogo extends DialogFragment {

    public interface DialogoListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Needed by the FragmentManager to recreate the dialog; the values live in the arguments.
    public Dialogo() {
    }

    public Dialogo(String titulo, String mensaje, int icono) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);
        args.putInt("icono", icono);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Fragment target = getTargetFragment();
        final DialogoListener listener = target instanceof DialogoListener ? (DialogoListener) target
                : getActivity() instanceof DialogoListener ? (DialogoListener) getActivity() : null;

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("titulo"))
                .setMessage(getArguments().getString("mensaje"))
                .setIcon(getArguments().getInt("icono"))
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onDialogPositiveClick(Dialogo.this);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onDialogNegativeClick(Dialogo.this);
                    }
                })
                .create();
    }
}
