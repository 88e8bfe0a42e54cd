/*
 * Declares the Java side of a native library. Every method is a static native call into the
 * library loaded below, and the class holds no state of its own.
 */
package com.media.zatashima.studio.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.media.zatashima.studio.model.BitmapInfo;

import java.util.ArrayList;

public class Encoder {

	static {
		// Runs once, when the class is first initialized, so the library is present before any
		// native method is called. If the library is missing, initialization throws
		// UnsatisfiedLinkError.
		System.loadLibrary("zatashima_en");
	}
	
	public static native int process(Context context, String path, String output, int cWidth, boolean isFlipH, boolean isAutoRevert, float contrast, int degree, boolean isBoom,
			int option);

	public static native int processV(Context context, String path, String output, int cWidth, boolean isFlipH, boolean isAutoRevert, float contrast, int degree,
			boolean isBoom, int option, int speed);

	public static native int compress(Context context, String src, String dest, int width);

	public static native boolean checkLicense(Context context);

	public static native void init(Context context);

	public static native int getAuthKey(Context context);

	/**
	 * The native side binds to this exact parameter list, so adding, removing or retyping a
	 * parameter needs a matching native change.
	 */
	public static native int encode(Context context, ArrayList<BitmapInfo> list, int pMode, int pFps, String pDes, Bitmap pFrameImg, Bitmap pCtrlImg, Bitmap pDonImg,
			Bitmap pCurrentFrameImg, Point out1, Point out2, Point out3, Point out4, ArrayList txtBmp, float[] fVidProperty, int aSampleRate, int aOutTotalSize, int aOutStartIndex,
			int aRotation, float pSpeed, int needEffectCount, boolean isReverse, int totalSpeed, boolean isFunDo, boolean isSound);

}
