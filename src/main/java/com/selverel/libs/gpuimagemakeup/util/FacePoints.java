/*
 * Stores 25 face landmark points in one flat array, split by fixed offsets into left eye, right
 * eye, left brow, right brow, mouth and nose. It also keeps two eye regions (a center and an
 * integer size) and a four-int bounds box. Points come from a plist model entry, a binary stream,
 * direct setters or estimates built from other features. The feature getters return fresh arrays,
 * so the estimators compute into those arrays and then write the result back through setPoints.
 * Bounds, path and scale helpers read the points to fill Android RectF and Path objects, while
 * scale, translate and clampToSize move points and eye centers together.
 */
package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.geometry.FloatRect;
import com.selverel.geometry.PointArrays;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.data.PlistParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the feature points of a face (eyes, brows, mouth and nose) together
 * with the eye regions and the face bounds.
 */
public class FacePoints implements Serializable {
    /**
     * Log tag used by save and loadModel.
     */
    final String tag = FacePoints.class.getSimpleName();
    
        public static final int EYE_POINT_COUNT = 4;
        public static final int BROW_POINT_COUNT = 3;
        public static final int MOUTH_POINT_COUNT = 7;
        public static final int NOSE_POINT_COUNT = 4;
        
        /* Read from the model; when false the nose points are
         * re-estimated from the mouth points.
         */
        private boolean enabled = false;
        
        /**
         * 4*2 + 3*2 + 7 + 4 = 25. This count sizes every point array here and is the length that
         * copyFrom, setPointStrings and load require.
         */
        private int pointCount = EYE_POINT_COUNT * 2
                        + BROW_POINT_COUNT * 2
                        + MOUTH_POINT_COUNT + NOSE_POINT_COUNT;
                
        /**
         * Slot layout in facePoints: left eye 0..3, right eye 4..7, left brow 8..10, right brow
         * 11..13, mouth 14..20, nose 21..24.
         */
        public static final int LEFT_EYE_OFFSET = 0;
        public static final int RIGHT_EYE_OFFSET = LEFT_EYE_OFFSET + EYE_POINT_COUNT;
        public static final int LEFT_BROW_OFFSET = RIGHT_EYE_OFFSET + EYE_POINT_COUNT;
        public static final int RIGHT_BROW_OFFSET = LEFT_BROW_OFFSET + BROW_POINT_COUNT;
        public static final int MOUTH_OFFSET = RIGHT_BROW_OFFSET + BROW_POINT_COUNT;
        public static final int NOSE_OFFSET = MOUTH_OFFSET + MOUTH_POINT_COUNT;
        public static final int PAIR_SIZE = 2;
        private static final long serialVersionUID = 1L;
        
        /**
         * Allocated once in the constructor and never replaced; every setter writes into these
         * existing vectors.
         */
        private Vector2D[] facePoints;
        /**
         * Index 0 is the left eye region and index 1 the right, matching every boolean "left"
         * accessor below.
         */
        private EyeRegion[] eyes;
        /**
         * Read as left, top, right, bottom by getBounds. It is written only by setBounds and is
         * not carried by copyFrom, scale or translate.
         */
        private int[] bounds;
        
        /**
         * An eye region made of a center point and an integer size; its size is set as a radius by
         * updateEyeBounds.
         */
        public static class EyeRegion implements Serializable {
                private static final long serialVersionUID = 1L;
                public Vector2D center;
                public int size;
                public EyeRegion() {
                        this(0, 0, 0);
                }
                public EyeRegion(int x, int y, int s) {
                        center = new Vector2D(x, y);
                        size = s;
                }
                public void copyFrom(EyeRegion other) {
                        center.setFrom(other.center);
                        size = other.size;
                }
                public void scale(float factor) {
                        center.scale(factor);
                        // The compound assignment casts back to int, so a size of 15 scaled by 1.5
                        // becomes 22, not 22.5.
                        size *= factor;
                }
                public void translate(float x, float y) {
                        center.translate(x, y);
                }
                /**
                 * The new region builds its own center vector in its constructor, and copyFrom
                 * only sets its values, so the copy's center is a separate object from this one.
                 */
                public EyeRegion copy() {
                        EyeRegion rv = new EyeRegion();
                        rv.copyFrom(this);
                        return rv;
                }
        }
        
        
        public FacePoints() {
                // Every slot gets a vector up front so that set and setFrom can write into it.
                // eyes has EYE_POINT_COUNT/2 = 2 entries, one per eye.
                facePoints = new Vector2D[pointCount];
                PointArrays.allocate(facePoints);
                eyes = new EyeRegion[EYE_POINT_COUNT / 2];
                eyes[0] = new EyeRegion();
                eyes[1] = new EyeRegion();
                bounds = new int[4];
                for (int i = 0; i < bounds.length; i++) {
                        bounds[i] = 0;
                }
        }
        
