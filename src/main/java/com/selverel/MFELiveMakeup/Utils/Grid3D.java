package com.selverel.MFELiveMakeup.Utils;

import com.selverel.libs.bitmap.Preconditions;

public class Grid3D {
    /**
     * Example: density 0.25 gives 4 divisions per side and a 5x5 point grid.
     */
    private float density; // fraction of the width taken by one division

    public int imagePointsNum; // number of points in the grid
    public GridPoint3D[] imagePoints; // grid of points that gets deformed
    public float[] imagePointsArray;
    private GridPoint3D[] imagePointsTemp;
    private GridPoint3D[] imagePointsOriginal; // the original grid for restores, never modified after creation
    private GridPoint3D[] imagePointsNormals; // normals for image points
    private int horizDiv, vertDiv; // number of horizontal and vertical divisions
    private int imagePointCols, imagePointRows; // number of columns and rows of image points
    
    public int vertexIndicesNum; // number of indices used to tell OpenGL how to draw the triangle strip
    public int[] vertexIndices; // indices used to tell OpenGL how to draw the triangle strip
    
    public float[] textureCoordsArray; // grid of texture coordinates; same size and position as imagePoints, but with texture coordinate range
    public GridPoint2D[] textureCoords;
    
    public Grid3D(float density) {
        this.density = density;
        generateVerticesAndTextureCoords();
        generateIndices();
    }


    private void deepCopy(GridPoint3D[] source, GridPoint3D[] dest) {
        int i;
        for (i = 0; i < imagePointsNum; i++) {
            dest[i] = new GridPoint3D(source[i]);
        }
    }
    
    private void generateVerticesAndTextureCoords() {
        float x,y;
        int index = 0;
        float horizIncrement, vertIncrement;
        
        // Truncates, so density 0.3 gives 3 divisions; density above 1 gives 0 divisions and the
        // increments below divide by zero.
        horizDiv = (int) (1.0/density);
        vertDiv = (int) (1.0/density );
        
        imagePointCols = horizDiv + 1;
        imagePointRows = vertDiv + 1;
        
        imagePointsNum = imagePointCols * imagePointRows;
        // create a set of image points for the grid
        imagePoints = new GridPoint3D[imagePointsNum];
        imagePointsTemp = new GridPoint3D[imagePointsNum];
        imagePointsOriginal = new GridPoint3D[imagePointsNum];
        imagePointsNormals = new GridPoint3D[imagePointsNum];
        imagePointsArray = new float[3*imagePointsNum];
        
        for (int i = 0; i < imagePointsNum; i++) {
            imagePoints[i] = new GridPoint3D();
        }
        
        index =0;
        // Coordinates are normalised to [0,1] in both directions, with points laid out row by row.
        horizIncrement = 1.f / horizDiv;
        vertIncrement = 1.f / vertDiv;
        
        for (int r = 0; r <= vertDiv; r++) {
            y = r * vertIncrement;
            for (int c = 0; c <= horizDiv; c++) {
                x = c * horizIncrement;
                GridPoint3D point = imagePoints[index++];
                point.x = x;
                point.y = y;
                point.z = 0.f;
            }
        }
        
        // Temp and original hold independent copies, so deforming imagePoints leaves them
        // untouched.
        deepCopy(imagePoints, imagePointsTemp);
        deepCopy(imagePoints, imagePointsOriginal);
        
        
        
        // now generate texture coordinates in a similar way
        index = 0;
        float textureIncrementH = 1.f / horizDiv;
        float textureIncrementV = 1.f / vertDiv;
        
        textureCoords = new GridPoint2D[imagePointsNum];
        textureCoordsArray = new float[2*imagePointsNum];
        for (int i = 0; i < imagePointsNum; i++) {
            textureCoords[i] = new GridPoint2D();
        }

        for (int r = 0; r <= vertDiv; r++) {
            for (int c = 0; c <= horizDiv; c++) {
                GridPoint2D point = textureCoords[index++];
                point.x = c * textureIncrementH;
                point.y = r * textureIncrementV;
            }
        }

        // The flat arrays mirror the point objects and are what gets drawn; they must be refreshed
        // after the points change.
        copyTextureCoordsToArray();
        copyImagePointsToArray();

    }

    private void copyTextureCoordsToArray() {
        for (int i = 0; i < textureCoords.length; i++) {
            textureCoordsArray[2*i] = textureCoords[i].x;
            textureCoordsArray[2*i+1] = textureCoords[i].y;
        }
    }

