package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Effects.EffectUtils;
import com.selverel.MFELiveMakeup.GPUImageBitmapLoader;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.MFELiveMakeup.Utils.GPUImageFilterAddon;
import com.selverel.MFELiveMakeup.Utils.TextureRotationUtilAddon;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.gl.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;

/**
 * Child of GPUImageFilter that provides ways to set vertices, texture coordinates, and indices,
 * and draws them with GLES20.glDrawElements().
 * <p/>
 * Upper left vertex buffer coordinate is (-1,1)
 * Upper left texture buffer coordinate is (0,0)
 */
public class GPUImageDrawMakeup extends GPUImageThreeInputFilter {

  static final String TAG = GPUImageDrawMakeup.class.getSimpleName();

  /**
   * Only the scaled and clamped mask reaches gl_FragColor, so the colour terms computed above it
   * have no effect on the output. The gloss term is 1 - gamma * (cag - oag), clamped to [0,1]. For
   * example, gamma 2, a pixel average of 0.7 and an oag of 0.5 give 0.6.
   */
  private static final String GENERAL_MAKEUP_FRAGMENT_SHADER = "" +
                                                               "varying highp vec2 textureCoordinate;\n" +
                                                               "varying highp vec2 textureCoordinate2;\n" +
                                                               "uniform highp sampler2D inputImageTexture;\n" +
                                                               "uniform highp sampler2D inputImageTexture2;\n" +
                                                               "uniform highp vec4 skinAvg;\n" +
                                                               "uniform highp vec3 tarRGB;\n" +
                                                               "uniform highp float maskScale;\n" +
                                                               "uniform highp vec3 tarHSV;\n" +
                                                               "uniform highp float oag;\n" + //calculated on the device as average of skin value
                                                               "uniform highp float gamma;\n" +
                                                               "uniform highp float sparkle; \n" + //if we need sparkle or no
                                                               "uniform mediump float disableDynamicColor; \n" +
                                                               "highp vec3 hsv2rgb(highp vec3 c)\n" +
                                                               "{\n" +
                                                               "    highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
                                                               "    highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
                                                               "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
                                                               "}\n" +
                                                               "void main()\n" +
                                                               "{\n" +
                                                               "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                                                               "highp vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                                                               "highp float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
                                                               "highp vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
                                                               "highp vec3 myintermImg = hsv2rgb(tmphsv);\n" +
                                                               "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +
                                                               "mask = mask * maskScale; \n" +
                                                               "mask = clamp(mask, 0.0, 1.0);\n" +
                                                               "highp float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
                                                               "highp float glossBoost = 1.0 - gamma * (cag - oag);\n" +
                                                               " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
                                                               "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
                                                               "highp vec4 tmp = vec4(myintermImg, 1.0);\n" +
                                                               "gl_FragColor = mask;\n" + // outputs the mask only
                                                               "}\n";

  static {
    registerNatives();
  }

  // Handle to the native instance
  private long mNativeInstance;

  protected int[] mIndicesBufferReference = new int[1];
  protected int[] mVertexBufferReference = new int[1];
  protected int[] mTextureBufferReference = new int[1];
  protected int[] mTexture2BufferReference = new int[1];
  protected int[] mTexture3BufferReference = new int[1];

  protected IntBuffer mIndicesBuffer;
  protected FloatBuffer mVertexBuffer;
  protected FloatBuffer mTextureBuffer;
  protected FloatBuffer mTexture2Buffer;
  protected FloatBuffer mTexture3Buffer;

  protected GPUImageFilter mNextFilter;

  protected Rotation mTexture2Rotation = Rotation.NORMAL;
  protected boolean mTexture2FlipHorizontal = false;
  protected boolean mTexture2FlipVertical = false;

  protected Rotation mTexture3Rotation = Rotation.NORMAL;
  protected boolean mTexture3FlipHorizontal = false;
  protected boolean mTexture3FlipVertical = false;
  private boolean mVertexArraySetThisPass = false; // set by setVertexArray, cleared when the pending draw tasks have run

  private boolean mFlipVertical = false;
  protected DisplayDimensionsParams mDisplayParams;

  protected MFEMakeupProcedure mProcedure;

  private float[] mSkinAvgVec4 = new float[4];
  private float mOAG;// overall average of the skin colour channels
  private int mSkinAvgLocation;
  protected int mTarRGBLocation;
  protected int mTarHSVLocation;
  private int mMaskScaleLocation;
  private int mOAGLocation;
  private int mGammaLocation;
  private int mSparkleLocation;
  protected int mDisableDynamicColorLocation;