        /**
         * Pulls all 25 points and both eye centers into [0,width] x [0,height]. Eye sizes and the
         * bounds array are left as they are.
         */
        public void clampToSize(int width, int height) {
                clampPoints(facePoints, width, height);
                clampPoint(eyes[0].center, width, height);
                clampPoint(eyes[1].center, width, height);
        }
        /**
         * Each axis is clamped on its own. For example, (-5, 300) in a 200 x 250 area becomes (0,
         * 250).
         */
        private static void clampPoint(Vector2D vec, int width, int height) {
                if (vec.x < 0) vec.x = 0;
                if (vec.y < 0) vec.y = 0;
                if (vec.x > width) vec.x = (float)width;
                if (vec.y > height) vec.y = (float)height;
        }
        private static void clampPoints(Vector2D[] vecs, int width, int height) {
                for (Vector2D v : vecs) {
                        clampPoint(v, width, height);
                }
        }
        /**
         * Zeroes the nose slots in place; the copied array from getNose only supplies the loop
         * length.
         */
        public void clearNose() {
                Vector2D[] points = getNose();
                for (int i=0; i<points.length; i++) {
                        facePoints[i + NOSE_OFFSET].set(0,0);
                }
        }
        /**
         * Returns new vectors holding the current values, so changing them does not touch this
         * object.
         */
        public Vector2D[] copyPoints() {
                Vector2D[] newCopies = new Vector2D[pointCount];
                PointArrays.allocate(newCopies);
                for (int i = 0; i < pointCount; i++) {
                        newCopies[i].set(facePoints[i].x, facePoints[i].y);
                }
                return newCopies;
        }
        public Vector2D getPoint(int index) {
                return new Vector2D(facePoints[index]);
        }
        
