/*
 * Assembles a makeup look as an ordered list of native-backed procedures. Each add method turns a
 * product into one or more procedures, usually a left and right pair, taking mask asset paths from
 * one MFEMaskManager shared by all looks. Products are copied before they are attached, so later
 * changes to the caller's product do not reach the look. Eyeshadow is kept as a set of passes:
 * every pass index below EyeShadowEffect.getNumEyeShadowPasses() gets a procedure, and unused
 * passes receive a fixed filler product. The replace methods drop the procedure holding the same
 * mask and append the new one at the end.
 */
package com.selverel.MFELiveMakeup.Models;

import android.util.Log;
import android.util.Pair;

import com.selverel.MFELiveMakeup.Effects.EyeShadowEffect;
import com.selverel.MFELiveMakeup.MFEMaskManager;
import com.selverel.MFELiveMakeup.Models.MaskParams.FoundationMaskParams;
import com.selverel.libs.bitmap.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
    A makeup "look": an ordered list of makeup procedures.
 */
public class MFEMakeupLook {
    /**
     * Insertion order is kept; getProcedures hands out this same list, so callers that edit it
     * change the look.
     */
    private List<MFEMakeupProcedure> mProcedures = new ArrayList<>();
    /**
     * Static, so every look, past and future, resolves mask paths through whatever manager was set
     * last.
     */
    private static MFEMaskManager mMaskManager;

    static {
        setStaticMaskPathManager(new MFEMaskManager());
    }


    public static void setStaticMaskPathManager(MFEMaskManager maskManager) {
        mMaskManager = maskManager;
    }


    public List<MFEMakeupProcedure> getProcedures(){
        return mProcedures;
    }

    /**
     * Slot 0 takes the gradient mask and slot 1 the alpha mask; a null path leaves that slot as
     * the native init set it.
     */
    private MFEMakeupProcedure addProcedure(MFEMask mfeMask, String assetUrlGradient, String assetUrlAlpha, MFEMakeupProduct mMFEMakeupProduct ){
        MFEMakeupProcedure procedure = new MFEMakeupProcedure(mfeMask);
        if (assetUrlGradient != null){
            procedure.setStaticMask(0, assetUrlGradient); // gradiant
        }

        if (assetUrlAlpha != null){
            procedure.setStaticMask( 1,assetUrlAlpha); // alpha
        }
        addProcedure(procedure, mMFEMakeupProduct);
        return procedure;
    }

    /**
     * Only action 0 receives the product, and it gets a copy made with the MFEMakeupProduct copy
     * constructor.
     */
    private void addProcedure(MFEMakeupProcedure procedure, MFEMakeupProduct mMFEMakeupProduct ){
        MFEMakeupProduct tempProduct = new MFEMakeupProduct(mMFEMakeupProduct);
        procedure.setProduct(0, tempProduct);
        addProcedure(procedure);
    }

    private void addProcedure(MFEMakeupProcedure procedure){
        mProcedures.add(procedure);
    }

    /**
     * Value holder describing one eyeshadow pass: product, style and whether the deformable
     * subtype (1) is used.
     */
    public static class MFEEyeshadowLook {
        public MFEMakeupProduct product;
        public Integer style;
        public boolean deformable;

        public MFEEyeshadowLook(MFEMakeupProduct p, Integer s){
            this(p, s, false);
        }

        public MFEEyeshadowLook(MFEMakeupProduct p, Integer s, boolean df) {
            product = p;
            style = s;
            deformable = df;
        }
    }

