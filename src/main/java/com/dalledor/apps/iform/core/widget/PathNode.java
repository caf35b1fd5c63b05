package com.dalledor.apps.iform.core.widget;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of the strokes a DrawingView draws while recording is on.
 */
public class PathNode {

    private final List<Path> mPaths = new ArrayList<Path>();

    public PathNode() {
    }

    void add(Path path) {
        mPaths.add(path);
    }

    public void clearList() {
        mPaths.clear();
    }
}