        /**
         * Estimate mouth corner points below and outside the outer eye corners,
         * plus a third point between and above them.
         * @return six points; entries 0, 2 and 4 are left at zero
         */
        public Vector2D[] estimateLipPoints() {
                Vector2D[] cornerPoints = new Vector2D[6];
                cornerPoints[0] = new Vector2D();
                cornerPoints[2] = new Vector2D();
                cornerPoints[4] = new Vector2D();
                
                Vector2D[] leftEye = getLeftEye();
                Vector2D[] rightEye = getRightEye();
                
                // The average horizontal span from eye point 0 to eye point 2 over both eyes; it
                // sets every offset below.
                float fullEyeSize = (leftEye[2].x - leftEye[0].x + rightEye[2].x - rightEye[0].x)/2F;
                float halfEyeSize = fullEyeSize/2F;
                
                final float leftX = leftEye[0].x - halfEyeSize;
                final float leftY = leftEye[0].y + fullEyeSize;
                cornerPoints[1] = new Vector2D(new float[] {leftX, leftY});
                final float rightX = rightEye[2].x + halfEyeSize;
                final float rightY = rightEye[2].y + fullEyeSize;
                cornerPoints[5] = new Vector2D(new float[] {rightX, rightY});
                final float bottomX = (leftX + rightX)/2F;
                final float bottomY = (leftY + rightY)/2F - (rightX - leftX) * (5F/3F)/2F;
                cornerPoints[3] = new Vector2D(new float[] {bottomX, bottomY});
                
                return cornerPoints;
        }
        public Vector2D getEyeCenter(boolean left) {
                return left ? eyes[0].center.copy() : eyes[1].center.copy();
        }
        public int getEyeSize( boolean left ) {
            return left ? eyes[0].size : eyes[1].size;
        }
        public int getPointCount() {
                return pointCount;
        }
        /**
         * Each feature getter copies its slots into a new array with setFrom. Edits to the
         * returned points only reach this object when passed back through setPoints.
         */
        public Vector2D[] getLeftEye() {
                Vector2D[] eye = new Vector2D[EYE_POINT_COUNT];
                PointArrays.allocate( eye );
                for (int i = 0; i < EYE_POINT_COUNT; i++) {
                        eye[i].setFrom( facePoints[i + LEFT_EYE_OFFSET] );
                }
                return eye;
        }
        public Vector2D[] getRightEye() {
                Vector2D[] eye = new Vector2D[EYE_POINT_COUNT];
                PointArrays.allocate( eye );
                for (int i = 0; i < EYE_POINT_COUNT; i++) {
                        eye[i].setFrom( facePoints[i + RIGHT_EYE_OFFSET] );
                }
                return eye;
        }
        public Vector2D[] getLeftBrow() {
                Vector2D[] brow = new Vector2D[BROW_POINT_COUNT];
                PointArrays.allocate( brow );
                for (int i = 0; i < BROW_POINT_COUNT; i++) {
                        brow[i].setFrom( facePoints[i + LEFT_BROW_OFFSET] );
                }
                return brow;
        }
        public Vector2D[] getRightBrow() {
                Vector2D[] brow = new Vector2D[BROW_POINT_COUNT];
                PointArrays.allocate( brow );
                for (int i = 0; i < BROW_POINT_COUNT; i++) {
                        brow[i].setFrom( facePoints[i + RIGHT_BROW_OFFSET] );
                }
                return brow;
        }
        public Vector2D[] getMouth() {
                Vector2D[] mouth = new Vector2D[MOUTH_POINT_COUNT];
                PointArrays.allocate( mouth );
                for (int i = 0; i < MOUTH_POINT_COUNT; i++) {
                        mouth[i].setFrom( facePoints[i + MOUTH_OFFSET] );
                }
                return mouth;
        }
        public Vector2D[] getNose() {
                Vector2D[] nose = new Vector2D[NOSE_POINT_COUNT];
                PointArrays.allocate(nose);
                for (int i = 0; i < NOSE_POINT_COUNT; i++) {
                        nose[i].setFrom( facePoints[i+NOSE_OFFSET] );
                }
                return nose;
        }
        public boolean isEnabled() {
            return enabled;
        }
        /**
         * Writes the bounding box of the three brow points into rv.
         */
        public void fitBrowBounds(RectF rv, boolean left) {
                Vector2D[] brow = left ? getLeftBrow() : getRightBrow();
                FloatRect bound = new FloatRect(brow);
                bound.copyToRectF(rv);
        }
        /**
         * Rewinds the path and starts at brow point 0. Each quadTo uses the x midpoint of its two
         * ends and the y of brow point 1 as its control, so both halves arch toward the middle
         * point's height. The path is left open.
         */
        public void buildBrowPath(Path path, boolean left) {
                Vector2D[] brow = left ? getLeftBrow() : getRightBrow();
                path.rewind();
                path.moveTo(brow[0].x, brow[0].y);
                path.quadTo((brow[0].x + brow[1].x)/2, brow[1].y, brow[1].x, brow[1].y);
                path.quadTo((brow[1].x + brow[2].x)/2, brow[1].y, brow[2].x, brow[2].y);
        }
        /**
         * Takes the larger side of each eye's bounding box, then the smaller of those two values,
         * divided by 4. For eye boxes of 40x16 and 36x18, the result is min(40, 36)/4 = 9.
         */
        public float getFaceScale() {
                RectF temp = new RectF();
                
                getEyeBounds(temp, true);
                float right = Math.max(temp.width(), temp.height());
                
                getEyeBounds(temp, false);
                float left = Math.max(temp.width(), temp.height());
                
                return Math.min(left, right)/4F;
        }
        public void getEyeBounds(RectF rv, boolean isLeft) {
            Vector2D[] eye = isLeft ? getLeftEye() : getRightEye();
                FloatRect bound = new FloatRect(eye);
                bound.copyToRectF(rv);
        }
        /**
         * The union of one eye's points and the same side's brow points.
         */
        public void getEyeRegionBounds(RectF rv, boolean isLeft) {
                FloatRect bound = new FloatRect();
                Vector2D[] eye = isLeft ? getLeftEye() : getRightEye();
                Vector2D[] brow = isLeft ? getLeftBrow() : getRightBrow();
                bound.setFromPoints(eye);
                bound.expandToPoints(brow);
                bound.copyToRectF(rv);
        }
        public void getEyesBounds(RectF rv) {
                FloatRect bound = new FloatRect();
                bound.setFromPoints(getLeftEye());
                bound.expandToPoints(getRightEye());
                bound.copyToRectF(rv);
        }
        /**
         * A closed loop through the four eye points. Segments 0→1 and 1→2 take their control y
         * from point 1, and segments 2→3 and 3→0 take it from point 3. The curve therefore bulges
         * to point 1's height on one side and point 3's on the other before returning to point 0.
         */
        public void buildEyePath(Path path, boolean left) {
                Vector2D[] eye = left ? getLeftEye() : getRightEye();
                path.rewind();
                path.moveTo(eye[0].x, eye[0].y);
                path.quadTo((eye[0].x + eye[1].x)/2, eye[1].y, eye[1].x, eye[1].y);
                path.quadTo((eye[1].x + eye[2].x)/2, eye[1].y, eye[2].x, eye[2].y);
                path.quadTo((eye[2].x + eye[3].x)/2, eye[3].y, eye[3].x, eye[3].y);
                path.quadTo((eye[3].x + eye[0].x)/2, eye[3].y, eye[0].x, eye[0].y);
        }
        /**
         * The union of both eyes, the mouth and any brow that has a non-zero point; the result
         * goes into source.
         */
        public void getFeatureBounds(RectF source) {
                FloatRect bound = new FloatRect();
                bound.setFromPoints(getLeftEye());
                Vector2D[] leftBrow = getLeftBrow();
                // A brow whose points are all zero, as reported by PointArrays.allZero, is skipped
                // so that it cannot stretch the box out to the origin.
                if (!PointArrays.allZero(leftBrow)) {
                        bound.expandToPoints(leftBrow);
                }
                bound.expandToPoints(getRightEye());
                Vector2D[] rightBrow = getRightBrow();
                if (!PointArrays.allZero(rightBrow)) {
                        bound.expandToPoints(rightBrow);
                }
                bound.expandToPoints(getMouth());
                bound.copyToRectF(source);
        }
        /**
         * A new Rect is made on each call from the four values last given to setBounds, or zeros
         * if setBounds was never called.
         */
        public Rect getBounds() {
            return new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
        }