    /**
     * With three passes and keys {0, 1}, passes 0 and 1 use their entries and pass 2 gets the
     * filler product. Fillers use the style of whichever entry the HashMap iterated last, or 0 for
     * an empty map.
     */
    public void addEyeshadow(HashMap<Integer, MFEEyeshadowLook> eyeshadowByPassId) {
        List<Integer> allPasses = new ArrayList<>();
        int passId = 0;
        for (; passId < EyeShadowEffect.getNumEyeShadowPasses(); ++passId) {
            Log.e("MFEMakeupLook", "CASEY FIX THIS");
            allPasses.add(passId);
        }

        int style = 0;
        List<Integer> enabledPasses = new ArrayList<>();
        for (Integer eyeshadowPassId : eyeshadowByPassId.keySet()) {
            MFEEyeshadowLook eyeshadowLook = eyeshadowByPassId.get(eyeshadowPassId);
            MFEMakeupProduct product = eyeshadowLook.product;
            style = eyeshadowLook.style;
            addEyeshadow(product, style, eyeshadowPassId, eyeshadowLook.deformable);
            enabledPasses.add(eyeshadowPassId);
        }

        for (Integer eyeshadowPassId : allPasses) {
            if (!enabledPasses.contains(eyeshadowPassId)) {
                MFEMakeupProduct product = new MFEMakeupProduct(0, 0, 0, 255, 0, 0, 0, 0.0f, 0);
                addEyeshadow(product, style, eyeshadowPassId, false);
            }
        }
    }

    /**
     * Both masks of the pass share one gradient path from getEyeShadowMask(style, -1), and no
     * alpha mask is set.
     */
    private void addEyeshadow(MFEMakeupProduct product, int style, int eyeshadowPassId, boolean deformable) {
        String NoOutermostMask = mMaskManager.getEyeShadowMask(style, -1);
        MFEMask[] passMasks = MFEMask.getEyeshadowEnumBySubStyle(eyeshadowPassId);

        addEyeshadow(passMasks[0], NoOutermostMask, null, product, deformable);
        addEyeshadow(passMasks[1], NoOutermostMask, null, product, deformable);
    }

    public void addEyeshadow(MFEMask effect, String assetUrlGradient, String assetUrlNoAug, MFEMakeupProduct mMFEMakeupProduct, boolean deformable) {
        // The deformable flag picks procedure subtype 1, otherwise 0, in place of the mask's own
        // subtype.
        MFEMakeupProcedure procedure = new MFEMakeupProcedure(effect, deformable ? 1 : 0);
        if (assetUrlGradient != null) {
            procedure.setStaticMask(0, assetUrlGradient); // gradiant
        }
        if (assetUrlNoAug != null) {
            procedure.setStaticMask(1, assetUrlNoAug); // alpha
        }
        addProcedure(procedure, mMFEMakeupProduct);
    }

    public void addEyeshadow(MFEMakeupProduct product) {
        addEyeshadow(product, 10);
    }

    /**
     * Wraps the product as pass 0 only, so every other pass is filled with the filler product.
     */
    public void addEyeshadow(MFEMakeupProduct product, int styleMask) {
        HashMap<Integer, MFEEyeshadowLook> eyeshadow = new HashMap<>();
        eyeshadow.put(0, new MFEEyeshadowLook(product, styleMask));
        addEyeshadow(eyeshadow);
    }

    /**
     * Throws unless the procedure has the eyeshadow mask type. A procedure holding the same mask
     * object is removed, the new one is appended, and any pass index that still has no procedure
     * gets a filler with style 1.
     */
    public void replaceEyeShadow(MFEMakeupProcedure procedure) {
        Preconditions.checkArgument(procedure.mask.type == MFEMask.EYESHADOW_L_0.type, "invalid procedure to replace");
        List<Integer> allEyeShadowPasses = new ArrayList<>();
        int passId = 0;
        for (; passId < EyeShadowEffect.getNumEyeShadowPasses(); ++passId)
            allEyeShadowPasses.add(passId);

        List<Integer> currentEyeShadowPasses = new ArrayList<>();
        List<MFEMakeupProcedure> eyeshadowProcedures = getEyeshadowProcedures();
        for (MFEMakeupProcedure eyeshadowProcedure : eyeshadowProcedures) {
            currentEyeShadowPasses.add((int)eyeshadowProcedure.mask.subType);
        }

        // Matches on the same mask instance and throws if more than one procedure has it.
        List<MFEMakeupProcedure> existingEyeshadowProcedures = getProcedureByEffect(procedure);
        for (MFEMakeupProcedure existingEyeShadowProcedure : existingEyeshadowProcedures) {
            if (!currentEyeShadowPasses.contains(existingEyeShadowProcedure.mask.subType))
                currentEyeShadowPasses.add((int)existingEyeShadowProcedure.mask.subType);

            if (existingEyeShadowProcedure.mask == procedure.mask)
                mProcedures.remove(existingEyeShadowProcedure);
        }

        mProcedures.add(procedure);
        currentEyeShadowPasses.add((int)procedure.mask.subType);

        for (Integer eyeShadowPass : allEyeShadowPasses) {
            if (!currentEyeShadowPasses.contains(eyeShadowPass)) {
                MFEMakeupProduct product = new MFEMakeupProduct(0, 0, 0, 255, 0, 0, 0, 0.0f, 0);
                addEyeshadow(product, 1, eyeShadowPass, false);
            }
        }
    }

