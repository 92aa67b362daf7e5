/*
 * Keeps a 4x4 color matrix on the CPU, composes saturation and scale changes onto it, and pushes
 * the result to the GPU color-matrix filter after each change. Each setter multiplies into the
 * current matrix rather than replacing it, so effects build up until reset restores identity. For
 * example, calling setSaturation(0.5f) twice yields the same matrix as one call with 0.25f.
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;

public class ColorMatrixFilter extends GPUImageColorMatrixFilter {

    /**
     * These weights sum to 1.0, which makes every one of the first three columns of the saturation
     * matrix sum to 1 for any saturation value.
     */
    public static final float RED_WEIGHT = 0.3f;
    public static final float GREEN_WEIGHT = 0.59f;
    public static final float BLUE_WEIGHT = 0.11f;

    /**
     * Indexed [row][column]; applyMatrix sends its transpose.
     */
    protected float[][] matrix;

    public ColorMatrixFilter() {
        matrix = new float[4][4];
        reset();
    }

    /**
     * reset color matrix to idendity and apply
     */
    public void reset() {
        setIdentity(matrix);
        applyMatrix();
    }

    /**
     * apply a saturation modification
     *
     * @param value 1 is normal, values below 1 desaturate, above 1 saturate
     */
    public void setSaturation(float value) {
        saturationMatrix(matrix, value);
        applyMatrix();
    }

    public void setScale(float value) {
        scaleMatrix(matrix, value, value, value);
        applyMatrix();
    }

    public void applyMatrix() {
        // Each row of the flat array is a column of matrix, so the 16 floats passed on are the
        // transpose.
        final float matrix4[] = new float[]{
                matrix[0][0], matrix[1][0], matrix[2][0], matrix[3][0],
                matrix[0][1], matrix[1][1], matrix[2][1], matrix[3][1],
                matrix[0][2], matrix[1][2], matrix[2][2], matrix[3][2],
                matrix[0][3], matrix[1][3], matrix[2][3], matrix[3][3]
        };
        setColorMatrix(matrix4);
    }

    public static void multiplyMatrices(float[][] aM, float[][] bM, float[][] resultM ) {
        // Products go into a scratch matrix first because callers pass the same array as input and
        // result; writing in place would overwrite entries still needed.
        float[][] mulM = new float[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Computes bM × aM, with bM on the left: entry [i][j] is row i of bM dotted with
                // column j of aM.
                mulM[i][j] =  bM[i][0] * aM[0][j] + bM[i][1] * aM[1][j]
                        + bM[i][2] * aM[2][j] + bM[i][3] * aM[3][j];
            }
        }

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                resultM[i][j] = mulM[i][j];
            }
        }
    }

    public static void setIdentity(float[][] resultM) {
        for(int i=0;i<4;i++)
            for(int j=0; j<4; j++)
                resultM[i][j] = 0;

        resultM[0][0] = 1;
        resultM[1][1] = 1;
        resultM[2][2] = 1;
        resultM[3][3] = 1;
    }

    /**
     * Right-multiplies resultM by the diagonal (mulR, mulG, mulB, 1), so alpha is never scaled.
     */
    public static void scaleMatrix(float[][] resultM, float mulR, float mulG, float mulB) {
        float[][] mulM = new float[4][4];
        mulM[0][0] = mulR;
        mulM[0][1] = 0;
        mulM[0][2] = 0;
        mulM[0][3] = 0;
        mulM[1][0] = 0;
        mulM[1][1] = mulG;
        mulM[1][2] = 0;
        mulM[1][3] = 0;
        mulM[2][0] = 0;
        mulM[2][1] = 0;
        mulM[2][2] = mulB;
        mulM[2][3] = 0;
        mulM[3][0] = 0;
        mulM[3][1] = 0;
        mulM[3][2] = 0;
        mulM[3][3] = 1;

        multiplyMatrices(mulM, resultM, resultM);
    }

    public static void saturationMatrix(float[][] resultM, float sat) {
        float[][] satM = new float[4][4];
        // Blends identity with the luminance weights: at sat 1 this is identity, at sat 0 each of
        // the first three columns is (0.3, 0.59, 0.11, 0), and at sat 0.5 [0][0] = 0.5*0.3 + 0.5 =
        // 0.65 while [0][1] = 0.15.
        satM[0][0] = (1- sat)*RED_WEIGHT + sat;
        satM[0][1] = (1- sat)*RED_WEIGHT;
        satM[0][2] = (1- sat)*RED_WEIGHT;
        satM[0][3] = 0;
        satM[1][0] = (1- sat)*GREEN_WEIGHT;
        satM[1][1] = (1- sat)*GREEN_WEIGHT + sat;
        satM[1][2] = (1- sat)*GREEN_WEIGHT;
        satM[1][3] = 0;
        satM[2][0] = (1- sat)*BLUE_WEIGHT;
        satM[2][1] = (1- sat)*BLUE_WEIGHT;
        satM[2][2] = (1- sat)*BLUE_WEIGHT + sat;
        satM[2][3] = 0;
        satM[3][0] = 0;
        satM[3][1] = 0;
        satM[3][2] = 0;
        satM[3][3] = 1;

        // As in scaleMatrix the new matrix goes on the right: resultM becomes resultM × satM.
        multiplyMatrices(satM, resultM, resultM);
    }
}