        public void getNoseBounds(RectF rv) {
                Vector2D[] nose = getNose();
                FloatRect bound = new FloatRect(nose);
                bound.copyToRectF(rv);
        }
        /**
         * Same closed four-segment shape as buildEyePath, traced through the four nose points.
         */
        public void buildNosePath(Path path) {
                Vector2D[] nose = getNose();
                path.rewind();
                path.moveTo(nose[0].x, nose[0].y);
                path.quadTo((nose[0].x + nose[1].x)/2, nose[1].y, nose[1].x, nose[1].y);
                path.quadTo((nose[1].x + nose[2].x)/2, nose[1].y, nose[2].x, nose[2].y);
                path.quadTo((nose[2].x + nose[3].x)/2, nose[3].y, nose[3].x, nose[3].y);
                path.quadTo((nose[3].x + nose[0].x)/2, nose[3].y, nose[0].x, nose[0].y);
        }
        /**
         * Worked example: left eye box left 100, top 200, 40x20; right eye box left 200, top 200,
         * 40x20; mouth top 320. This gives left 116, top 200 + 10 = 210, right 224 and bottom 320
         * - 10 = 310. The inset on top and bottom is half the mean eye height.
         */
        public void getFaceBounds(RectF bounds) {
                RectF eye = new RectF();
                getEyeBounds(eye, true);
                RectF eye2 = new RectF();
                getEyeBounds(eye2, false);
                
                RectF mouth = new RectF();
                getMouthBounds(mouth);
                bounds.left = (float)(eye.left + (eye.width() * 0.4F));
                bounds.top = (0.5F * (eye.height() + eye2.height()) * 0.5F + (eye.top + eye2.top)/2F);
                bounds.right = (float)(eye2.left + (eye2.width() * 0.6F));
                bounds.bottom = mouth.top - 0.5F * (eye.height() + eye2.height())*0.5F;
        }
        public void getMouthBounds(RectF rv) {
                Vector2D[] mouth = getMouth();
                FloatRect bound = new FloatRect(mouth);
                bound.copyToRectF(rv);
        }
        /**
         * Curves run from mouth point 0 through points 1 to 5, then a straight line goes to point
         * 6 and a curve returns to point 0. The 1→2 control x lies two thirds of the way toward
         * point 2, and the 2→3 control x lies one third of the way from point 2, which pulls the
         * curve toward point 2's x.
         */
        public void buildMouthPath(Path path) {
                Vector2D[] mouth = getMouth();
                path.rewind();
                path.moveTo(mouth[0].x, mouth[0].y);
                path.quadTo((mouth[0].x + mouth[1].x)/2, mouth[1].y, mouth[1].x, mouth[1].y);
                path.quadTo((mouth[1].x + 2*mouth[2].x)/3, mouth[1].y, mouth[2].x, mouth[2].y);
                path.quadTo((2*mouth[2].x + mouth[3].x)/3, mouth[3].y, mouth[3].x, mouth[3].y);
                path.quadTo((mouth[3].x + mouth[4].x)/2, mouth[3].y, mouth[4].x, mouth[4].y);
                path.quadTo((mouth[4].x + mouth[5].x)/2, mouth[5].y, mouth[5].x, mouth[5].y);
                path.lineTo(mouth[6].x, mouth[6].y);
                path.quadTo((mouth[6].x + mouth[0].x)/2, mouth[6].y, mouth[0].x, mouth[0].y);
        }