    private void copyImagePointsToArray() {
        for (int i = 0; i < imagePoints.length; i++) {
            imagePointsArray[3*i] = imagePoints[i].x;
            imagePointsArray[3*i+1] = imagePoints[i].y;
            imagePointsArray[3*i+2] = imagePoints[i].z;
        }
    }
    
    private void generateIndices() {
        // Each of the vertDiv rows emits 2*(horizDiv+1) indices and every row but the last adds 2
        // degenerate indices, so the exact count is 2*(horizDiv+1)*vertDiv + 2*(vertDiv-1); the
        // final check requires this formula to match.
        int count = (horizDiv+1)*2*vertDiv;
        if (vertDiv > 1) count += 2*(vertDiv - 1);
        this.vertexIndicesNum = count;
        vertexIndices = new int[count];
        Preconditions.check(vertexIndicesNum <= Math.pow(2.0, 32.0), "Gluint too small to hold our indices");
        
        // example: 2x1 grid
        // drawing with indices 0, 3, 1, 4, 2, 5
        // would work:
        //        0 1 2
        //        3 4 5
        
        int i = 0;
        
        //generate indices for correct drawing in OpenGL

        for (int r = 0; r < vertDiv; r++) {
            int imageRowIndexStart = r * imagePointCols;
            int imageRowIndexEnd = imageRowIndexStart + horizDiv;
            
            for (int c = 0; c <= horizDiv; c++) {
                
                // Alternates the top-row and bottom-row vertex of each column, building one
                // triangle-strip band per row.
                vertexIndices[i++] = imageRowIndexStart + c;
                vertexIndices[i++] = imageRowIndexStart + imagePointCols + c;
            }
            if (r != vertDiv - 1) {
                // degenerate indices that move the strip on to the next row
                vertexIndices[i++] = imageRowIndexEnd + imagePointCols;
                vertexIndices[i++] = (r + 1) * imagePointCols;
            }
        }
        Preconditions.check( i == count, "Number mismatch");
    }

    public GridPoint3D[] getVertexData() {
        GridPoint3D[] copy = new GridPoint3D[this.imagePointsNum];
        System.arraycopy(this.imagePoints, 0, copy, 0, this.imagePointsNum);
        return copy;
    }
    
    // normals are not computed
    public void computeNormals() {
    }
    

    /*
     * Reset the grid, so it doesn't contain any deformation.
     */
    public void reset() {
        // Restores from the original array with new objects, so later edits never touch it.
        deepCopy(imagePointsOriginal, imagePointsTemp);
        deepCopy(imagePointsOriginal, imagePoints);
        copyImagePointsToArray();
    }
    
    public void setVertexData(GridPoint3D[] pictureCollectionGrid) {
        Preconditions.check(imagePointsNum == pictureCollectionGrid.length, "Data size mismatch");
        // Copies into new point objects, so changing the caller's array afterwards does not deform
        // the grid.
        deepCopy(pictureCollectionGrid, imagePoints);
        copyImagePointsToArray();
    }
    
    public void iterateThroughRegionCurrentWithHandler(Grid3D.RegionIterator regionIterator) {
        GridPoint3D[] gridPoints = imagePoints;
        for (int i = 0; i < imagePointsNum; i++) {
            GridPoint3D curPoint = gridPoints[i];
            // The handler gets a fresh copy of the original point, so changing it cannot corrupt
            // the restore data; only changes to point persist.
            regionIterator.Handle(new GridPoint3D( imagePointsOriginal[i] ), curPoint ,i);
        }
        // copy points into a float array with a better layout for OpenGL, use the same buffer each time
        copyImagePointsToArray();
    }

    public void iterateThroughRegionTempWithHandler(Grid3D.RegionIterator regionIterator) {
        GridPoint3D[] gridPoints = imagePoints;
        for (int i = 0; i < imagePointsNum; i++) {
            GridPoint3D curPoint = gridPoints[i];
            // Unlike the current-region variant, passes temp points directly and does not refresh
            // imagePointsArray, so the caller must do it before drawing.
            regionIterator.Handle(imagePointsTemp[i], curPoint,i);
        }
    }
    
    public interface RegionIterator {
        void Handle(GridPoint3D origpoint, GridPoint3D point, int i);
    }
    
    public class GridPoint3D {
        public float x, y, z;

        public GridPoint3D(GridPoint3D p) {
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        public GridPoint3D() {
        }
    }

    public class GridPoint2D {
        public float x, y;
    }
}
