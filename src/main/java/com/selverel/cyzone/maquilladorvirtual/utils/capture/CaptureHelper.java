package com.selverel.cyzone.maquilladorvirtual.utils.capture;

/**
 * The helper CaptureController keeps a field for. Nothing in the app sets or reads it, so it has
 * no members.
 */
public class CaptureHelper {
}
