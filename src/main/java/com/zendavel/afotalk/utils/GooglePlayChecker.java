/*
 * Checks whether Google Play services are usable and, when they are missing, disabled or invalid,
 * blocks the app with a modal dialog. checkPlayServices returns true at once for any other status.
 * Otherwise it shows the dialog and returns false, leaving the outcome to the two buttons.
 * hasPlayStore decides whether the dialog can offer a repair; without the store, the only choice
 * is to close the app. The dialog is held in a static field, so a new check closes the previous
 * one.
 */
package com.zendavel.afotalk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.afotalk.R;

public class GooglePlayChecker {

    /**
     * Shared between calls and read by the button listeners, which dismiss whichever dialog is
     * current.
     */
    private static Dialog dialog = null;

    /**
     * Whether the Google Play Store app is installed.
     */
    private static boolean hasPlayStore(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            // The store package counts as installed only when its label is present and is not
            // "Market"; a missing package also counts as absent.
            app_installed =  (label != null && !label.equals("Market"));
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    public static boolean checkPlayServices(Context context) {
        // A dialog left from an earlier check is closed first, so two never stack.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 1: service missing, 3: service disabled, 9: service invalid
        if (resultCode != 1 && resultCode != 3 && resultCode != 9) {
            return true;
        }
        // Not cancelable, so back or an outside tap cannot close it; the two buttons are the only
        // way out.
        dialog = new Dialog(context, R.style.My_Theme_AppCompat_Dialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_check_added_afobot);
        dialog.show();

        Button rejectBtn = dialog.findViewById(R.id.reject);
        Button approveBtn = dialog.findViewById(R.id.agree);
        String message = "";

        switch (resultCode) {
            case 1:
                message = "Please install google play service.";
                break;
            case 3:
                message = "Please enable google play service.";
                break;
            case 9:
                message = "Please re-install google play service.";
                break;
        }

        // Without the Play Store no repair can be offered, so the reject button is hidden and the
        // status message is replaced.
        if (!hasPlayStore(context)) {
            rejectBtn.setVisibility(View.GONE);
            message = "Please install google play";
        }

        dialog.findViewById(R.id.device_name_layout).setVisibility(View.GONE);
        dialog.findViewById(R.id.device_code_layout).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.notification_title)).setText(message);
        ((ImageView) dialog.findViewById(R.id.title_image)).setImageResource(R.drawable.ic_dialog_message);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Reject ends the whole process, not just the current screen.
                System.exit(0);
            }
        });

        approveBtn.setText(android.R.string.ok);
        approveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The store is checked again at click time; if it is still absent, OK also exits
                // the process.
                if (!hasPlayStore(context)) {
                    System.exit(0);
                } else {
                    switch (resultCode) {
                        case 3:
                            // Disabled services open the system app details screen of the services
                            // package, where the user can enable it.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:com.google.android.gms"));
                            context.startActivity(intent);
                            break;
                        case 1:
                        case 9:
                            // Missing or invalid services open the store page of the services
                            // package instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.gms")));
                            break;
                    }
                }
            }
        });
        // False tells the caller to wait; recovery is handled by the dialog, not by this return
        // value.
        return false;
    }
}