    public void addBlush(MFEMakeupProduct product){
        addBlush(product, 1);
    }

    /**
     * Both sides share the style's gradient path and the common blush subtract mask as alpha.
     */
    public void addBlush(MFEMakeupProduct product, int styleMask){
        String gradient = mMaskManager.getBlushMask(styleMask);
        String alpha = mMaskManager.getBlushSubtractMask();

        addProcedure(MFEMask.BLUSH_L, gradient, alpha, product);
        addProcedure(MFEMask.BLUSH_R, gradient, alpha, product);
    }

    public void addBlush(MFEMask effectL, MFEMask effectR, MFEMakeupProduct product){
        // The blush style is read from the left mask's subtype, and the right mask reuses the same
        // paths.
        int blushStyle = (int)effectL.subType;
        String gradient = mMaskManager.getBlushMask(blushStyle);
        String alpha = mMaskManager.getBlushSubtractMask();

        addProcedure(effectL, gradient, alpha, product);
        addProcedure(effectR, gradient, alpha, product);
    }

    public void addLipstick(MFEMakeupProduct product){
        addLipstick(product, null);
    }

    public void addLipstick(MFEMakeupProduct product, MFEMakeupProductLipstickCosmic cosmicProduct){
        // The cosmic product is only stored on the procedure and may stay null; the regular
        // product goes to action 0.
        MFEMakeupProcedureLipstick procedure = new MFEMakeupProcedureLipstick(MFEMask.LIPSTICK_FULL);
        procedure.mCosmicProduct = cosmicProduct;
        addProcedure(procedure, product);
    }

    public void addLipliner(MFEMakeupProduct product){
        addProcedure(MFEMask.LIPLINER, null, null, product);
    }

    public void addFoundation(MFEMakeupProduct product){
        addProcedure(MFEMask.FOUNDATION_FULL, null, null, product);
    }

    public void addFoundation(MFEMakeupProduct product, float maskValue){
        FoundationMaskParams params = new FoundationMaskParams(maskValue);
        // The subtype comes from FOUNDATION_FULL itself, and the mask value reaches jniInit inside
        // FoundationMaskParams.
        MFEMakeupProcedure procedure = new MFEMakeupProcedure(MFEMask.FOUNDATION_FULL, (int)MFEMask.FOUNDATION_FULL.subType, params);
        addProcedure(procedure, product);
    }


    public void addPowder(MFEMakeupProduct product){
        addProcedure(MFEMask.POWDER, null, null, product);
    }

    /**
     * Concealer sets only the gradient slot; alpha is left at its native default for both sides.
     */
    public void addConcealer(MFEMakeupProduct product, int styleMask){
        String gradient = mMaskManager.getConcealerMask(styleMask);
        String alpha = null;
        addProcedure(MFEMask.CONCEALER_L, gradient, alpha, product);
        addProcedure(MFEMask.CONCEALER_R, gradient, alpha, product);
    }

    public void addBrow(MFEMakeupProduct product){

        addProcedure(MFEMask.BROW_L, null, null, product);
        addProcedure(MFEMask.BROW_R, null, null, product);
    }

    public void addFaceSmoothing(){
        // Face smoothing takes no caller product and always uses this fixed one.
        MFEMakeupProduct product = new MFEMakeupProduct(255, 255, 255, 255, 1, 0, 0, 0.0f, 0);
        addProcedure(MFEMask.FOUNDATION_FACE_SMOOTHING, null, null, product);
    }


    public void addEyeLiner(MFEMakeupProduct product) {
        addEyeLiner(product, 1);
    }

