/*
 * Builds a JDOM element tree holding the parameters of a select command and can serialize it to an
 * XML string. One constructor takes the volume name and slice subset from a ResmdVolume. The other
 * takes a bare volume name with a fixed slice range. Both build a study identifier string and pass
 * it to a shared builder, which fills the single element field.
 */
package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.model.ResmdVolume;

import java.util.UUID;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Generate the parameters for a select command.
 * Several constructors are available, depending on what data is being selected.
 */
public class SelectCommandParameters {
    /**
     * Root <Parameters> element. It is filled in the constructor and not replaced afterwards.
     */
    private Element selectCommandParams;

    public SelectCommandParameters(UUID cellGuid, UUID viewGuid, UUID taskGuid, ResmdVolume resmdVolume, String studyinstanceUid, String repositoryName) {
        // Values are concatenated as given: study "1.2" in repository "PACS" yields
        // "StudyInstanceUID=1.2&DicomRepository=PACS".
        String requestIdentifier = "StudyInstanceUID=" + studyinstanceUid + "&DicomRepository=" + repositoryName;
        String volumeName = resmdVolume.getName();
        String startSlice = resmdVolume.getSubsetStart();
        String endSlice = resmdVolume.getSubsetEnd();
        setSelectCommandParameters(cellGuid, viewGuid, taskGuid, requestIdentifier, volumeName, startSlice, endSlice);
    }

    public SelectCommandParameters(UUID cellGuid, UUID viewGuid, UUID taskGuid, String volumeName, String studyinstanceUid, String repositoryName) {
        String requestIdentifier = "StudyInstanceUID=" + studyinstanceUid + "&DicomRepository=" + repositoryName;
        // With no volume object there is no subset, so the range is fixed at "0" to "4096".
        String startSlice = "0";
        String endSlice = "4096";
        setSelectCommandParameters(cellGuid, viewGuid, taskGuid, requestIdentifier, volumeName, startSlice, endSlice);
    }

    /**
     * Children are appended in a fixed order: TaskGuid, CellGuid, ViewGuid, Identifier, Position,
     * VolumeName, StartSlice, EndSlice and ViewType. Position is always "0" and ViewType always
     * "2D". Calling toString on a null GUID throws NullPointerException.
     */
    private void setSelectCommandParameters(UUID cellGuid, UUID viewGuid, UUID taskGuid, String requestIdentifier, String volumeName, String startSlice, String endSlice) {
        selectCommandParams = new Element("Parameters");
        selectCommandParams.addContent(new Element("TaskGuid").addContent(taskGuid.toString()));
        selectCommandParams.addContent(new Element("CellGuid").addContent(cellGuid.toString()));
        selectCommandParams.addContent(new Element("ViewGuid").addContent(viewGuid.toString()));
        selectCommandParams.addContent(new Element("Identifier").addContent(requestIdentifier));
        selectCommandParams.addContent(new Element("Position").addContent("0"));
        selectCommandParams.addContent(new Element("VolumeName").addContent(volumeName));
        selectCommandParams.addContent(new Element("StartSlice").addContent(startSlice));
        selectCommandParams.addContent(new Element("EndSlice").addContent(endSlice.toString()));
        selectCommandParams.addContent(new Element("ViewType").addContent("2D"));

        // A nested <Parameters> block repeats the volume name and slice bounds as Name/Value
        // pairs, so each value appears twice in the output.
        Element parameters = new Element("Parameters");
        addLoadParameter(parameters, "volumeName", volumeName);
        addLoadParameter(parameters, "startSlice", ""+startSlice);
        addLoadParameter(parameters, "endSlice", ""+endSlice);
        selectCommandParams.addContent(parameters);
    }

    /**
     * Appends <Parameter><Name>name</Name><Value>value</Value></Parameter> to the given parent.
     */
    private void addLoadParameter(Element parameters, String name, String value) {
        Element parameter = new Element("Parameter");
        parameter.addContent(new Element("Name").addContent(name));
        parameter.addContent(new Element("Value").addContent(value));
        parameters.addContent(parameter);
    }

    /**
     * Returns the live element rather than a copy, so a caller's changes show up in later
     * getParamsAsString output.
     */
    public Element getSelectCommandParams() {
        return selectCommandParams;
    }

    /**
     * Serializes the current tree again on every call.
     */
    public String getParamsAsString() {
        XMLOutputter out = new XMLOutputter();
        return out.outputString(selectCommandParams);
    }
}