        /**
         * Scales all points, both eye centers and both eye sizes (each size truncated to int);
         * bounds is not scaled.
         */
        public void scale(float scalar) {
                PointArrays.scale(facePoints, scalar);
                eyes[0].scale(scalar);
                eyes[1].scale(scalar);
        }
        /**
         * Throws before copying anything if the point counts differ. Copies points, enabled and
         * eye regions but not bounds, so copy() returns an object with zero bounds.
         */
        public void copyFrom(FacePoints other) {
                if (pointCount != other.pointCount) {
                        throw new IllegalArgumentException("Total number of face points should be the same.");
                }
                for (int i = 0; i < pointCount; i++) {
                        facePoints[i].setFrom(other.facePoints[i]);
                }
                this.enabled = other.enabled;
                eyes[0].copyFrom(other.eyes[0]);
                eyes[1].copyFrom(other.eyes[1]);
        }
        /**
         * The length is checked before any write, so a wrong count leaves all points unchanged.
         * Each entry is parsed by Vector2D.setFromString into the matching slot.
         */
        public void setPointStrings(String[] entries) {
                if (entries.length != pointCount) {
                        throw new RuntimeException("FacePoints object expects "+pointCount+" face points but received "+entries.length);
                }
                for (int i=0; i<pointCount; i++) {
                    facePoints[i].setFromString( entries[i] );
                }
        } 
        public void setPointString(String entry, int index) {
                facePoints[index].setFromString( entry );
        }
        public void setPoint(Vector2D point, int index) {
                facePoints[index].setFrom( point );
        }
        /**
         * Copies source[0..count) into slots start..start+count-1. There is no range check beyond
         * the array accesses themselves.
         */
        public void setPoints(Vector2D[] source, int start, int count) {
                for (int i = 0; i < count; i++) {
                        setPoint(source[i], start + i);
                }
        }
        public void setEnabled(boolean isEnabled) {
            enabled = isEnabled;
        }
        public void setEye(Vector2D point, int radius, boolean left) {
                setEye(point.x, point.y, radius, left);
        }
        
