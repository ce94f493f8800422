/*
 * Collects a diagnostic log and offers to send it by e-mail with a report attached.
 * showDiagnosticDialog puts a message and a duration into the arguments and shows the dialog.
 * onAttach then registers a local broadcast receiver and starts LogcatCollectorService. When the
 * service broadcasts the dump path, the receiver either builds a report, opens an app chooser, and
 * lets onActivityResult delete the file and dismiss, or, if the dialog was cancelled first,
 * deletes the file and dismisses at once. onDetach unregisters the receiver.
 */
package com.zendavel.afotalk.dialog;

import timber.log.Timber;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.afotalk.R;
import com.zendavel.afotalk.service.LogcatCollectorService;
import com.zendavel.afotalk.utils.AppPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagnosticLoggingFragment extends DialogFragment {

    /**
     * Set by onCancel and read only by the receiver; it decides whether the dumped log is mailed
     * or discarded.
     */
    private boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared between the receiver, which sets it from the broadcast, and onActivityResult, which
     * deletes it.
     */
    private File logFile;

    private BroadcastReceiver logcatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The path extra must be present, because new File(null) throws NullPointerException.
            logFile = new File(intent.getStringExtra("com.zendavel.afotalk.EXTRA_PATH"));
            if (!cancelled) {
                Bundle args = getArguments();
                String message = null;
                // showDiagnosticDialog never puts "caught", so dialogs opened through it always
                // take the message branch below.
                if (args.getSerializable("caught") != null) {
                    Throwable caught = (Throwable) ((args.getSerializable("caught")));
                    if (caught == null) {
                        message = getString(R.string.diagnostic_email_hint);
                    } else {
                        message = buildErrorReport(caught);
                    }
                } else {
                    message = buildMessageReport(args.getString("message"));
                }
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                final Intent intent1 = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + "support@feedback.example"));
                intent1.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject(context));
                intent1.putExtra(Intent.EXTRA_TEXT, buildEmailBody(context, message));
                // The log is attached as a file URI, and the flag below grants the receiving app
                // read access to it.
                intent1.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 0; onActivityResult deletes the file on return, whatever the result code.
                startActivityForResult(Intent.createChooser(intent1, getString(R.string.report_choosing)), 0);
            } else {
                // After a cancel, the dump is thrown away and nothing is sent.
                logFile.delete();
                dismiss();
            }
        }
    };

    /**
     * The duration is passed to LogcatCollectorService when onAttach runs.
     */
    public static void showDiagnosticDialog(FragmentManager fm, String message, int duration) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("duration", duration);
        DiagnosticLoggingFragment fragment = new DiagnosticLoggingFragment();
        fragment.setArguments(args);
        // The class name serves as the fragment tag.
        fragment.show(fm, DiagnosticLoggingFragment.class.getName());
    }

    /**
     * The returned builder ends with a newline, so callers append their sections straight after
     * it, such as "\nURL: ..." in buildErrorReport.
     */
    private StringBuilder buildDeviceInfo() {
        AppPreferences appPreferences = AppPreferences.obtain(getContext());
        StringBuilder builder = new StringBuilder();
        builder.append("Device Code: " + appPreferences.getUserDeviceCode());
        builder.append("\nDevice Token: " + appPreferences.getUserDeviceToken());
        builder.append("\nDevice ID: " + appPreferences.getUserDeviceId() + "\n");
        return builder;
    }

    /**
     * The version in the mail body is this fixed literal, not a value read from the installed
     * package.
     */
    private String getVersionName() {
        return "2.5.0.15";
    }

    private String buildMessageReport(String message) {
        return buildDeviceInfo().append("\nMessage:\n" + message).toString();
    }

    /**
     * For an ApiResponseException with code 1013001 and reason "x", this adds "URL: <url>" and
     * "Response: 1013001 x". Any other throwable adds its message instead. Both cases end with a
     * blank line and the full stack trace.
     */
    private String buildErrorReport(Throwable t) {
        StringBuilder builder = buildDeviceInfo();
        if (t instanceof ApiResponseException) {
            ApiResponseException e = (ApiResponseException) t;
            builder.append("\nURL: " + e.getUrl());
            builder.append("\nResponse: " + e.getCode() + " " + e.getReason());
        } else {
            builder.append("\nMessage: " + t.getMessage());
        }
        builder.append("\n\n" + Log.getStackTraceString(t));
        return builder.toString();
    }

    private String buildEmailSubject(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Uses the default locale and time zone; Z appends the numeric offset, for example +0000.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(new Date());
        final String subject = getString(applicationInfo.labelRes) + " Android - Feedback [" + time + "]";
        return subject;
    }

    /**
     * The body is three bracketed header lines and a blank line, followed by the report. When
     * message is null, the hint string is used instead.
     */
    private String buildEmailBody(Context context, String message) {
        final String appName = getString(context.getApplicationInfo().labelRes);
        StringBuilder content = new StringBuilder();
        content.append("[" + appName + " Version: " + getVersionName() + "]\n");
        content.append("[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n");
        content.append("[Android Version: " + Build.VERSION.RELEASE + "]\n");
        content.append("\n");
        if (message != null) {
            content.append(message);
        } else {
            content.append(context.getString(R.string.diagnostic_email_hint));
            content.append("\n\n");
        }
        return content.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // broadcastManager is set only in onAttach, so onAttach must run before this.
        broadcastManager.unregisterReceiver(logcatReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_diagnostic_logging, null));
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only the receiver reads this flag, so a cancel after the chooser has opened leaves file
        // cleanup to onActivityResult.
        cancelled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (logFile != null) {
            Timber.d("Deleting file on result: " + resultCode);
            logFile.delete();
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // The receiver is registered before the service starts, so a dump broadcast sent soon
        // after the start is not missed.
        broadcastManager.registerReceiver(logcatReceiver, new IntentFilter("com.zendavel.afotalk.BROADCAST_LOGCAT_DUMPED"));
        // With no "duration" argument, the service is asked for 60.
        LogcatCollectorService.start(context, getArguments().getInt("duration", 60));
    }
}
