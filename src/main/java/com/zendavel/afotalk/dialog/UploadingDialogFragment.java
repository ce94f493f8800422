/*
 * A dialog that cannot be cancelled and shows upload progress with one button, which dismisses it.
 * onCreate fixes the style and disables cancelling. onCreateView inflates the layout, sets an
 * initial message of 0, and hides the primary button. onStart sizes the window from two dimension
 * resources. Callers update the text with setMessage, relabel the button with showNormalButton,
 * and get notified of the dismissal through setDismissListener.
 */
package com.zendavel.afotalk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zendavel.afotalk.R;

public class UploadingDialogFragment extends DialogFragment {

    private TextView messageView;
    private Button normalButton;
    private Button primaryButton;

    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so the fixed width and height are applied here
        // rather than in onCreateView.
        int width = getResources().getDimensionPixelSize(R.dimen.phone_upload_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.phone_upload_dialog_height);
        getDialog().getWindow().setLayout(width, height);
    }

    public void setMessage(String message) {
        // messageView is assigned only in onCreateView, so calling this earlier throws NullPointerException.
        messageView.setText(message);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; when one is set it receives the same dialog after the
        // fragment's own dismiss handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void showNormalButton(String label) {
        // Does nothing until onCreateView has created the button.
        if (normalButton != null) {
            normalButton.setVisibility(View.VISIBLE);
            normalButton.setText(label);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.My_Theme_AppCompat_Dialog);
        // Back presses and outside taps do not close the dialog; only the normal button's dismiss
        // or a direct call does.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error_message, container);
        messageView = (TextView) view.findViewById(R.id.dialog_error_message_text);
        normalButton = (Button) view.findViewById(R.id.dialog_error_message_normal_button);
        primaryButton = (Button) view.findViewById(R.id.dialog_error_message_primary_button);

        // The format argument 0 gives the starting value until setMessage replaces the text.
        messageView.setText(getString(R.string.videocall_uploading, 0));
        normalButton.setText(getString(R.string.videocall_cancel));
        primaryButton.setVisibility(View.GONE);
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