        /**
         * Sets the size first, then the center, on the region chosen by left.
         */
        public void setEye(float x, float y, int radius, boolean left) {
                setEyeSize(radius, left);
                setEyeCenter(x, y, left);
        }
        
        public void setEyeCenter(float x, float y, boolean left) {
                if (left) {
                eyes[0].center.x = x;
                eyes[0].center.y = y;
                } else {
                    eyes[1].center.x = x;
                    eyes[1].center.y = y;
                }
        }
    
        public void setEyeSize(int size, boolean left) {
                if (left) {
                    eyes[0].size = size;
                } else {
                    eyes[1].size = size;
                }
        }
        
        /**
         * Shifts everything so the rect's top-left corner becomes the origin, then clamps to the
         * rect's width and height. Clamping before translating would test the old coordinates. The
         * bounds array is not changed here.
         */
        public void setBoundsFromRect(Rect bounds) {
                translate(-bounds.left, -bounds.top);
                clampToSize(bounds.width(), bounds.height());
        }
        public void translate(float dx, float dy) {
        for (Vector2D p: facePoints) {
            p.translate(dx, dy);
        }
        this.eyes[0].translate(dx, dy);
        this.eyes[1].translate(dx, dy);
    }
    /**
     * Writes 25 float x/y pairs, the enabled flag, then x, y and size for the left eye followed by
     * the right eye. Every coordinate and size is multiplied by scale first; sizes are rounded, so
     * 15 at scale 0.5 is written as round(7.5) = 8.
     */
    public void save(DataOutputStream out, float scale) throws IOException {
        if (out == null) {
            throw new NullPointerException("Output Data stream is null.");
        }
        
        Log.d( tag, "Save face points " + facePoints[0].x + " x " + facePoints[0].y );
        for (int i = 0; i < facePoints.length; i++) {
            out.writeFloat(facePoints[i].x * scale);
            out.writeFloat(facePoints[i].y * scale);
        }
        
        out.writeBoolean(enabled);
        out.writeFloat(eyes[0].center.x * scale);
        out.writeFloat(eyes[0].center.y * scale);
        out.writeInt(Math.round(eyes[0].size*scale));
        out.writeFloat(eyes[1].center.x * scale);
        out.writeFloat(eyes[1].center.y * scale);
        out.writeInt(Math.round(eyes[1].size*scale));
    }
    
    /**
     * Reads the same layout that save writes, without applying any scale. A stream that ends early
     * makes DataInputStream throw EOFException after earlier slots have already been overwritten.
     */
    public void load(DataInputStream in) throws IOException {
        if (in == null) {
            throw new IOException("Input Data stream is null.");
        }    
        float x, y;
        for (int i = 0; i < pointCount; i++) {
            x = in.readFloat();
            y = in.readFloat();
            facePoints[i].set(x, y);
        }
        
        enabled = in.readBoolean();
        // Java evaluates arguments left to right, so the reads take x, y and size in the order
        // save wrote them.
        setEye(in.readFloat(), in.readFloat(), in.readInt(), true);
        setEye(in.readFloat(), in.readFloat(), in.readInt(), false);
        
    }
        
