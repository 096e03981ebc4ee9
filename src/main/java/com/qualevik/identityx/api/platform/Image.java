/*
 * Bitmap and camera-frame conversions: NV21 YUV to Bitmap through JPEG, Bitmap to NV21 bytes,
 * scaling, mirroring and rotating, and JPEG compression. getNV21, and so bitmapToYuv, and
 * bitmapToJpg recycle the Bitmap they are given, so the caller must not use it afterwards;
 * toByteArray does not. The byte-array rotate and resizeAndRotate return their input unchanged.
 */
package com.qualevik.identityx.api.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class Image
{

	// YUV image -> JPG image
	public static Bitmap YuvToJpg(byte[] picture, int inputWidth, int inputHeight, int compressionRate)
	{
		YuvImage image = new YuvImage(picture, ImageFormat.NV21, inputWidth, inputHeight, null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Rect rect = new Rect(0, 0, inputWidth, inputHeight);
		image.compressToJpeg(rect, compressionRate, baos);
		byte[] output = baos.toByteArray();
		return BitmapFactory.decodeByteArray(output, 0, output.length);
	}
	
	// Bitmap -> YUV (NV21) bytes
	public static byte[] bitmapToYuv(Bitmap bmp)
	{
		byte[] ret = null;
		if(bmp != null)
		{
			ret = getNV21(bmp.getWidth(),bmp.getHeight(),bmp);	
		}
		return ret;
	}


	/**
	 * Output is width*height*3/2 bytes: for 4×2 that is 8 luma bytes followed by 4 chroma bytes.
	 */
	static byte[] getNV21(int inputWidth, int inputHeight, Bitmap bmp)
	{
		int [] argb = new int[inputWidth * inputHeight];
		bmp.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
		byte [] yuv = new byte[inputWidth*inputHeight*3/2];
		encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
		bmp.recycle();
		return yuv;
	}

	/**
	 * Y is written for every pixel from the start of the buffer. Interleaved V then U pairs are
	 * written from frameSize onward for pixels on even rows whose running index is even. Values
	 * use integer arithmetic shifted right by 8 and are clamped to 0–255.
	 */
	static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height)
	{
		final int frameSize = width * height;
		int yIndex = 0, uvIndex = frameSize;
		int a, R, G, B, Y, U, V;
		int index = 0;
		for (int j = 0; j < height; j++) {		
			for (int i = 0; i < width; i++) 
			{
				a = (argb[index] & 0xff000000) >> 24; // a is not used  obviously
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
				if (j % 2 == 0 && index % 2 == 0) { 
					yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
					yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
				}
				index ++;
			}
		}
	}

	public static Bitmap resizeAndRotate(Bitmap bitmap, int width, int height, float degrees)
	{
		return resizeAndRotate(bitmap, width, height, degrees, false);
	}

	/**
	 * Scales only when the target size differs; for example 640×480 to 320×240 scales both axes by
	 * 0.5. preScaleX mirrors horizontally before the scale, and rotation is applied after it only
	 * for positive degrees. Returns null for a null bitmap.
	 */
	public static Bitmap resizeAndRotate(Bitmap bitmap, int width, int height, float degrees, boolean preScaleX)
	{
		Bitmap result = null;
		
		if(bitmap != null)
		{
	        Matrix mtx = new Matrix();

	        int bWidth = bitmap.getWidth();
	        int bHeight = bitmap.getHeight();

	        if((width != bWidth) || (height != bHeight))
	        {
		        float scaleWidth = ((float) width) / bWidth;
		        float scaleHeight = ((float) height) / bHeight;
	        	mtx.postScale(scaleWidth, scaleHeight);
	        }
	        
	        if(preScaleX)
	        {
	        	mtx.preScale(-1, 1);
	        }

			if(degrees > 0) 
			{
				mtx.postRotate(degrees);
			}
			
			result = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, mtx, true);

		}
		
		return result;
	}
	
		
	/**
	 * Recycles bmp after compressing it, unlike toByteArray.
	 */
	public static byte[] bitmapToJpg(Bitmap bmp, int percent)
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, percent, bos);
		bmp.recycle();
		return bos.toByteArray();
	}

	public static Bitmap resize(Bitmap bitmap, int width, int height)
	{
		return resizeAndRotate(bitmap, width, height, 0);
 	}

	public static byte[] toByteArray(Bitmap bitmap, int percent)
	{
  		byte[] result = null;
  		if(bitmap != null)
  		{
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.JPEG, percent, bos);
    		result = bos.toByteArray();
  		}
  		return result;
 	}
	
	// TO DO
	public static byte[] rotate(byte[] buffer, int angle)
	{
		return buffer;
	}

	// TO DO
	public static byte[] resizeAndRotate(byte[] picture, int width, int height, int degrees)
	{
		return picture;
	}
	
  	/**
  	 * Always recompresses to JPEG at the given quality, scaling first only when the decoded size
  	 * differs from the target. If decoding or compressing throws, the original data is returned
  	 * unchanged.
  	 */
  	public static byte[] resize(byte[] data, int width, int height, int percent)
 	{
  		try
  		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();

			if((bitmap.getWidth() == width) && (bitmap.getHeight() == height))
			{
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, percent, bos);
			}
			else
			{
				Log.d("IdentityX", "Scaling image...");
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

				Log.d("IdentityX", "Compressing image...");
	    		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, percent, bos);
			}
			
    		data = bos.toByteArray();
  		}
  		catch(Exception e)
  		{
  			Log.d("IdentityX", "Image size: " + (data == null? 0 : data.length)); 
  		}

  		return data;
 	}
	
}
