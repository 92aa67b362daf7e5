/*
 * Geometry for face-landmark masks: getFaceAxis and getLipAxis derive an origin and perpendicular
 * unit axes from the eye landmarks, and getCoordPoint places points as offsets along those axes.
 * getEyeBoxes combines these with eye widths, brow distances and the eye-to-mouth distance into
 * one four-corner quad per eye. The axis methods fill caller-supplied vectors. The other helpers
 * convert to texture coordinates, interpolate, solve Bezier control points and build Paths.
 */
package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Pair;

import com.selverel.libs.livefacetracking.results.HeadPose;
import com.selverel.libs.livefacetracking.gl.TextureRotationUtil;

public class MaskGeneratorUtil {
  /**
   * Copies exactly the first 8 floats, four x,y pairs; a shorter input throws.
   */
  public static float[] copyVertices(float[] vertices) {
    float[] newArray = new float[8];
    System.arraycopy(vertices, 0, newArray, 0, 8);
    return newArray;
  }

  public static float project(Vector2DC x, Vector2DC y) {
    // Scalar projection of x onto y, computed as dot over |y|; a zero-length y gives an infinite
    // or NaN float rather than an exception.
    float dot = x.dot(y);
    float dis_y = y.length();
    return dot / dis_y;
  }


  public static Vector2DC[] getBitmapCoordsVectorArray(Vector2DC[] original_landmarks,
                                                       Vector2DC origin, Vector2DC xAxis) {
    for (int i = 0; i < original_landmarks.length; i++) {
      original_landmarks[i].diff(original_landmarks[i], origin); // set origin as the (0,0)
      // acos gives an unsigned angle to xAxis, so the new y (cos times length) is the projection
      // onto xAxis and the new x (sin times length) is the non-negative distance from it; the
      // input array is overwritten and returned.
      float radian = (float) Math.acos((double) original_landmarks[i].dot(xAxis) /
                                       (original_landmarks[i].length() * xAxis.length()));
      float vector_x = (float) Math.sin(radian) * original_landmarks[i].length();
      float vector_y = (float) Math.cos(radian) * original_landmarks[i].length();
      original_landmarks[i] = new Vector2DC(vector_x, vector_y);
    }
    return original_landmarks;
  }

  /*
   * Solves a quadratic Bezier curve for its control point, given the start,
   * the point on the curve at t = 0.5 and the end.
   */
  public static float getBezierControlPointXY(float start, float cp, float end) {
    float t = 0.5f;
    // With t = 0.5 this solves cp = 0.25 start + 0.5 P + 0.25 end, i.e. P = 2 cp - (start + end) /
    // 2: start 0, cp 8 and end 10 give 11.
    float x = (cp - (end * t * t) - ((1 - t) * start * (1 - t))) / ((1 - t) * (2 * t));
    return x;
  }

  public static Vector2DC getMidPercent(Vector2DC v1, Vector2DC v2, float percent) {
    // percent 0 returns v1 and 1 returns v2; 0.25 from (0,0) to (8,4) gives (2,1).
    Vector2DC output = new Vector2DC((v2.x - v1.x) * percent + v1.x,
                                     (v2.y - v1.y) * percent + v1.y);
    return output;
  }

  public static Vector2DC getMid(Vector2DC v1, Vector2DC v2) {
    return getMidPercent(v1, v2, 0.5f);
  }


  public static void getFaceAxis(float[] fulllandmarks, Vector2DC origin, Vector2DC xAxis, Vector2DC yAxis) {
    float[] left_eyes = VPointsHelper.getEyePoints(fulllandmarks, true);
    float[] right_eyes = VPointsHelper.getEyePoints(fulllandmarks, false);
    RectF leftEyeRect = GeneralUtility.getBoundingBoxImproved(left_eyes);
    RectF rightEyeRect = GeneralUtility.getBoundingBoxImproved(right_eyes);
    origin.set(new Vector2DC(
        (leftEyeRect.centerX() + rightEyeRect.centerX()) / 2,
        (leftEyeRect.centerY() + rightEyeRect.centerY()) / 2));

    Vector2DC rightEye = new Vector2DC(right_eyes[4], right_eyes[5]);
    // origin is the midpoint of the two eye box centers; the x axis runs between it and the right
    // eye's point at indices 4,5.
    xAxis.diff(origin, rightEye);

    // Rotating (x, y) to (y, -x) makes yAxis perpendicular; it is taken before normalizing, and
    // both vectors are then normalized to unit length.
    yAxis.x = xAxis.y;
    yAxis.y = -xAxis.x;

    xAxis.normalize();
    yAxis.normalize();
  }