        /**
         * model is an index into the top-level plist array. It returns false for a negative index
         * or content that cannot be parsed, and true once that entry has been applied.
         */
        public boolean loadModel( String content, int model ) {
            boolean rv = false;
            
            if ( model < 0 ) {
                Log.e( tag, "Model index out of bound: " + model );
                return rv;
            }
            
            ArrayList<Object> arr = PlistParser.parseArray(content);
            if ( arr == null ) {
                Log.e( tag, "Could not parse plist: " + content );
                return rv;
            }
            
            applyPlistEntries((ArrayList<Object>) arr.get( model ));
            rv = true;
        
            return rv;

        }
        /**
         * Entry layout: index 0 is not read, indices 1..25 are point strings for slots 0..24, and
         * index 26 is the enabled flag.
         */
        private void applyPlistEntries(ArrayList<Object> entries) {
            // get face points; each entry is wrapped in one character on both ends
            for ( int i=1; i <= 25; i++ ) {
                String pointString = entries.get( i ).toString();
                // Removes the first and last character before parsing.
                setPointString( pointString.substring( 1, pointString.length()-1 ), i-1 );
            }

            // Boolean.parseBoolean returns true only for the text "true" in any letter case;
            // anything else turns enabled off.
            setEnabled( Boolean.parseBoolean( entries.get( 26 ).toString() ) );

            // estimate the nose points from the mouth when not enabled
            if ( enabled == false ) {
                resetNose();
            }
            
            // The eye regions are always recomputed from the eye points just loaded, replacing any
            // earlier center and size.
            updateEyeBounds( true );
            updateEyeBounds( false );
            
            
        }
        
    /**
     * Rebuilds three brow points from the same side's eye box and writes them into the brow slots.
     * Example with an eye box of width 40 and height 16: point 0 is 4 left of and 20 above eye
     * point 0; point 1 is at eye point 1's x and 16*0.75 = 12 above it; point 2 is 4 right of and
     * 20 above eye point 2.
     */
    public void resetBrows(boolean isLeft) {
        Vector2D[] brow=null;
        Vector2D[] eye=null;
        int offset=0;

        if (isLeft) {
                brow = getLeftBrow();
                eye = getLeftEye();
                offset=LEFT_BROW_OFFSET;
        } else {
                brow = getRightBrow();
                eye = getRightEye();
                offset=RIGHT_BROW_OFFSET;
        }

        // validate eye points
        if (eye[0].x+eye[0].y == 0) {
                throw new RuntimeException("Cannot find default brow points without valid eye points");
        }

        FloatRect bound = new FloatRect( eye );

            float x = eye[0].x - bound.width*0.1f; 
            float y = eye[0].y - bound.width*0.1f*5;
            brow[0].set( x, y );
         y= eye[1].y - bound.height*0.15f*5;
            brow[1].set( eye[1].x, y );
             x= eye[2].x + bound.width*0.1f;
         y= eye[2].y  - bound.width*0.1f*5;
            brow[2].set( x, y );

        setPoints(brow, offset, brow.length);

    }
        
        public void setBrows(FloatRect eye, boolean isLeft) {
                Vector2D[] brow;
                int offset;
                if (isLeft) {
                        offset=LEFT_EYE_OFFSET;
                        brow = getLeftEye();
                } else {
                        offset=RIGHT_EYE_OFFSET;
                        brow = getRightEye();
                }
                
                // Points 0 and 2 share a y 40% of the way down the rect. Points 1 and 3 start at
                // their midpoint and are then moved apart vertically by 0.3 times (point 0 x −
                // point 2 x), in opposite directions.
                float topLeftY = eye.top + eye.height*4f/10f;
                if (isLeft) {
                brow[0].set(eye.left + eye.width/10f, topLeftY);
                brow[2].set(eye.getCenterX() - eye.width/8f, topLeftY);
                } else {
                        brow[0].set(eye.getCenterX() + eye.width/8f, topLeftY);
                        brow[2].set(eye.getRight() - eye.width/10f, topLeftY);
                }
                brow[1].setFrom(brow[0]);
                brow[1].add(brow[2]);
                brow[1].scale(0.5f);
                brow[3].setFrom(brow[1]);
                float height = (float)((brow[0].x - brow[2].x) * 0.3);
                brow[1].translate(0, height);
                brow[3].translate(0, -height);
                setPoints(brow, offset, brow.length);
        }
        