    /**
     * Uses subtype 0; a non-null assetPath overrides slot 0 on both sides, and null keeps the
     * native default.
     */
    public void addDeformableEyeLiner(MFEMakeupProduct product, String assetPath) {
        int eyeLinerStyle = 0; // deformable mask
        MFEMakeupProcedure procedure = new MFEMakeupProcedure(MFEMask.EYELINER_L, eyeLinerStyle);
        MFEMakeupProcedure procedureRight = new MFEMakeupProcedure(MFEMask.EYELINER_R, eyeLinerStyle);

        if (assetPath != null) {
            procedure.setStaticMask(0, assetPath); // overwrite mask
            procedureRight.setStaticMask(0, assetPath); // overwrite mask
        }

        addProcedure(procedure, product);
        addProcedure(procedureRight, product);
    }

    public void addEyeLiner(MFEMakeupProduct product, int eyeLinerStyle){
        MFEMakeupProcedure procedure = new MFEMakeupProcedure(MFEMask.EYELINER_L, eyeLinerStyle);
        MFEMakeupProcedure procedureRight = new MFEMakeupProcedure(MFEMask.EYELINER_R, eyeLinerStyle);

        addProcedure(procedure, product);
        addProcedure(procedureRight, product);
    }

    /**
     * Throws unless the mask type is eyeliner; at most one procedure with the same mask instance
     * is removed, and the replacement moves to the end of the list.
     */
    public void replaceEyeLiner(MFEMakeupProcedure procedure) {
        Preconditions.checkArgument(procedure.mask.type == MFEMask.EYELINER_L.type, "invalid procedure to replace");

        List<MFEMakeupProcedure> eyelinerProcedures = getProcedureByEffect(procedure);
        for (MFEMakeupProcedure eyelinerProcedureToRemove : eyelinerProcedures) {
            mProcedures.remove(eyelinerProcedureToRemove);
        }

        mProcedures.add(procedure);
    }

    public void addMascara(MFEMakeupProduct product, boolean upper) {
        // Position 0 is used for the path and contour lookups. setProduct here is the mascara
        // override, which copies the product itself, so the plain addProcedure is used.
        int position = 0;
        MFEMakeupProcedureMascara procedure = new MFEMakeupProcedureMascara();
        procedure.setProduct(0, product);
        procedure.isUpper = upper;
        procedure.path = mMaskManager.getMascaraMaskPath(position, procedure.isUpper);
        procedure.contour = mMaskManager.getMascaraContour(position, procedure.isUpper);
        addProcedure(procedure);
    }

    /**
     * This form stores per-side mask bitmaps instead of a path; leftRight.first and
     * leftRight.second become minX and maxX.
     */
    public void addMascara(MFEMakeupProduct product, int position, float verticalScaleFactor, boolean upper) {
        MFEMakeupProcedureMascara procedure = new MFEMakeupProcedureMascara();
        procedure.setProduct(0, product);
        procedure.isUpper = upper;
        procedure.leftMascaraMask = mMaskManager.getMascaraMask(product, position, true, procedure.isUpper);
        procedure.rightMascaraMask = mMaskManager.getMascaraMask(product, position, false, procedure.isUpper);
        procedure.contour = mMaskManager.getMascaraContour(position, procedure.isUpper);

        Pair<Integer, Integer> leftRight = mMaskManager.getMascaraMinMaxX(position, procedure.isUpper);
        procedure.minX = leftRight.first;
        procedure.maxX = leftRight.second;
        procedure.verticalScaleFactor = verticalScaleFactor;
        addProcedure(procedure);
    }

    /**
     * Removes every procedure whose mask type matches MASCARA_DEFAULT, then builds a mascara
     * procedure with the replacement's asset path and adds it to the look.
     */
    public void replaceLash(MFEMakeupProcedure procedure) {
        List<MFEMakeupProcedure> lashProcedures = getLashProcedures();
        for (MFEMakeupProcedure lashProcedure : lashProcedures) {
            mProcedures.remove(lashProcedure);
        }

        // Only the asset path is carried over; isUpper, contour, bitmaps and the replacement's
        // product are not copied.
        MFEMakeupProcedureMascara mascaraProcedure = new MFEMakeupProcedureMascara(MFEMask.MASCARA_DEFAULT);
        mascaraProcedure.path = procedure.getAssetPath();
        addProcedure(mascaraProcedure);
    }

