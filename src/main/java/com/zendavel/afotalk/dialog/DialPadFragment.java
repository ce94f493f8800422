/*
 * A dialog that asks for a code and passes it to the host when Call is pressed. The field is
 * pre-filled from the private "DialPad" preferences, key "callee", which onAttach opens before
 * onCreateDialog reads them. A non-empty entry is saved back and then given to the host context's
 * onCall, provided that context implements CallListener.
 */
package com.zendavel.afotalk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zendavel.afotalk.R;

public class DialPadFragment extends DialogFragment {

    private SharedPreferences preferences;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dial_pad, null);
        final EditText calleeInput = (EditText) view.findViewById(R.id.callee);
        // preferences is set only in onAttach, which must run first; with nothing saved the field starts
        // empty.
        calleeInput.setText(preferences.getString("callee", null));
        builder.setTitle("Input AfoCode");

        builder.setView(view);
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getContext();
                String callee = calleeInput.getText().toString();
                // toString never returns null here, so an empty field does nothing, as does a host
                // that does not implement CallListener; in both cases nothing is saved.
                if (context != null && (context instanceof CallListener) && callee != null && callee.length() > 0) {
                    // The value is saved before onCall, so the next dialog opens pre-filled with
                    // it.
                    preferences.edit().putString("callee", callee).apply();
                    ((CallListener) context).onCall(callee);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        preferences = context.getSharedPreferences("DialPad", Context.MODE_PRIVATE);
    }

    /**
     * Implemented by the context the fragment attaches to; otherwise Call has no effect.
     */
    public interface CallListener {
        void onCall(String callee);
    }
}