  public static void getLipAxis(float[] fulllandmarks, Vector2DC origin, Vector2DC xAxis, Vector2DC yAxis) {
    float[] left_eyes = VPointsHelper.getEyePoints(fulllandmarks, true);
    float[] right_eyes = VPointsHelper.getEyePoints(fulllandmarks, false);
    RectF leftEyeRect = GeneralUtility.getBoundingBoxImproved(left_eyes);
    RectF rightEyeRect = GeneralUtility.getBoundingBoxImproved(right_eyes);
    origin.set(new Vector2DC(
        (leftEyeRect.centerX() + rightEyeRect.centerX()) / 2,
        (leftEyeRect.centerY() + rightEyeRect.centerY()) / 2));

    Vector2DC leftCenter = new Vector2DC(leftEyeRect.centerX(), leftEyeRect.centerY());
    Vector2DC rightCenter = new Vector2DC(rightEyeRect.centerX(), rightEyeRect.centerY());
    // This uses the same origin as getFaceAxis, but the x axis runs between the two eye box
    // centers instead of toward one eye point.
    xAxis.diff(leftCenter, rightCenter);

    yAxis.x = xAxis.y;
    yAxis.y = -xAxis.x;

    xAxis.normalize();
    yAxis.normalize();
  }

  public static Vector2DC getCoordPoint(Vector2DC origin, Vector2DC xAxis, Vector2DC yAxis, float xD, float yD) {
    // Returns origin minus xD along xAxis and minus yD along yAxis: origin (10,10), xAxis (1,0),
    // yAxis (0,-1), xD 2 and yD 3 give newX -2, newY 3 and the point (8,13).
    float newX = -yD * yAxis.x + -xD * xAxis.x;
    float newY = -yD * yAxis.y + -xD * xAxis.y;
    Vector2DC outputVector2DC = new Vector2DC(origin);
    outputVector2DC.add(new Vector2DC(newX, newY));
    return outputVector2DC;
  }

//  DisplayCoordinate = (TexturePosition + 1) /2 * DisplaySize;
//  TexturePosition = (2 * DisplayCoordinate - DisplaySize) / DisplaySize;
  public static float[] transformDisplayCoordsToTextureCenterCrop
  (float[] displayCoord, int leftBound, int upperBound,
   int previewWidth, int previewHeight) {
    float[] textureCoords = new float[8];
    for(int i = 0; i < displayCoord.length; i = i + 2) {
      // Shifts by the crop bounds, maps 0..size onto -1..1 and negates y: x 150 in width 200 gives
      // 0.5. displayCoord must hold at most 8 values, since the output is fixed at 8.
      textureCoords[i] = (2f * (displayCoord[i] - leftBound) - previewWidth) / previewWidth;
      textureCoords[i+1] = - ((2f * (displayCoord[i+1] - upperBound)) - previewHeight) / previewHeight;
    }
    return textureCoords;
  }

