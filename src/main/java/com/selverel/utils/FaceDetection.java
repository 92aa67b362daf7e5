package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.Log;

import com.selverel.geometry.FloatRect;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.Preconditions;

public class FaceDetection {
    @SuppressWarnings("unused")
    private static final String TAG = FaceDetection.class.getSimpleName(); 
    
    /**
     * If the bitmap width is not a multiple of 4,
     * recreate bitmap with correct width,
     * always in 565 format
     * @param source - bitmap to process.
     * @return fixed bitmap.
     */
    public static Bitmap prepareForDetection(Bitmap source) {
        Bitmap dest = null;
        // "& 3" is non-zero exactly when the width isn't a multiple of 4.
        if ((source.getWidth() & 3) != 0 ) { 
            int newWidth = source.getWidth() & ~3; // round down.
            int newHeight = source.getHeight() & ~3; // round down.

            // the face detector needs a width that is a multiple of 4.
            Preconditions.checkArgument(newWidth % 4 == 0, "Width not multiple of 4: "+newWidth);
            Preconditions.checkArgument(newWidth > 0, "Width not > 0: " + newWidth);
            
            dest = BitmapUtils.createBitmap(newWidth, source.getHeight(), Bitmap.Config.RGB_565);
            
            final Canvas canvas = new Canvas(dest);
            // Drawing at (0,0) onto the narrower bitmap crops the right edge rather than scaling.
            canvas.drawBitmap(source, 0, 0, null);
            return dest; 
        }
        
        return BitmapUtils.convertBitmap(source, Bitmap.Config.RGB_565); 
    }
    
    private static final int FACE_DETECT_TRIES = 2; 
    /**
     * Finds up to maxFaces faces in the bitmap.
     * @return the found faces, or null if none were found or memory ran out.
     */
    public static Face[] findFaces(Bitmap source, int maxFaces){
        Bitmap prepared = null;
        // Tries up to FACE_DETECT_TRIES times, asking for garbage collection after each
        // OutOfMemoryError. The loop stops as soon as a prepared bitmap exists.
        for (int i = 0; i < FACE_DETECT_TRIES && prepared == null; i++) {
            try {
                 prepared = prepareForDetection(source);
            } catch (OutOfMemoryError oom) 
            {
                prepared = null;
                System.gc(); // free memory before the next try
            }
        }
        
        if (prepared == null) 
        {    
            Log.e(TAG, "Out of memory detected. " + DeviceInfo.getMemoryClassMb() + " / " + DeviceInfo.getMaxHeapMb());
            return null; 
        }
        
        final FaceDetector fd = new FaceDetector(prepared.getWidth(), prepared.getHeight(),maxFaces);
        
        // The detector fills slots from index 0 in order, so only the first actualFaces entries
        // are non-null.
        final Face[] facesArray = new Face[maxFaces];
        final int actualFaces = fd.findFaces(prepared, facesArray);
        
        // The prepared bitmap is recycled once detection is done, so it must not be used after
        // this point.
        prepared.recycle();
        if (actualFaces == 0) {
            return null;            
        } else if (maxFaces == actualFaces) {
            return facesArray;
        }
        
        Face[] res = new Face[actualFaces]; 
        for (int i = 0; i < actualFaces; i++) {
            res[i] = facesArray[i];
        }
        return res;
    }
    
    
    public static Face findFirstFace(Bitmap source) {
        // findFaces returns either null or at least one face, so faces[0] is present here.
        final Face faces[] = findFaces(source, 1);
        if (faces != null) {
            return faces[0];
        } else {
            return null;
        }
    }
    
    /**
     * @param source - bitmap to process
     * @return - rectangle comprising entire face (generated)
     */
    public static FloatRect findFirstFaceRect(Bitmap source) {
        return toFaceRect(findFirstFace(source));
    }
    
    public static FloatRect[] findFaceRects(Bitmap source, int maxFaces) {
        Face[] faces = findFaces(source, maxFaces);
        if (faces==null||faces.length==0) return null;
    	FloatRect[] rects = new FloatRect[faces.length];
    	for (int i=0; i<rects.length; i++) {
    		rects[i]=toFaceRect(faces[i]);
    	}
    	return rects;
    }
    
    public static FloatRect[] findAllFaceRects(Bitmap source) {
        // 64 is the most faces this helper will search for.
        Face[] faces = findFaces(source, 64);
        if (faces==null||faces.length==0) return null;
    	FloatRect[] rects = new FloatRect[faces.length];
    	for (int i=0; i<rects.length; i++) {
    		rects[i]=toFaceRect(faces[i]);
    	}
    	return rects;
    }
    
    
    private static double FACE_WIDTH_EYE_DISTANCE_PROPORTION = 1.6;
    private static double FACE_TOP_OFFSET_PROPORTION = 0.7;
    
    /**
     * Builds a 3:4 box from the eye distance. For example, eyes 100 px apart give a width of 160,
     * left = mid.x - 80, top = mid.y - 70, and a height of about 213.3. A null face gives null.
     */
    public static FloatRect toFaceRect(Face face) {
    	if (face==null) return null;
		FloatRect rect = new FloatRect();
		PointF faceMidPoint = new PointF();
		face.getMidPoint(faceMidPoint);
		
		final float eyeDist =  face.eyesDistance();  
		final  float widthProportion = (float) FACE_WIDTH_EYE_DISTANCE_PROPORTION;
		
		final float width = eyeDist * (float) widthProportion;

		rect.left = faceMidPoint.x - width / 2;
		rect.top = faceMidPoint.y - eyeDist * (float) FACE_TOP_OFFSET_PROPORTION;
		rect.width = width;
		rect.height =  rect.width * 4.0f / 3.0f;
		return rect;
	}

        /**
     * Method to draw the face rectangle on the destination bitmap.
     * Currently for debugging only.
     * @param dst - bitmap to draw on.
     * @param rect - face rectangle
     */
    public static void drawFaceRect(Bitmap dst, FloatRect rect) {
        final Canvas canvas = new Canvas(dst);
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // The colour is ARGB: semi-transparent green.
        paint.setColor(0x7700FF00);
        canvas.drawRect(rect.left,rect.top, rect.getRight(), rect.getBottom(), paint);
    }
}
