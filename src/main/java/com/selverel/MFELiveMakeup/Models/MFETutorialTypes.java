/*
 * Groups the tutorial enums for pages, eyeliner styles and eyeshadow colours, each carrying an int
 * that get() returns.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFETutorialTypes {
    /**
     * Values run 0 to 11 in declaration order, so get() equals ordinal(). The X steps take 8 and 9
     * ahead of Step8Finish at 10, so the step number in a name is not its value.
     */
    public enum MFEEyeLinerPage{
        MFEEyeLinerPageIntro(0),
        MFEEyeLinerPageStep1Prep(1),
        MFEEyeLinerPageStep2Prime(2),
        MFEEyeLinerPageStep3Build(3),
        MFEEyeLinerPageStep4Line(4),
        MFEEyeLinerPageStep5Retrace(5),
        MFEEyeLinerPageStep6Angle(6),
        MFEEyeLinerPageStep7Fill(7),
        MFEEyeLinerPageStepXSketch(8),
        MFEEyeLinerPageStepXBlend(9),
        MFEEyeLinerPageStep8Finish(10),
        MFEEyeLinerPagePreview(11)
        ;

        /**
         * Set only by the constructor, and no method here changes it afterwards.
         */
        private int value;
        MFEEyeLinerPage(int value){
            this.value = value;
        }

        public int get(){
            return value;
        }

    }

    /**
     * Value 0 stands for no eyeliner style; the rest follow declaration order.
     */
    public enum MFEEyeLinerStyle{
        MFEEyeLinerStyleNone(0),
        MFEEyeLinerStyleNatural(1),
        MFEEyeLinerStyleSmoky(2),
        MFEEyeLinerStyleWinged(3)
        ;

        private int value;
        MFEEyeLinerStyle(int style){
            this.value = style;
        }

        public int get(){
            return value;
        }
    }

    /**
     * Values 0 to 7 again match declaration order, running from the intro to the preview page.
     */
    public enum MFEEyeShadowPage{
        MFEEyeShadowPageIntro(0),
        MFEEyeShadowPageStep1Prep(1),
        MFEEyeShadowPageStep2Prime(2),
        MFEEyeShadowPageStep3Line(3),
        MFEEyeShadowPageStep4Shadow(4),
        MFEEyeShadowPageStep5Blend(5),
        MFEEyeShadowPageStep6Finish(6),
        MFEEyeShadowPagePreview(7)
        ;

        private int value;
        MFEEyeShadowPage(int value){
            this.value = value;
        }

        public int get(){
            return value;
        }
    }

    /**
     * Value 0 stands for no colour, and each colour after it follows declaration order.
     */
    public enum MFEEyeShadowColor{
        MFEEyeShadowColorNone(0),
        MFEEyeShadowColorPurple(1),
        MFEEyeShadowColorGrey(2),
        MFEEyeShadowColorBlack(3),
        MFEEyeShadowColorBrown(4)
        ;

        private int value;
        MFEEyeShadowColor(int value){
            this.value = value;
        }

        public int get(){
            return value;
        }
    }
}
