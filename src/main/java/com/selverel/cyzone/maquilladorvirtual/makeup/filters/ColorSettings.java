package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

/**
 * Settings of the skin pipeline. The four amounts weigh its steps at full intensity: smoothing
 * and skin tone 0 to 1, sharpening in steps of 4% (5 gives 1.2 at full intensity), the cheeks 0
 * to 1.
 */
public class ColorSettings
{
	public float whiteness;
	public float value;
	public float saturation;
	public float redHue;
	public float intensity;

	public float smoothingAmount = 1f;
	public float sharpenAmount = 5f;
	public float skinToneAmount = 1f;
	public float cheekAmount = 1f;
}
