package com.media.zatashima.studio.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GIF optimiser: runs the gifsicle program (a bare name is looked up on PATH) with the arguments
 * AppUtils.buildGifsicleParams makes, and waits for it.
 */
public class FfmpegCompressor {
    public static String program = "gifsicle";

    /**
     * Returns gifsicle's exit code, or -1 when it cannot run. A leading program name in args, as
     * in a C argv, is skipped.
     */
    public static int Compress(Context context, String[] args) {
        if (args == null) {
            return -1;
        }
        List<String> argv = new ArrayList<>(Arrays.asList(args));
        if (!argv.isEmpty() && "gifsicle".equals(argv.get(0))) {
            argv.remove(0);
        }
        // A frame selection ("#-1-0") reorders frames; on optimised input (frames that keep only
        // what changed) that leaves holes unless the inputs are unoptimised first.
        if (argv.stream().anyMatch(a -> a.startsWith("#"))) argv.add(0, "--unoptimize");
        argv.add(0, program);
        Process process = null;
        try {
            process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            StringBuilder output = new StringBuilder();
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                output.append(new String(buffer, 0, n));
            }
            int code = process.waitFor();
            if (code != 0) {
                AppUtils.logDebug("FfmpegCompressor", output.toString());
            }
            return code;
        } catch (Exception e) {
            AppUtils.logException(e);
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
