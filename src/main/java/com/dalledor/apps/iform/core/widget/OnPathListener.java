package com.dalledor.apps.iform.core.widget;

/**
 * Listener type a DrawingView holds for its strokes; it declares no callbacks.
 */
public interface OnPathListener {
}