  public static Pair<float[], float[]> getEyeBoxes(float[] fullfulllmdata, HeadPose headpose) {

    float[] leftEyeBoxCoord = new float[8];
    float[] rightEyeBoxCoord = new float[8];

    float[] lip_points = VPointsHelper.getOuterMouthPoints(fullfulllmdata);
    float[] left_eye = VPointsHelper.getEyePoints(fullfulllmdata, true);
    float[] right_eye = VPointsHelper.getEyePoints(fullfulllmdata, false);
    float[] left_eyebrow = VPointsHelper.getBrowPoints(fullfulllmdata, true);
    float[] right_eyebrow = VPointsHelper.getBrowPoints(fullfulllmdata, false);

    // eulerXYZ[1] below -0.15 sets the right-side terms, above 0.15 the left-side ones; in between
    // none are set.
    float eulerXYZ[] = headpose.angles;

    //scale compensation for width && height
    Vector2DC mouth = new Vector2DC(lip_points[6], lip_points[7]);
    // Eye widths and eye-center-to-brow distances set the box extents.
    float iodisL = VPointsHelper.getTrueEyeWidth(left_eye);
    float iodisR = VPointsHelper.getTrueEyeWidth(right_eye);
    Vector2DC curRPoint = new Vector2DC(right_eyebrow[2], right_eyebrow[3]);
    Vector2DC eyeCenterR = VPointsHelper.getEyeCenter(right_eye);
    Vector2DC curLPoint = new Vector2DC(left_eyebrow[2], left_eyebrow[3]);
    Vector2DC eyeCenterL = VPointsHelper.getEyeCenter(left_eye);
    float leftEyebrowDistance = eyeCenterL.dis(curLPoint);
    float rightEyebrowDistance = eyeCenterR.dis(curRPoint);

    Vector2DC origin = new Vector2DC();
    Vector2DC xAxis = new Vector2DC();
    Vector2DC yAxis = new Vector2DC();

    // getFaceAxis fills origin and the unit axes; origin's distance to the mouth point then scales
    // the lower box edges and the fixDisCenterToMouth shift.
    getFaceAxis(fullfulllmdata, origin, xAxis, yAxis);

    //compute relative eye box coord
    float eyeDisCenterToMouth = origin.dis(mouth);
    float eyeLineSpace = iodisL * 0.1f; // extra space on the outer side of the left box
    float HeadTurningX_LeftOuter = 0;
    float HeadTurningX_LeftInner = 0;
    float HeadTurningX_RightOuter = 0;
    float HeadTurningX_RightInner = 0;
    float HeadTurningY_Right = 0;
    float HeadTurningY_Left = 0;
    // While fixing is 0, every yaw term below stays 0 whatever the angle.
    float fixing = 0.0f; //constant for fixing eyebox
    float fixDisCenterToMouth = 0.03f;

    //compensation for yaw
    if (eulerXYZ[1] < -0.15f) {
      HeadTurningX_RightOuter = iodisR * fixing * (eulerXYZ[1] + 0.15f);
      HeadTurningX_RightInner = iodisR * fixing * (eulerXYZ[1] + 0.15f);
      HeadTurningY_Right = -iodisR * fixing * (eulerXYZ[1] + 0.15f);
    } else if (eulerXYZ[1] > 0.15f) {
      HeadTurningX_LeftOuter = iodisL * fixing * (eulerXYZ[1] - 0.15f);
      HeadTurningX_LeftInner = iodisL * fixing * (eulerXYZ[1] - 0.15f);
      HeadTurningY_Left = iodisL * fixing * (eulerXYZ[1] - 0.15f);
    }

    // Only the left box gets this extra 2% of the eye-to-mouth distance in its y offset.
    HeadTurningY_Left -= eyeDisCenterToMouth * 0.02f;

    // getCoordPoint subtracts offsets, so a negative xD moves along +xAxis. c1 and c3 are the
    // outer corners and c2 and c4 the inner ones; c1 and c4 take the brow-distance yD. With iodisL
    // 20, eyeLineSpace is 2 and c1's xD is -31.
    Vector2DC c1;

    //left box
    c1 = getCoordPoint(new Vector2DC(eyeCenterL),
                       xAxis,
                       yAxis,
                       -1.45f * iodisL + HeadTurningX_LeftOuter - eyeLineSpace,
                       1.0f * leftEyebrowDistance + HeadTurningY_Left + (eyeDisCenterToMouth * fixDisCenterToMouth));

    Vector2DC c2 = getCoordPoint(new Vector2DC(eyeCenterL),
                                 xAxis,
                                 yAxis,
                                 0.8f * iodisL + HeadTurningX_LeftInner,
                                 -0.23f * eyeDisCenterToMouth - 0.1f * leftEyebrowDistance + HeadTurningY_Left + (eyeDisCenterToMouth * fixDisCenterToMouth));

    Vector2DC c3 = getCoordPoint(new Vector2DC(eyeCenterL),
                                 xAxis,
                                 yAxis,
                                 -1.5f * iodisL + HeadTurningX_LeftOuter - eyeLineSpace,
                                 -0.23f * eyeDisCenterToMouth - 0.1f * leftEyebrowDistance + HeadTurningY_Left + (eyeDisCenterToMouth * fixDisCenterToMouth));

    Vector2DC c4 = getCoordPoint(new Vector2DC(eyeCenterL),
                                 xAxis,
                                 yAxis,
                                 0.8f * iodisL + HeadTurningX_LeftInner,
                                 1.0f * leftEyebrowDistance + HeadTurningY_Left + (eyeDisCenterToMouth * fixDisCenterToMouth));

    // Corners are packed as x,y pairs in the order c3, c1, c2, c4; the right box uses the same
    // order.
    leftEyeBoxCoord[0] = c3.x;
    leftEyeBoxCoord[1] = c3.y;
    leftEyeBoxCoord[2] = c1.x;
    leftEyeBoxCoord[3] = c1.y;
    leftEyeBoxCoord[4] = c2.x;
    leftEyeBoxCoord[5] = c2.y;
    leftEyeBoxCoord[6] = c4.x;
    leftEyeBoxCoord[7] = c4.y;

    //right box
    c1 = getCoordPoint(new Vector2DC(eyeCenterR),
                       xAxis,
                       yAxis,
                       -0.8f * iodisR + HeadTurningX_RightInner,
                       1.0f * rightEyebrowDistance + HeadTurningY_Right + (eyeDisCenterToMouth * fixDisCenterToMouth));

    // In the right box c1 and c3 are inner at -0.8 eye widths, and c2 and c4 are outer at 1.5 and
    // 1.45, with no eyeLineSpace.
    c2 = getCoordPoint(new Vector2DC(eyeCenterR),
                       xAxis,
                       yAxis,
                       1.5f * iodisR + HeadTurningX_RightOuter,
                       -0.23f * eyeDisCenterToMouth - 0.1f * rightEyebrowDistance + HeadTurningY_Right + (eyeDisCenterToMouth * fixDisCenterToMouth));

    c3 = getCoordPoint(new Vector2DC(eyeCenterR),
                       xAxis,
                       yAxis,
                       -0.8f * iodisR + HeadTurningX_RightInner,
                       -0.23f * eyeDisCenterToMouth - 0.1f * rightEyebrowDistance + HeadTurningY_Right + (eyeDisCenterToMouth * fixDisCenterToMouth));

    c4 = getCoordPoint(new Vector2DC(eyeCenterR),
                       xAxis,
                       yAxis,
                       1.45f * iodisR + HeadTurningX_RightOuter,
                       1.0f * rightEyebrowDistance + HeadTurningY_Right + (eyeDisCenterToMouth * fixDisCenterToMouth));

    rightEyeBoxCoord[0] = c3.x;
    rightEyeBoxCoord[1] = c3.y;
    rightEyeBoxCoord[2] = c1.x;
    rightEyeBoxCoord[3] = c1.y;
    rightEyeBoxCoord[4] = c2.x;
    rightEyeBoxCoord[5] = c2.y;
    rightEyeBoxCoord[6] = c4.x;
    rightEyeBoxCoord[7] = c4.y;

    // first holds the left box and second the right.
    return new Pair<>(leftEyeBoxCoord, rightEyeBoxCoord);
  }