  protected float[] mVertexBufferArray = new float[8];
  protected float[] mTextureBufferArray = new float[8];
  protected float[] mTexture2BufferArray = new float[8];
  protected float[] mTexture3BufferArray = new float[8];
  protected int[] mIndicesBufferArray = new int[]{
      0, 2, 1,
      3
  };
  private float mMaskScale;
  protected Bitmap mMaskBitmap;

  /**
   * @param fragmentShader Fragment Shader
   */
  public GPUImageDrawMakeup(String fragmentShader) {
    super(fragmentShader);
    nativeAllocate();
  }

  public GPUImageDrawMakeup(String vertexShader, String fragmentShader) {
    super(vertexShader, fragmentShader);
    nativeAllocate();
  }

  public GPUImageDrawMakeup() {
    this(GENERAL_MAKEUP_FRAGMENT_SHADER);
  }

  @Override
  public void onInit() {
    super.onInit();

    // Indices buffer
    GLES20.glGenBuffers(1, mIndicesBufferReference, 0);

    // Vertex buffer
    GLES20.glGenBuffers(1, mVertexBufferReference, 0);

    // Texture buffer (of actual texture)
    GLES20.glGenBuffers(1, mTextureBufferReference, 0);

    GLES20.glGenBuffers(1, mTexture2BufferReference, 0);

    GLES20.glGenBuffers(1, mTexture3BufferReference, 0);

    mSkinAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvg");

    mTarRGBLocation = GLES20.glGetUniformLocation(mGLProgId, "tarRGB");
    mTarHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "tarHSV");
    mMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
    mOAGLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
    mGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
    mSparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
    mDisableDynamicColorLocation = GLES20.glGetUniformLocation(mGLProgId, "disableDynamicColor");

