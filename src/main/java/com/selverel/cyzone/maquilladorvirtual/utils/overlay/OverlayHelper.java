package com.selverel.cyzone.maquilladorvirtual.utils.overlay;

/**
 * The overlay FaceTrackingManager keeps a field for. Nothing in the app sets or reads it, so it
 * has no members.
 */
public class OverlayHelper {
}
