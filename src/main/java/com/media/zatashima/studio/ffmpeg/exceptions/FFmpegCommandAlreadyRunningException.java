package com.media.zatashima.studio.ffmpeg.exceptions;

/**
 * A checked exception, so callers must catch it or declare it.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

	/**
	 * An exception to indicate that FFmpeg is already running.
	 *
	 */
	public FFmpegCommandAlreadyRunningException() {
	}
}