  /*
   * Fills the texture coordinate array for a bitmap of the given size,
   * cut down by offset along y, and flips it to match the vertex coordinates.
   */
  public static void textureArrayBitmapSizeTransform (float[] array, int offset, int size) {
    // Writes four (s,t) pairs with t trimmed by offset/size: offset 100 and size 400 give 0.75 for
    // the second and fourth pairs; array must hold 8 floats.
    array[0] = 1.0f;
    array[1] = 1.0f;
    array[2] = 1.0f;
    array[3] = 1.0f - (float)offset / (float) size;
    array[4] = 0.0f;
    array[5] = 1.0f;
    array[6] = 0.0f;
    array[7] = 1.0f - (float)offset / (float) size;
    // make sure the texture coords are consistent with our vertex coords
    TextureRotationUtil.flipTextureCoords(array, true, false);
  }

  public static Path getPathFromVector2D(Vector2DC[] vector2DCS, int numPoints, float scaleX, float scaleY, float rotationPivotX, float rotationPivotY) {
    Path path = new Path();
    Matrix transform = new Matrix();
    // A new Matrix is identity, so at scale 1 the transform at the end leaves the path unchanged.
    if (!(scaleX == 1.f &&  scaleY == 1.f)) {
      transform.setScale(scaleX, scaleY, rotationPivotX, rotationPivotY);
    }
    path.moveTo(vector2DCS[0].x, vector2DCS[0].y);
    for (int i=1; i<numPoints; ++i) {
      path.lineTo(vector2DCS[i].x, vector2DCS[i].y);
    }
    // The shape is closed by a line back to the first point; numPoints must be between 1 and the
    // array length.
    path.lineTo(vector2DCS[0].x, vector2DCS[0].y);
    path.transform(transform);
    return path;
  }
}
