package com.media.zatashima.studio.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the ffmpeg program (a bare name is looked up on PATH). Element 0 of every command is the
 * auth key and is not passed on. Commands run side by side, each on its own thread; only a command
 * equal to one still running is refused. Listeners are called on the main thread.
 */
public class FFmpegRunner {
    public static String program = "ffmpeg";
    private static FFmpegRunner instance;
    private final Set<List<String>> running = new HashSet<>();

    public static synchronized FFmpegRunner getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegRunner();
        }
        return instance;
    }

    private static boolean isInstalled() {
        if (program.contains("/")) {
            return new File(program).canExecute();
        }
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, program).canExecute()) {
                return true;
            }
        }
        return false;
    }

    public void loadBinary(FFmpegStateListener listener) throws FFmpegNotSupportedException {
        boolean installed = isInstalled();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart();
            if (installed) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
            listener.onFinish();
        });
    }

    public void execute(String[] cmd, FFmpegOutputListener listener) throws FFmpegCommandAlreadyRunningException {
        List<String> args = new ArrayList<>(Arrays.asList(cmd).subList(Math.min(1, cmd.length), cmd.length));
        synchronized (running) {
            if (!running.add(args)) {
                throw new FFmpegCommandAlreadyRunningException();
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(listener::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            Process process = null;
            try {
                List<String> argv = new ArrayList<>(args);
                argv.add(0, program);
                process = new ProcessBuilder(argv).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                // ffmpeg ends its progress lines with '\r', so both '\r' and '\n' end a line.
                StringBuilder line = new StringBuilder();
                for (int c = in.read(); ; c = in.read()) {
                    if (c == -1 || c == '\n' || c == '\r') {
                        if (line.toString().trim().length() > 0) {
                            String text = line.toString();
                            output.append(text).append('\n');
                            handler.post(() -> listener.onProgress(text));
                        }
                        line.setLength(0);
                        if (c == -1) {
                            break;
                        }
                    } else {
                        line.append((char) c);
                    }
                }
                success = process.waitFor() == 0;
            } catch (Exception e) {
                output.append(e).append('\n');
            } finally {
                if (process != null) {
                    process.destroy();
                }
                synchronized (running) {
                    running.remove(args);
                }
            }
            String result = output.toString();
            boolean ok = success;
            handler.post(() -> {
                if (ok) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure(result);
                }
                listener.onFinish();
            });
        }).start();
    }
}