    // allocating buffers for the first time
    mIndicesBuffer = ByteBuffer.allocateDirect(mIndicesBufferArray.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    mVertexBuffer = ByteBuffer.allocateDirect(mVertexBufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    mTextureBuffer = ByteBuffer.allocateDirect(mTextureBufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    mTexture2Buffer = ByteBuffer.allocateDirect(mTexture2BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    mTexture3Buffer = ByteBuffer.allocateDirect(mTexture3BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  @Override
  public void onInitialized() {
    super.onInitialized();

    setIndicesBuffer();
    setVertexBuffer();
    setTextureBuffer();
    setTexture2Buffer();
    setTexture3Buffer();

    // The skin values start at zero until real skin colour data arrives. The uniforms are set
    // here, after initialization, because their locations come from onInit.
    setSkinValues(0, 0, 0);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    GLES20.glDeleteBuffers(1, mIndicesBufferReference, 0);
    GLES20.glDeleteBuffers(1, mVertexBufferReference, 0);
    GLES20.glDeleteBuffers(1, mTextureBufferReference, 0);
    GLES20.glDeleteBuffers(1, mTexture2BufferReference, 0);
    GLES20.glDeleteBuffers(1, mTexture3BufferReference, 0);
  }

  /**
   * Called when there is a need to update the indices buffer variable.
   */
  protected void setIndicesBuffer() {
    // Reset Buffer if needed
    if (mIndicesBuffer.capacity() != mIndicesBufferArray.length) {
      mIndicesBuffer = ByteBuffer.allocateDirect(mIndicesBufferArray.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
    // clear, put and flip leave the position at 0 and the limit at the array length, ready for
    // glBufferData.
    mIndicesBuffer.clear();
    mIndicesBuffer.put(mIndicesBufferArray);
    mIndicesBuffer.flip();
  }

  /**
   * Called when there is a need to update the position of the GPUImageFilter.
   * This vertex is based on the triangle strip draw. More details can be found
   * on this website:
   * http://developer.android.com/reference/android/opengl/GLES20.html
   */
  protected void setVertexBuffer() {
    // Reset Buffer if needed
    if (mVertexBuffer.capacity() != mVertexBufferArray.length) {
      mVertexBuffer = ByteBuffer.allocateDirect(mVertexBufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    mVertexBuffer.clear();
    mVertexBuffer.put(mVertexBufferArray);
    mVertexBuffer.flip();
  }

  /**
   * Called when there is a need to update the asset position of the GPUImageFilter.
   * This vertex is based on the triangle strip draw. More details can be found
   * on this website:
   * http://developer.android.com/reference/android/opengl/GLES20.html
   */
  protected void setTextureBuffer() {
    //Reset texture buffer if needed
    if (mTextureBuffer.capacity() != mTextureBufferArray.length) {
      mTextureBuffer = ByteBuffer.allocateDirect(mTextureBufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    mTextureBuffer.clear();
    mTextureBuffer.put(mTextureBufferArray);
    mTextureBuffer.flip();
  }

  /**
   * @see #setTextureBuffer()
   */
  protected void setTexture2Buffer() {
    //Reset texture buffer if needed
    if (mTexture2Buffer.capacity() != mTexture2BufferArray.length) {
      mTexture2Buffer = ByteBuffer.allocateDirect(mTexture2BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    mTexture2Buffer.clear();
    mTexture2Buffer.put(mTexture2BufferArray);
    mTexture2Buffer.flip();
  }

  /**
   * @see #setTextureBuffer()
   */
  protected void setTexture3Buffer() {
    //Reset texture buffer if needed
    if (mTexture3Buffer.capacity() != mTexture3BufferArray.length) {
      mTexture3Buffer = ByteBuffer.allocateDirect(mTexture3BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    mTexture3Buffer.clear();
    mTexture3Buffer.put(mTexture3BufferArray);
    mTexture3Buffer.flip();
  }


  protected void setSkinValues(float R, float G, float B) {

    // scale all to [0,1]; alpha holds the largest channel, for comparison vs value output of rgb to hsv conversion
    mSkinAvgVec4[0] = R / 255.0f;
    mSkinAvgVec4[1] = G / 255.0f;
    mSkinAvgVec4[2] = B / 255.0f;
    mSkinAvgVec4[3] = java.lang.Math.max(B, java.lang.Math.max(R, G)) / 255.0f;

    mOAG = (mSkinAvgVec4[0] + mSkinAvgVec4[1] + mSkinAvgVec4[2]) / 3.0f;

    setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
    setFloat(mOAGLocation, mOAG);
  }

  /**
   * Passes the skin colour data to the native side and sets skinAvg and oag.
   */
  public void setSkinColorData(final JNIMFESkinColorData data) {
    float[] tarHSV = new float[3];
    tarHSV[0] = data.leftDarkestEyeV;
    tarHSV[1] = data.rightDarkestEyeV;
    tarHSV[2] = data.averageSkinIntensity;
    // tarHSV packs three separate fields into one array for the native call. The skin average is
    // then pushed to the shader uniforms as well.
    jniSetSkinColorData(data.lipColorRGBV, data.skinColorRGB, data.leftSkinColorRGB, data.rightSkinColorRGB, tarHSV);

    setSkinValues(data.skinColorRGB[0], data.skinColorRGB[1], data.skinColorRGB[2]);
  }

  /**
   * Loads the mesh, indices, texture coordinates and masks of the current procedure.
   * Subclasses will need to overwrite this as per their implementation.
   */
  protected void loadMFEParams() {
    // The mesh, its indices and the vertices always come from action 0. Each action gets only its
    // own texture coordinates.
    int actionIndex = 0;
    // get all the mesh related things: dims, coords, indices
    int[] dimArr = getMaskGridDimensions(actionIndex);
    int textureCoordWidth = dimArr[0];
    int textureCoordHeight = dimArr[1];
    float[] dispCoords = getMaskCoordinates(actionIndex, textureCoordWidth, textureCoordHeight);
    float[] GPUVertices = new float[dispCoords.length];
    EffectUtils.transformDisplayCoordsToGPUVertices(dispCoords, GPUVertices, mDisplayParams);
    setVertexArray(GPUVertices);

    int[] indices = getMaskIndices(actionIndex, textureCoordWidth, textureCoordHeight);
    setIndicesArray(indices);

    // set the texture coordinates of each action, load static masks from their asset, fill a bitmap for dynamic masks
    int numActions = mProcedure.getNumActions();
    for (int i = 0; i < numActions; i++) {
      float[] textureCoordinates = getTextureCoordinates(i, textureCoordWidth, textureCoordHeight, isConstantBitmapSizeSupported(), mDisplayParams,
          GPUVertices);
      setTextureArrayAtIndex(i, textureCoordinates);

      if (jniIsStaticMask(i)) {
        // With a null bitmap the native call returns the asset path instead of filling a bitmap,
        // so it must run before the bitmap loader.
        setBitmapWithIndex(i, GPUImageBitmapLoader.getBitmap(
            jniLoadActionsToGL(i,null), // need to call this one first to get the path of the bitmap
            jniIsStaticMaskHorizontallyFlipped(i)));
      } else {
        int[] widthArr = new int[1];
        int[] heightArr = new int[1];
        int maskWidth, maskHeight;
        jniGetMaskSize(i, widthArr, heightArr, new int[1]);
        // A dynamic mask reporting a zero size gets no bitmap, and its texture keeps its previous
        // content.
        if (widthArr[0] > 0 && heightArr[0] > 0) {
          maskWidth = widthArr[0];
          maskHeight = heightArr[0];
          // The ALPHA_8 bitmap is reused when the size matches. Both actions can share this one
          // bitmap object.
          if (mMaskBitmap == null || mMaskBitmap.getWidth() != maskWidth || mMaskBitmap.getHeight() != maskHeight) {
            mMaskBitmap = BitmapUtils.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
          }
          jniLoadActionsToGL(i, mMaskBitmap);
          setBitmapWithIndex(i, mMaskBitmap);
        }
      }
    }
  }

  /**
   * Uploads the three texture coordinate buffers and binds them to their attributes.
   * More details can be found on this website:
   * http://developer.android.com/reference/android/opengl/GLES20.html
   */
  protected void setupGLTextureCoordinates() {
    int floatByteSize = 4; // number of bytes used in a float for opengl
    int texSize = floatByteSize * mTextureBuffer.capacity();
    mTextureBuffer.position(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureBufferReference[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texSize, mTextureBuffer, GLES20.GL_DYNAMIC_DRAW);

    // draw with the new buffer
    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, 0);

    texSize = floatByteSize * mTexture2Buffer.capacity();
    mTexture2Buffer.position(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexture2BufferReference[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texSize, mTexture2Buffer, GLES20.GL_DYNAMIC_DRAW);

    // Configure attribute variables
    GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
    GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);

    texSize = floatByteSize * mTexture3Buffer.capacity();
    mTexture3Buffer.position(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexture3BufferReference[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texSize, mTexture3Buffer, GLES20.GL_DYNAMIC_DRAW);
    // Configure attribute variables
    GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
    GLES20.glVertexAttribPointer(mFilterThirdTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
  }

  @Override
  protected void onDrawArraysPre() {
    super.onDrawArraysPre();
    setupGLTextureCoordinates();
  }

  @Override
  protected void onDrawArrayPost() {
    //Disable GL reference pointers
    GLES20.glDisableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
    GLES20.glDisableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
    GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    super.onDrawArrayPost();
  }

  /**
   * Method being called at every call of onDraw() in GPUImage.
   *
   * @param textureId      The input texture, or -1 to use the interframe texture
   * @param cubeBuffer     Buffer containing vertices to draw; not used
   * @param textureBuffer  texture coordinates to draw; not used
   * @param renderToScreen true to draw to the screen, false to draw into the interframe buffer
   */
  private void drawMakeup(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean renderToScreen) {
    // The program is made current before the queued tasks run, so uniform and buffer updates
    // queued through runOnDraw apply to this program.
    GLES20.glUseProgram(mGLProgId);
    runPendingOnDrawTasks();

    if (isInitialized()) {
      // When drawing off screen with empty vertices, this skips the draw entirely but still
      // performs the framebuffer steps below.
      if (!renderToScreen && GPUImageFilterAddon.drawNothing(mVertexBufferArray)) {
        // nothing to draw: only bind and release the interframe buffer
        if (!mFBOHandler.hasOutput()) {
          mFBOHandler.obtainOutputFramebuffer(mDisplayWidth, mDisplayHeight);
        }

        mFBOHandler.activateOutput();

      } else {
        if (renderToScreen) {
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
          GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);

        } else {

          // initialize FBO
          if (!mFBOHandler.hasOutput()) {
            mFBOHandler.obtainOutputFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
          }

          mFBOHandler.activateOutput();
          GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
        }

        // VBOs
        // Vertex buffer
        int vertexBufferSize = 4 * mVertexBuffer.capacity();
        mVertexBuffer.position(0); // reset to the beginning of the float array

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, mVertexBuffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, 0);

        // Active texture units and assign it to the texture buffer

        // input texture; -1 means no texture
        if (textureId == -1) {
          // With textureId -1 the input comes from the handler. When it also returns -1, texture
          // unit 0 keeps whatever was bound.
          int currentTextureId = mFBOHandler.getInputTextureId(0);
          if (currentTextureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentTextureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
          }

        } else {
          GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
          GLES20.glUniform1i(mGLUniformTexture, 0);
        }

        // Indices buffer
        int indicesBufferSize = 4 * mIndicesBuffer.capacity();
        mIndicesBuffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndicesBufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesBufferSize, mIndicesBuffer, GLES20.GL_STATIC_DRAW);

        // Texture coordinates are uploaded only after the vertex and index buffers are bound. Each
        // upload rebinds GL_ARRAY_BUFFER, but the position attribute keeps its pointer.
        onDrawArraysPre();

        // Draw the corresponding triangles from their indices
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mIndicesBuffer.capacity(), GLES20.GL_UNSIGNED_INT, 0);

        onDrawArrayPost();

        // Disable local reference pointers
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      }

      mFBOHandler.notifyTargets();
      mFBOHandler.releaseOutput();
      mFBOHandler.releaseInputs();
    }
  }

  @Override
  public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean renderToScreen) {
    drawMakeup(textureId, cubeBuffer, textureBuffer, renderToScreen);
  }

  public int[] getMaskGridDimensions(int actionIndex) {
    if (mProcedure == null) {
      // A 2x2 grid without a procedure makes the other getters fall back to their single-quad
      // defaults.
      return new int[]{2, 2};
    }
    int width[] = new int[1];
    int height[] = new int[1];
    jniGetMaskGridDimensions(actionIndex, width, height);
    int[] dimArr = {width[0], height[0]};
    return dimArr;
  }

  public float[] getMaskCoordinates(int actionIndex, int w, int h) {
    float[] maskVertices;
    // Fewer than 2 vertices on either axis cannot form a quad, so this returns an all-zero 2x2
    // grid of 8 floats. That pairs with the 4 passthrough indices.
    if (mProcedure == null || w < 2 || h < 2) {
      maskVertices = new float[2 * 2 * 2];
    } else {
      maskVertices = new float[w * 2 * h];
      jniGetMaskVertices(actionIndex, w, h, maskVertices);
    }
    return maskVertices;
  }

  /**
   * @param actionIndex index of the action
   * @param w           horizontal vertice count
   * @param h           vertical vertice count
   * @return ibo
   */
  public int[] getMaskIndices(int actionIndex, int w, int h) {
    int[] indices;
    if (mProcedure == null || w < 2 || h < 2) {
      // passthrough indices
      indices = new int[]{0, 2, 1, 3};
    } else {
      // Worked sizes for this formula: w=2,h=2 gives 2*2*1=4 with no extras, which matches the
      // passthrough quad. w=3,h=2 gives 8, plus 2 because it exceeds 4, for 10. w=4,h=3 gives 18,
      // plus 2, plus (3-2)*2, for 22. The native call fills exactly this many entries, so the
      // formula must match its strip layout.
      int idx_length = 2 * h * (w - 1);
      if (idx_length > 4) {
        idx_length += 2;
      }
      if (w - 1 > 2) {
        idx_length += (w - 1 - 2) * 2;
      }

      indices = new int[idx_length];
      jniGetMaskIndices(actionIndex, w, h, indices);
    }
    return indices;
  }

  /**
   * @param actionIndex
   * @param w           horizontal vertice count
   * @param h           vertical vertice count
   * @param vertices    in GPUImage format of [-1,1]^2
   * @return texture coordinates
   */
  public float[] getTextureCoordinates(int actionIndex, int w, int h, boolean useNativeBitmapSize, DisplayDimensionsParams displayParams, float[] vertices) {
    float[] coords;
    if (mProcedure == null || displayParams == null || w < 2 || h < 2) {
      coords = new float[8]; // all zero coordinates
    } else {

      coords = new float[w * 2 * h];
      jniGetMaskTextureCoordinates(actionIndex, coords, w, h, useNativeBitmapSize, displayParams.mXOffset, displayParams.mYOffset,
          displayParams.mNewSurfaceWidth, displayParams.mNewSurfaceHeight, vertices);

      // Eight floats means a 2x2 grid, a single quad. Only then are the texture's stored rotation
      // and flips applied here. Denser meshes are used as the native side returned them.
      if (coords.length == 8) { // a single quad: apply the texture's rotation and flips
        Rotation rotation = Rotation.NORMAL;
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        // Action 0 uses the second texture's orientation and action 1 the third. Any other action
        // keeps NORMAL with no flips.
        switch (actionIndex) {
          case 0:
            rotation = mTexture2Rotation;
            flipHorizontal = mTexture2FlipHorizontal;
            flipVertical = mTexture2FlipVertical;
            break;
          case 1:
            rotation = mTexture3Rotation;
            flipHorizontal = mTexture3FlipHorizontal;
            flipVertical = mTexture3FlipVertical;
            break;
          default:
            // do nothing
        }
        // rotate coords
        coords = TextureRotationUtilAddon.rotate(rotation, coords);
        TextureRotationUtil.flipTextureCoords(coords, flipHorizontal, flipVertical);
      }
    }
    return coords;
  }

  /**
   * @param indices indices to bind to the draw triangles indices for the overlay texture
   */
  public void setIndicesArray(final int[] indices) {
    runOnDraw(new Runnable() {
      @Override
      public void run() {
        // The caller's array is read only when the task runs on the draw thread. Changes the
        // caller makes before then are picked up.
        if (indices.length != mIndicesBufferArray.length) {
          mIndicesBufferArray = new int[indices.length];
        }
        System.arraycopy(indices, 0, mIndicesBufferArray, 0, indices.length);
        setIndicesBuffer();
      }
    });
  }

  /**
   * Called when there is a need to set the vertices.
   * Also passes the bounding box of the vertices to the next filter as its redraw region.
   *
   * @param vertices vertices to draw the overlay texture onto
   */
  public void setVertexArray(final float[] vertices) {
    // The flag is cleared in runPendingOnDrawTasks, so a second call before the next draw pass
    // only logs a warning. Both updates are still queued.
    if (mVertexArraySetThisPass) {
      Log.w(TAG, "setVertexArray called twice for filter");
    }
    mVertexArraySetThisPass = true;

    // This flips the caller's array in place before the task is queued. The caller's vertices are
    // changed, and the bounding box below is computed from the flipped values.
    if (mFlipVertical) {
      System.arraycopy(TextureRotationUtilAddon.flipVerticesVertical(vertices), 0, vertices, 0, vertices.length);
    }

    runOnDraw(new Runnable() {
      @Override
      public void run() {

        // calculate texture coordinates
        float[] reTextureCoords = vertices.clone();
        for (int i = 0; i < vertices.length; i += 2) {
          reTextureCoords[i] = (vertices[i] + 1) / 2;
          reTextureCoords[i + 1] = (-vertices[i + 1] + 1) / 2;
        }
        if (vertices.length != mVertexBufferArray.length) {
          mVertexBufferArray = new float[vertices.length];
        }
        if (reTextureCoords.length != mTextureBufferArray.length) {
          mTextureBufferArray = new float[reTextureCoords.length];
        }

        System.arraycopy(vertices, 0, mVertexBufferArray, 0, vertices.length);
        System.arraycopy(reTextureCoords, 0, mTextureBufferArray, 0, reTextureCoords.length);

        // The second and third texture coordinates are derived from the screen coordinates,
        // rotated from NORMAL into each texture's current orientation. This replaces any
        // coordinates set earlier by setTextureArrayAtIndex.
        mTexture2BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(reTextureCoords, Rotation.NORMAL, false, false, mTexture2Rotation,
            mTexture2FlipHorizontal, mTexture2FlipVertical);
        mTexture3BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(reTextureCoords, Rotation.NORMAL, false, false, mTexture3Rotation,
            mTexture3FlipHorizontal, mTexture3FlipVertical);

        setVertexBuffer();
        setTextureBuffer();
        setTexture2Buffer();
        setTexture3Buffer();
      }
    });

    // The ±1 defaults survive only when fewer than two floats are given. Otherwise the first
    // vertex seeds the min and max.
    float xmin = -1f;
    float xmax = 1f;
    float ymin = -1f;
    float ymax = 1f;
    if (vertices.length >= 2) {
      xmin = vertices[0];
      xmax = vertices[0];
      ymin = vertices[1];
      ymax = vertices[1];
    }
    for (int i = 2; i < vertices.length; i++) {
      // Even indices are x and odd indices are y, following the interleaved (x,y) layout.
      if (i % 2 == 0) {
        xmin = Math.min(xmin, vertices[i]);
        xmax = Math.max(xmax, vertices[i]);
      } else {
        ymin = Math.min(ymin, vertices[i]);
        ymax = Math.max(ymax, vertices[i]);
      }
    }

    float[] boundingBoxOfTriangles = new float[]{xmin, ymin, xmax, ymin, xmin, ymax, xmax, ymax};
    // The y values are negated before the box is handed to the next filter. For example, ymin -0.5
    // is sent as 0.5.
    boundingBoxOfTriangles[1] *= -1;
    boundingBoxOfTriangles[3] *= -1;
    boundingBoxOfTriangles[5] *= -1;
    boundingBoxOfTriangles[7] *= -1;
    if (mNextFilter != null) {
      mNextFilter.setGPUImageFilterRedrawRegion(boundingBoxOfTriangles);
    }
  }

  /**
   * Sets the texture coordinates of a mask.
   * Action index 0 sets the second texture, action index 1 the third; other indices are ignored.
   *
   * @param actionIndex   the index of the action from the actual procedure
   * @param textureBuffer texture coordinates for that action's mask
   */
  public void setTextureArrayAtIndex(int actionIndex, final float[] textureBuffer) {
    runOnDraw(new Runnable() {
      @Override
      public void run() {
        switch (actionIndex) {
          case 0:
            // The input is cloned so the caller may reuse its array. Indices other than 0 and 1
            // are dropped silently.
            mTexture2BufferArray = textureBuffer.clone();
            setTexture2Buffer();
            break;
          case 1:
            mTexture3BufferArray = textureBuffer.clone();
            setTexture3Buffer();
            break;
        }
      }
    });
  }

  public void correctForTextureFlipVertical() {
    mFlipVertical = true;
  }

  public void setTexture2VerticesProvidedVertexArray(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    float[] textureCoordinates = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
    System.arraycopy(textureCoordinates, 0, mTexture3BufferArray, 0, 4 * 2);

    ByteBuffer bb = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder());
    FloatBuffer ret = bb.asFloatBuffer();
    ret.put(textureCoordinates);
    ret.flip();
    mTexture3CoordinatesBuffer = bb;
  }

  public void clearVertices() {
    // Eight zero floats collapse every vertex to the origin. The next filter receives a zero-area
    // redraw region.
    float[] noVertices = new float[8];
    setVertexArray(noVertices);
  }

  public void setTexture2VerticesProvidedTextureArray(float[] textureCoordinates) {
    ByteBuffer bb = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder());
    FloatBuffer ret = bb.asFloatBuffer();
    ret.put(textureCoordinates);
    ret.flip();

    // The caller's array must hold at least 8 floats. Only the first 8 floats are copied.
    System.arraycopy(textureCoordinates, 0, mTexture3BufferArray, 0, 4 * 2);
    mTexture3CoordinatesBuffer = bb;
  }

  public void setTexture2VerticesProvidedVertexArray(float[] vertexCoordinates) {
    float[] textureCoordinates = vertexCoordinates.clone();

    // This uses the same vertex-to-texture mapping as setVertexArray, so (-1,1) becomes (0,0).
    for (int i = 0; i < textureCoordinates.length; i += 2) {
      textureCoordinates[i] = (textureCoordinates[i] + 1) / 2;
      textureCoordinates[i + 1] = (-textureCoordinates[i + 1] + 1) / 2;
    }
    setTexture2VerticesProvidedTextureArray(textureCoordinates);
  }

  /**
   * Rotates the second texture's coordinates to the new rotation.
   *
   * @param rotation   amount to rotate GPUImageFilter
   * @param flipHorizo a boolean to flip the image horizontally
   * @param flipVerti  a boolean to flip the image vertically
   */
  @Override
  public void setRotation(final Rotation rotation, final boolean flipHorizo, final boolean flipVerti) {
    super.setRotation(rotation, flipHorizo, flipVerti);

    // make sure texturebuffer is already set before rotation or this is a no-op
    runOnDraw(new Runnable() {
      @Override
      public void run() {
        if (mTexture2BufferArray != null) {
          mTexture2BufferArray = TextureRotationUtilAddon
              .getRotatedTextureArray(mTexture2BufferArray, mTexture2Rotation, mTexture2FlipHorizontal, mTexture2FlipVertical, rotation, flipHorizo,
                  flipVerti);
          setTexture2Buffer();
        }

        mTexture2Rotation = rotation;
        mTexture2FlipHorizontal = flipHorizo;
        mTexture2FlipVertical = flipVerti;
      }
    });
  }

  @Override
  public void setRotation2(final Rotation rotation, final boolean flipHorizo, final boolean flipVerti) {
    super.setRotation2(rotation, flipHorizo, flipVerti);

    // make sure texturebuffer is already set before rotation or this is a no-op
    runOnDraw(new Runnable() {
      @Override
      public void run() {
        if (mTexture3BufferArray != null) {
          mTexture3BufferArray = TextureRotationUtilAddon
              .getRotatedTextureArray(mTexture3BufferArray, mTexture3Rotation, mTexture3FlipHorizontal, mTexture3FlipVertical, rotation, flipHorizo,
                  flipVerti);
          setTexture3Buffer();
        }

        mTexture3Rotation = rotation;
        mTexture3FlipHorizontal = flipHorizo;
        mTexture3FlipVertical = flipVerti;
      }
    });
  }

  /**
   * @param nextFilter next filter in a linked list to output to
   */
  public void setNextFilter(GPUImageFilter nextFilter) {
    mNextFilter = nextFilter;
  }

  public void setProcedure(MFEMakeupProcedure p) {
    mProcedure = p;
    // A null procedure clears both mask textures. Tracking updates then fall back to
    // clearVertices.
    if (mProcedure == null) {
      setBitmapWithIndex(0, null);
      setBitmapWithIndex(1, null);
    } else {
      jniSetProcedure(mProcedure.getNativeState());
    }
  }

  protected void setBitmapWithIndex(int actionIndex, Bitmap textureBitmap) {
    switch (actionIndex) {
      case 0:
        setBitmap(textureBitmap);
        break;
      case 1:
        setBitmap2(textureBitmap);
        break;
    }
  }

  /**
   * Subclasses may return false. The value is passed to native texture coordinate generation as
   * useNativeBitmapSize.
   */
  protected boolean isConstantBitmapSizeSupported() {
    return true;
  }

  @Override
  public void setOutputFramebufferSize(int width, int height) {
    // The output size is passed along the chain so the next filter matches this one.
    super.setOutputFramebufferSize(width, height);
    if (mNextFilter != null) {
      mNextFilter.setOutputFramebufferSize(width, height);
    }
  }

  public void setDisplayParams(DisplayDimensionsParams dimParams) {
    mDisplayParams = dimParams;
  }

  @Override
  protected void runPendingOnDrawTasks() {
    super.runPendingOnDrawTasks();
    // This resets the once-per-pass check in setVertexArray after the queued tasks have run.
    mVertexArraySetThisPass = false;
  }

  public void updateWithTrackingData(float[] trackingData, float[] trackingState, boolean isPortrait, int trackingDataWidth, int trackingDataHeight) {
    if (mProcedure == null) {
      clearVertices();
    } else {
      // Tracking data reaches the native side at once. Rebuilding the mesh and masks is deferred
      // to the draw thread, where GL calls are valid.
      jniUpdateWithTrackingData(trackingData, trackingState, isPortrait, trackingDataWidth, trackingDataHeight);
      runOnDraw(new Runnable() {
        @Override
        public void run() {
          loadMFEParams();
        }
      });
    }
  }

  ////////////// Utility methods used by above methods //////////////////

  /**
   * Utility method called only from the constructor
   */
  private void nativeAllocate() {
    this.mNativeInstance = jniAllocate();
    Log.d(TAG, "Done");
  }

  private void nativeDestroy() {
    // Zeroing the handle after destroying makes repeated calls harmless.
    if (mNativeInstance != 0) {
      jniDestroy();
    }
    mNativeInstance = 0;
  }

  public long getNativeState() {
    return mNativeInstance;
  }

  @Override
  public void finalize() {
    // The native instance is released even if the superclass finalize throws.
    try {
      nativeDestroy();
    } finally {
      try {
        super.finalize();
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }

  // The following methods will do their work in jni


  // static methods
  private static native void registerNatives();


  // dynamic methods
  protected native long jniAllocate();

  /**
   * Also takes the texture bitmap as a mutable-by-reference output;
   * if it is null, it will just return the identifier and not modify bm.
   *
   * @param actionIndex
   * @param bm
   * @return assetpath if mask is background asset based
   */
  private native String jniLoadActionsToGL(int actionIndex, Bitmap bm);

  private native void jniDestroy();

  protected native boolean jniIsStaticMask(int actionIndex);

  protected native boolean jniIsStaticMaskHorizontallyFlipped(int actionIndex);

  protected native void jniLoadDynamicMaskToBitmap(int actionIndex, Bitmap bm);

  protected native String jniGetAssetPath(int actionIndex);

  protected native void jniGetMaskSize(int actionIndex, int[] width, int[] height, int[] model_ids);

  protected native boolean jniIsEyeshadowMask(int actionIndex);

  protected native boolean jniIsLeft(int actionIndex);

  private native void jniGetMaskIndices(int actionIndex, int w_v, int h_v, int[] indices);

  private native void jniGetMaskTextureCoordinates(int actionIndex, float[] textureCoords, int w_v, int h_v, boolean useNativeBitmapSize, float xOffset,
                                                   float yOffset, float surfaceWidth, float surfaceHeight, float[] vertices);

  private native void jniGetMaskVertices(int actionIndex, int w, int h, float[] maskVertices);

  private native void jniGetMaskGridDimensions(int actionIndex, int[] widthOutOfBounds, int[] heightOutOfBounds);

  private native void jniSetProcedure(long procedureNativeState);

  private native void jniUpdateWithTrackingData(float[] trackingData, float[] trackingState, boolean isPortrait, int trackingDataWidth,
                                                int trackingDataHeight);


  private native void jniSetSkinColorData(float[] lipColorRGBV, float[] skinColorRGB, float[] leftSkinColorRGB, float[] rightSkinColorRGB,
                                          float[] squashed3Float);
}
