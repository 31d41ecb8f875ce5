package com.pelnevik.alturario;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Offers the premium Dique station before a premium screen (LevelActivity, ChartActivity,
 * PronoActivity): shows PreBuyView, whose buy button answers yes; the "no" button, back or a
 * touch outside answer no. The host activity is the listener.
 */
public class PreBuyDialog extends DialogFragment {

    public interface PreDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private PreDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement PreDialogListener; any other host fails here at
            // attach time rather than on the first click.
            mListener = (PreDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PreDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Always offers Dique, whichever screen opened the dialog. It is built with the builder's
        // context so it picks up the dialog theme.
        PreBuyView preBuyView = new PreBuyView(Estacion.Dique, builder.getContext());
        preBuyView.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first: the listener may start another activity.
                dismiss();
                mListener.onDialogPositiveClick(PreBuyDialog.this);
            }
        });
        builder.setView(preBuyView)
                .setNegativeButton(R.string.prebuy_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The AlertDialog closes itself after a button press, so no dismiss() is
                        // needed here.
                        mListener.onDialogNegativeClick(PreBuyDialog.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside ends up here and counts as no. dismiss() does not cancel, so the
        // buy path never also answers no.
        mListener.onDialogNegativeClick(this);
    }
}
