/*
 * Gives access to markers on one current workspace file through one shared instance. setFile picks
 * the file, and ParserPartListener does this when a JavaScript editor activates. Create,
 * delete-all and lookup calls then act on that file. CoreExceptions are printed or ignored, so a
 * failure shows up as a null result or as no change. hasErrors is static and checks any given
 * file.
 */
package com.elnevik.jseclipse.text;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class JsMarkersFactory {
    /**
     * Marker type ID used for breakpoint markers, and also cleared by deleteProblems.
     */
    public static String BREAKPOINT = "com.elnevik.jseclipse.jsbreakpoint";

    private static JsMarkersFactory instance = new JsMarkersFactory();

    /**
     * Null until setFile is called, so methods that use it throw NullPointerException before then.
     */
    private IFile fFile;

    private JsMarkersFactory() {
    }

    public static JsMarkersFactory getInstance() {
        return instance;
    }

    public void setFile(IFile file) {
        this.fFile = file;
    }

    public String getResourceName() {
        return fFile.getName();
    }

    public void createMarker(Map attributes, String type) {
        try {
            MarkerUtilities.createMarker(fFile, attributes, type);
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the marker could not be created.
     */
    public IMarker createMarker(String type) {
        IMarker marker = null;
        try {
            marker = fFile.createMarker(type);
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return marker;
    }

    public void deleteMarker(IMarker marker) {
        try {
            marker.delete();
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes markers of this type and its subtypes on the current file, and ignores any failure
     * without output.
     */
    public void deleteAllMarkers(String type) {
        try {
            fFile.deleteMarkers(type, true, IResource.DEPTH_INFINITE);
        } catch (CoreException e) {
        }
    }

    public void deleteProblems() {
        deleteAllMarkers(IMarker.PROBLEM);
        deleteAllMarkers(BREAKPOINT);
    }

    /**
     * Returns null when the lookup fails, which is different from an empty array for no markers.
     */
    public IMarker[] getMarkers(String type) {
        IMarker[] problems = null;
        try {
            problems = fFile.findMarkers(type, true, IResource.DEPTH_INFINITE);
        } catch (CoreException e) {
        }
        return problems;
    }

    /**
     * True when the file has at least one problem marker, counting subtypes. A lookup failure
     * counts as no errors.
     */
    public static boolean hasErrors(IFile file) {

        try {
            IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            if (markers == null || markers.length == 0) {
                return false;
            } else {
                return true;
            }
        } catch (CoreException e) {
            e.printStackTrace();
            return false;
        }
    }
    
}