        /**
         * Builds a diamond centered on the mouth centroid. Its width is 0.8 times the span from
         * mouth point 0 to point 4, and its height is half the span from point 2 to point 5. With
         * a mouth 40 wide and 8 tall, the nose ends 16 left and right of the centroid and 2 above
         * and below it.
         */
        public void resetNose() {
                Vector2D[] mouth = getMouth();
                Vector2D[] nose = getNose();
                float x = mouth[4].x - mouth[0].x;
                float y = mouth[5].y - mouth[2].y;
                float w = (float)(0.8 * x);
                float h = (float) (0.5 * y);
                Vector2D center = centroid(mouth, 0, mouth.length);
                float cx = center.x;
                float cy = center.y;
                
                nose[0].set(cx - w/2, cy);
                nose[1].set(cx, cy - h/2);
                nose[2].set(cx + w/2, cy);
                nose[3].set(cx, cy + h/2);
                setPoints(nose, NOSE_OFFSET, nose.length);
        }
        /**
         * Sets the eye center to the middle of the eye points' bounding box, with a size of a
         * quarter of the box's longer side, truncated. A 40x18 box gives size 10.
         */
        public void updateEyeBounds(boolean left) {
                Vector2D[] eye = left ? getLeftEye() : getRightEye();
                FloatRect bounds = new FloatRect();
                bounds.setFromPoints(eye);
                
                float x = bounds.getCenterX();
                float y = bounds.getCenterY();
                int r = (int) (Math.max(bounds.width, bounds.height)/4f);
                setEye(x, y, r, left);
        }
        /**
         * Worked example with bounds at left 0, top 0, size 100x80: mouth width is 40 and height
         * 10, the left edge is 30, and the top is 76 - 10 = 66. Corners 0 and 4 land at (30, 71)
         * and (70, 71), the top points at x 43.3 and 56.7, point 2 at (50, 67.7), and the bottom
         * points at y 76.
         */
        public void setMouth(FloatRect bounds) {
                Vector2D[] mouth = getMouth();
                float w = 0.4f *bounds.width;
                float  h = bounds.height/8;

                float left = bounds.left + (bounds.width - w)/2f;
                float top = bounds.top + 0.95f *bounds.height - h;
                mouth[0].x = left;
                mouth[0].y = top + h/2;
                mouth[1].x = left + w/3f;
                mouth[1].y = top;
                mouth[2].x = left + w/2f;
                mouth[2].y = top + h/6f;
                mouth[3].x = left + 2f/3f * w;
                mouth[3].y = mouth[1].y;
                mouth[4].x = left + w;
                mouth[4].y = mouth[0].y;
                mouth[5].x = mouth[3].x;
                mouth[5].y = top + h;
                mouth[6].x = mouth[1].x;
                mouth[6].y = mouth[5].y;
                setPoints(mouth, MOUTH_OFFSET, mouth.length);
        }
        /**
         * Takes the first four values in order; any extra entries are ignored, and fewer than four
         * throws before anything is written.
         */
        public void setBounds(int[] coordinates) {
            if (coordinates.length < bounds.length) 
                throw new IllegalArgumentException("Coordinates must contain "+bounds.length + " elements or more");
            for (int i = 0; i<bounds.length; i++) {
                bounds[i] = coordinates[i];
            }
        }
        /**
         * Averages the squared distances from the centroid over points[offset..offset+length).
         * Points (0,0) and (2,0) give centroid (1,0) and a result of (1+1)/2 = 1.
         */
        public static double meanSquaredDistance(Vector2D[] points, int offset, int length) {
                Vector2D centroid= centroid(points, offset, length);
                float diff;
                int endpoint = offset + length;
                double msd = 0;
                for (int i = offset; i < endpoint; i++) {
                        diff = centroid.distanceSquared(points[i]);
                        msd += diff;
                }
                msd /= length;
                return msd;
        }
        /**
         * Sums the points in the range and divides by length.
         */
        public static Vector2D centroid(Vector2D[] points, int offset, int length) {
                Vector2D centroid = new Vector2D();
                int endpoint = offset + length;
                for (int i = offset; i < endpoint; i++) {
                        centroid.add(points[i]);
                }
                centroid.divide((float)length);
                return centroid;
        }
        /**
         * Made through copyFrom, so the copy's bounds stay at the constructor's zeros.
         */
        public FacePoints copy() {
                FacePoints rv = new FacePoints();
                rv.copyFrom(this);
                return rv;
        }
}