    /**
     * Returns an empty list when no procedure holds this mask instance.
     */
    private List<MFEMakeupProcedure> getProcedureByEffect(MFEMakeupProcedure procedure) {
        List<MFEMakeupProcedure> existingProcedures = getProcedures();
        List<MFEMakeupProcedure> currentProcedures = new ArrayList<>();
        for (MFEMakeupProcedure existingProcedure : existingProcedures) {
            if (existingProcedure.mask == procedure.mask)
                currentProcedures.add(existingProcedure);
        }
        Preconditions.checkArgument(currentProcedures.size() <=1, "");
        return currentProcedures;
    }

    /**
     * Matches on mask type, so every eyeshadow pass and side is collected.
     */
    private List<MFEMakeupProcedure> getEyeshadowProcedures() {
        List<MFEMakeupProcedure> currentEyeShadowProcedures = new ArrayList<>();
        List<MFEMakeupProcedure> existingProcedures = getProcedures();
        for (MFEMakeupProcedure existingProcedure : existingProcedures) {
            if (existingProcedure.mask.type == MFEMask.EYESHADOW_L_0.type)
                currentEyeShadowProcedures.add(existingProcedure);
        }
        return currentEyeShadowProcedures;
    }

    private List<MFEMakeupProcedure> getLashProcedures() {
        List<MFEMakeupProcedure> currentLashProcedures = new ArrayList<>();
        List<MFEMakeupProcedure> existingProcedures = getProcedures();
        for (MFEMakeupProcedure existingProcedure : existingProcedures) {
            if (existingProcedure.mask.type == MFEMask.MASCARA_DEFAULT.type)
                currentLashProcedures.add(existingProcedure);
        }
        return currentLashProcedures;
    }

    /**
     * Demo look: eyeshadow passes 0 and 1 at style 2 with the rest filled, plus blush, foundation,
     * lipstick, upper and lower mascara, and eyeliner style 1.
     */
    public static MFEMakeupLook getSampleLook(){
        MFEMakeupLook look = new MFEMakeupLook();

        // eyeshadow
        MFEMakeupProduct coloreyeshadow = new MFEMakeupProduct(255, 155, 0, 255, 1, 0, 0, 0.f, 0);
        MFEMakeupProduct coloreyeshadow2 = new MFEMakeupProduct(0, 155, 255, 255, 1, 0, 0, 0.f, 0);

        HashMap<Integer, MFEEyeshadowLook> eyeshadowByPassId = new HashMap<>();
        eyeshadowByPassId.put(0, new MFEEyeshadowLook(coloreyeshadow, 2));
        eyeshadowByPassId.put(1, new MFEEyeshadowLook(coloreyeshadow2, 2));

        look.addEyeshadow(eyeshadowByPassId);

        // blush
        MFEMakeupProduct colorblush = new MFEMakeupProduct(255, 0, 120, 255, 0.5f, 0.f, 0.f, 0.f, 0);
        look.addBlush(colorblush);

        // foundation
        MFEMakeupProduct colorFoundation = new MFEMakeupProduct(255, 240, 240, 255, 1, 0, 0, 0.f, 0);
        look.addFoundation(colorFoundation);

        // lipstick
        MFEMakeupProduct lipstick = new MFEMakeupProduct(255, 0, 120, 255, 1, 3.f, 0, 0.8f, 0);
        look.addLipstick(lipstick);

        // mascara
        MFEMakeupProduct colorMascara = new MFEMakeupProduct(0, 0, 0, 255, 1, 0, 0, 0.f, 0);
        look.addMascara(colorMascara, true); // upper
        look.addMascara(colorMascara, false); // lower

        // eyeliner
        MFEMakeupProduct colorEyeLiner = new MFEMakeupProduct(0, 0, 0, 255, 1, 0, 0, 0, 0);
        look.addEyeLiner(colorEyeLiner, 1);

        return look;
    }

}
