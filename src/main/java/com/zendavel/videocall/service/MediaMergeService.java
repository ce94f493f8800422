/*
 * Runs a queue of recorded calls through FFmpeg to produce one MP4 with both sides' audio, one job
 * at a time. onStartCommand queues a path/date job and starts it only when it is the sole entry.
 * finishWork removes the head, deletes its files and starts the next job. Each job walks a fixed
 * chain of handler messages, 21, 22, 3, 23, 4, where every FFmpeg success posts the next code and
 * any failure calls finishWork. The queue and the four path fields are shared state and always
 * describe the head job, so updatePaths must run before a job's first message.
 */
package com.zendavel.videocall.service;

import timber.log.Timber;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class MediaMergeService extends Service {
    /**
     * Set by the binary-load callback in onCreate; step 21 polls it so that no FFmpeg command is
     * issued before loading ends.
     */
    private volatile boolean binaryLoaded;
    private FFmpeg ffmpeg;
    /**
     * The head is the job currently running; later entries wait. It is read and changed only under
     * the class-object lock.
     */
    private final Queue<MergeWork> workQueue = new LinkedList<>();
    /**
     * These four path fields carry no extension; each step appends its own, such as ".pcm",
     * ".wav", ".m4a" or ".mp4".
     */
    private String localAudioPath;
    private String remoteAudioPath;
    private String outputAudioPath;
    private String videoPath;
    /**
     * Finished videos go here, not into the job's own directory, so deleteFiles on that directory
     * leaves them in place.
     */
    private final String mediaDirectory = Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_DCIM).toString() + "/AfoBot/";
    /**
     * Created in onCreate on a dedicated HandlerThread, so every pipeline step is dispatched off
     * the main thread.
     */
    private ServiceHandler handler;

    public MediaMergeService() {
    }

    /**
     * Deletes every file in work.path whose name contains work.date, which covers the _local,
     * _remote, _output and _video intermediates and any other file sharing that date text.
     */
    private void deleteFiles(MergeWork work) {
        Timber.d("delete " + work.path + " " + work.date);
        File directory = new File(work.path);
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        if(files != null && files.length != 0) {
            for(File each:files) {
                if(each.getName().contains(work.date)) {
                    each.delete();
                }
            }
        }
    }

    /**
     * Ends the head job, finished or failed: the head is removed first, then the path fields are
     * repointed at the next job before its first message is posted. Every step reads those shared
     * fields rather than the MergeWork.
     */
    private void finishWork(MergeWork work) {
        // Uses the same lock as onStartCommand, so a job queued at this moment is either started
        // here or sees a queue of size 1 and starts itself, but never both.
        synchronized (MediaMergeService.class) {
            // Assumes the job passed in is the head; poll removes the head whatever work is.
            workQueue.poll();
            deleteFiles(work);
            // Repointing the path fields before posting 21 matters because the steps read those
            // fields, not the MergeWork in the message.
            if (!workQueue.isEmpty()) {
                MergeWork next = workQueue.peek();
                updatePaths(next);
                handler.sendMessage(handler.obtainMessage(21, next));
            } else {
                // Stops the service once the queue is empty; a later start creates a new instance
                // with a fresh queue.
                stopSelf();
            }
        }
    }

    /**
     * Each case reads the shared path fields and passes message.obj along only to hand it to the
     * next step or to finishWork.
     */
    private void handleWorkMessage(Message message) {
        switch (message.what) {
            // Convert the local PCM recording to WAV, waiting until the FFmpeg binary is loaded
            case 21:
                final MergeWork localWork = (MergeWork) message.obj;
                if(binaryLoaded) {
                    pcmToWav(localAudioPath, new MergeCallback() {
                        @Override
                        public void onSuccess() {
                            Message message = handler.obtainMessage(22, localWork);
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onFailure() {
                            finishWork(localWork);
                        }
                    });
                } else {
                    // Re-posts the same job every 500 ms until binaryLoaded turns true. If loading
                    // fails, stopSelf ends the service and onDestroy quits the looper.
                    Message message1 = handler.obtainMessage(21, localWork);
                    handler.sendMessageDelayed(message1, 500);
                }
                break;
            // Convert the remote PCM recording to WAV
            case 22:
                final MergeWork remoteWork = (MergeWork) message.obj;
                pcmToWav(remoteAudioPath, new MergeCallback() {
                    @Override
                    public void onSuccess() {
                        Message message = handler.obtainMessage(3, remoteWork);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure() {
                        finishWork(remoteWork);
                    }
                });
                break;
            // Mix the local and remote WAV files
            case 3:
                final MergeWork wavWork = (MergeWork) message.obj;
                // Both inputs are the ".wav" files that steps 21 and 22 wrote next to the original
                // ".pcm" files.
                mergeAudio(localAudioPath, remoteAudioPath, outputAudioPath, new MergeCallback() {
                    @Override
                    public void onSuccess() {
                        Message message = handler.obtainMessage(23, wavWork);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure() {
                        finishWork(wavWork);
                    }
                });
                break;
            // Encode the mixed WAV as M4A
            case 23:
                final MergeWork audioWork = (MergeWork) message.obj;
                wavToM4a(outputAudioPath, new MergeCallback() {
                    @Override
                    public void onSuccess() {
                        Message message = handler.obtainMessage(4, audioWork);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure() {
                        finishWork(audioWork);
                    }
                });
                break;
            // Mux the audio into the video and hand the result to the album app
            case 4:
                final MergeWork videoWork = (MergeWork) message.obj;
                // The video output is named mediaDirectory + date. The broadcast below adds ".mp4"
                // to match what mergeVideo appends.
                mergeVideo(outputAudioPath, videoPath, mediaDirectory + videoWork.date, new MergeCallback() {
                    @Override
                    public void onSuccess() {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("com.zendavel.album.extra.FILE_PATH",
                                mediaDirectory + videoWork.date + ".mp4");
                        broadcastIntent.setAction("com.zendavel.action.Image_Upload");
                        broadcastIntent.setPackage("com.zendavel.afobot.album");
                        // Despite the variable name, this starts a service in the named package
                        // and passes the finished file path as an extra.
                        startService(broadcastIntent);
                        // The job ends only after the handoff, so the next job's paths are set
                        // after this intent has been sent.
                        finishWork(videoWork);
                    }

                    @Override
                    public void onFailure() {
                        finishWork(videoWork);
                    }
                });
                break;
        }
    }

    private void updatePaths(MergeWork mergeWork) {
        // For example, path "/rec/" and date "x7" give "/rec/x7_local". The path must end with a
        // separator, because the date is appended directly.
        localAudioPath = mergeWork.path + mergeWork.date + "_local";
        remoteAudioPath = mergeWork.path + mergeWork.date + "_remote";
        outputAudioPath = mergeWork.path + mergeWork.date + "_output";
        videoPath = mergeWork.path + mergeWork.date + "_video";
    }

    private void mergeAudio(String localAudioInput, String remoteAudioInput, String audioOutput, MergeCallback callback) {
        // The amix filter mixes the two WAV files into one; duration=longest makes the result as
        // long as the longer input.
        String command[] = { "-i", localAudioInput + ".wav", "-i", remoteAudioInput + ".wav",
                "-strict", "-2", "-filter_complex", "amix=inputs=2:duration=longest", audioOutput + ".wav"};
        try {
            ffmpeg.execute(command, new AudioFFmpegExecuteResponseHandler(callback));
        } catch (FFmpegCommandAlreadyRunningException e) {
            Timber.e(Log.getStackTraceString(e));
            callback.onFailure();
        }
    }

    private void mergeVideo(String audioInput,String videoInput, String videoOutput, MergeCallback callback) {
        Timber.d("mergeVideo output: " + videoOutput);
        // Stream copy with explicit maps: video is taken from input 0 and audio from input 1, with
        // no re-encoding. Any audio already in the video file is dropped.
        String command[] = {"-i", videoInput + ".mp4", "-i", audioInput + ".m4a", "-codec", "copy",
                "-map","0:v", "-map","1:a", videoOutput + ".mp4"};
        try {
            ffmpeg.execute(command, new VideoFFmpegExecuteResponseHandler(callback));
        } catch (FFmpegCommandAlreadyRunningException e) {
            Timber.e(Log.getStackTraceString(e));
            callback.onFailure();
        }
    }


    private void pcmToWav(String outputFiles, final MergeCallback callback) {
        // Reads raw signed 16-bit little-endian mono PCM at 48 kHz, so the recording must be in
        // exactly that format. For example, "/rec/x7_local.pcm" becomes "/rec/x7_local.wav".
        String command[] = {"-f", "s16le", "-ar", "48k", "-ac", "1",
                "-i", outputFiles + ".pcm", outputFiles + ".wav"};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess();
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFailure(String message) {
                    Timber.e(message);
                    callback.onFailure();
                }

                @Override
                public void onStart() {
                    Timber.d("on PcmAudioToM4a start");
                }

                @Override
                public void onFinish() {
                    Timber.d("on PcmAudioToM4a finished. " + outputFiles);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Timber.e(Log.getStackTraceString(e));
            callback.onFailure();
        }
    }
    
    private void wavToM4a(String outputFiles, final MergeCallback callback) {
        // Encodes the mixed "_output.wav" to AAC in "_output.m4a", which step 4 then muxes into
        // the video.
        String command[] = {"-i", outputFiles + ".wav",
                "-strict", "-2",
                "-c:a", "aac", outputFiles + ".m4a"};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String message) {
                    Timber.e(message);
                    callback.onFailure();
                }

                @Override
                public void onStart() {
                    Timber.d("on wavToM4a start");
                }

                @Override
                public void onFinish() {
                    Timber.d("on wavToM4a finished. " + outputFiles);
                }

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Timber.e(Log.getStackTraceString(e));
            callback.onFailure();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        HandlerThread thread = new HandlerThread(MediaMergeService.class.getSimpleName());
        thread.start();
        handler = new ServiceHandler(this, thread.getLooper());

        ffmpeg = FFmpeg.getInstance(this);
        try {
            // onFinish sets binaryLoaded. It runs after onFailure as well, so step 21 can proceed
            // even when onFailure has already called stopSelf.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    Timber.e("on LoadBinary failure");
                    MediaMergeService.this.stopSelf();
                }

                @Override
                public void onFinish() {
                    Timber.d("on LoadBinary finish");
                    binaryLoaded = true;
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Timber.e(Log.getStackTraceString(e));
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        // Quitting the looper discards any pending messages, including the delayed 500 ms retry
        // from step 21.
        handler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras feed updatePaths and deleteFiles by string concatenation.
        String path = intent.getStringExtra("path");
        String date = intent.getStringExtra("date");
        MergeWork work = new MergeWork(path, date);

        synchronized (MediaMergeService.class) {
            workQueue.add(work);
            // A size of 1 means nothing else is running; any other job waits for finishWork to
            // start it.
            if (workQueue.size() == 1) {
                Timber.d("Receive first merge work.");
                updatePaths(work);
                Message message = handler.obtainMessage(21, work);
                handler.sendMessage(message);
            } else {
                Timber.d("Wait another merge work finish.");
            }
        }

        // If the process is killed, the service is not restarted, and the jobs still in the queue
        // are lost.
        return START_NOT_STICKY;
    }

    private interface MergeCallback {
        void onSuccess();
        void onFailure();
    }
    
    private static class ServiceHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the service alive. Once it has been
         * collected, messages are silently dropped.
         */
        private final WeakReference<MediaMergeService> service;

        ServiceHandler(MediaMergeService service, Looper looper) {
            super(looper);
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaMergeService service = this.service.get();
            if(service != null) {
                service.handleWorkMessage(msg);
            }
        }
    }

    /**
     * An immutable pair holding a directory prefix and a date token, from which updatePaths
     * derives every intermediate file name.
     */
    private class MergeWork implements Serializable {
        final String path;
        final String date;

        MergeWork(String path, String date) {
            this.path = path;
            this.date = date;
        }
    }

    private class AudioFFmpegExecuteResponseHandler extends ExecuteBinaryResponseHandler {
        private final MergeCallback callback;

        AudioFFmpegExecuteResponseHandler(MergeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(String message) {
            Timber.e(message);
            callback.onFailure();
        }

        @Override
        public void onStart() {
            Timber.d("on MergeAudio start");
        }

        @Override
        public void onFinish() {
            Timber.d("on MergeAudio finished.");
        }

        @Override
        public void onSuccess(String message) {
            callback.onSuccess();
        }
    }

    private class VideoFFmpegExecuteResponseHandler extends ExecuteBinaryResponseHandler {
        private final MergeCallback callback;

        VideoFFmpegExecuteResponseHandler(MergeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(String message) {
            Timber.e("onFailure: " + message);
            callback.onFailure();
        }

        @Override
        public void onStart() {
            Timber.d("on MergeVideo start");
        }

        @Override
        public void onFinish() {
            Timber.d("on MergeVideo finished.");
        }

        @Override
        public void onSuccess(String message) {
            callback.onSuccess();
        }
    }

}
