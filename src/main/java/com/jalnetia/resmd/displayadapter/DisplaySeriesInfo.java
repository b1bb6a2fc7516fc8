/*
 * Bundles a study, a series and a set of referenced-instance strings into one mutable holder.
 * Fields come from the three-argument constructor or the setters, and the getters hand back the
 * same references they hold.
 */
package com.jalnetia.resmd.displayadapter;

import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;

import java.util.HashSet;

public class DisplaySeriesInfo {

    private Study study;
    private Series studyContentItem;
    private HashSet<String> koReferencedInstances;
    
    /**
     * Leaves every field null, so getters return null until the matching setter runs.
     */
    public DisplaySeriesInfo() {
        this.study = null;
        this.studyContentItem = null;
        this.koReferencedInstances = null;
    }
    
    public DisplaySeriesInfo(Study selectedStudy, Series studyContentItem, HashSet<String> newReferencedInstances) {
        this.study = selectedStudy;
        this.studyContentItem = studyContentItem;
        this.koReferencedInstances = newReferencedInstances;
    }
    
    public Study getStudy() {
        return study;
    }
    
    public void setStudy(Study study) {
        this.study = study;
    }
    
    public Series getStudyContentItem() {
        return studyContentItem;
    }
    
    public void setStudyContentItem(Series studyContentItem) {
        this.studyContentItem = studyContentItem;
    }
    
    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show through the
     * getter.
     */
    public void setKOReferencedInstances(HashSet<String> newReferencedInstances) {
        this.koReferencedInstances = newReferencedInstances;
    }
    
    public HashSet<String> getKOReferencedInstances() {
        return this.koReferencedInstances;
    }
    
}
