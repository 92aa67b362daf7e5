package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.RectF;

import com.selverel.libs.bitmap.Preconditions;

/**
 * Geometry helpers for quads given as four x,y point pairs.
 */
public class QuadGeometry
{

  /**
   * Returns the dot product over unitSpan's length; for a unit-length span this is the projection
   * length of v.
   */
  public static float projectionRatio( Vector2D v, Vector2D unitSpan )
  {
    return v.dot( unitSpan ) / unitSpan.length();
  }

  /**
   * Writes results into center, xVec and yVec; destinationQuad needs at least six values, using
   * its third point.
   */
  public static void alignQuads( float[] sourceQuad, float[] destinationQuad, Vector2D center,
      Vector2D xVec, Vector2D yVec )
  {
    // midpoint of the two quads' bounding box centers
    RectF boundA = GraphicsUtils.boundsOfPoints( sourceQuad );
    RectF boundB = GraphicsUtils.boundsOfPoints( destinationQuad );
    center.copyFrom( new Vector2D( ( boundA.centerX() + boundB.centerX() ) / 2f,
        ( boundA.centerY() + boundB.centerY() ) / 2f ) );

    // xVec runs from the third destination point toward the shared center.
    xVec.setDifference( center, new Vector2D( destinationQuad[4],
        destinationQuad[5] ) );
    
    // yVec is xVec rotated a quarter turn, so the two stay perpendicular after normalizing.
    yVec.x = xVec.y;
    yVec.y = -xVec.x;
    
    // normalize both axes
    xVec.normalize();
    yVec.normalize();
  }

  /**
   * Given the center of a quad and two vectors representing directions, extrapolate a point with
   * X and Y coordinates away from the center, along the two vectors.
   */
  public static Vector2D offsetPoint( Vector2D center, Vector2D xVec, Vector2D yVec, float x,
      float y )
  {
    // Offsets go against xVec and yVec, so positive x and y move opposite to both axes.
    float pX = ( -yVec.x * y ) + ( -xVec.x * x );
    float pY = ( -yVec.y * y ) + ( -xVec.y * x );

    Vector2D p = new Vector2D( center );
    p.add( new Vector2D( pX, pY ) );

    return p;
  }

  /**
   * Distance between the first and third points, cut down to a whole number before returning as
   * float.
   */
  public static float edgeLength( float[] quadPoints )
  {
    Preconditions.checkArgument( quadPoints.length == 8, "Check length of array" );
    return (int) Math.sqrt( Math.pow( quadPoints[1] - quadPoints[5], 2 )
        + Math.pow( quadPoints[4] - quadPoints[0], 2 ) );
  }
  
  /**
   * Plain mean of the four corners, not an area centroid.
   */
  public static Vector2D quadCenter( float[] quadPoints ) {
    Preconditions.checkArgument( quadPoints.length == 8, "Check length of array" );
    float centerX = ( quadPoints[4] + quadPoints[0] + quadPoints[2] + quadPoints[6] )/4;
    float centerY = ( quadPoints[1] + quadPoints[3] + quadPoints[5] + quadPoints[7] )/4;
    return new Vector2D( centerX, centerY );
  }
}
