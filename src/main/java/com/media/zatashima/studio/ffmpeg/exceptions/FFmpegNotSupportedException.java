package com.media.zatashima.studio.ffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

	/**
	 * An exception to indicate the device doesn't support FFmpeg.
	 *
	 *
	 */
	public FFmpegNotSupportedException(String message) {
		// The message is passed to Exception, so getMessage returns it.
		super(message);
	}
}
