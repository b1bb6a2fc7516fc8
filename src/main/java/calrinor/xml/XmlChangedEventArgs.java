package calrinor.xml;

import org.jdom.Attribute;
import org.jdom.Element;

import calrinor.event.EventArgs;
import calrinor.util.StringUtil;

/**
 * Provides information about a change to XML data.
 */
public class XmlChangedEventArgs implements EventArgs {

  public XmlChangedEventArgs(Object changed, String path, boolean isAttribute, String newText,
      XmlChangeType changeType) {

    // The path is normalized before being stored, so getPath returns the normalized form.
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("path cannot be null or empty");
    }

    this.changed = changed;
    this.path = XmlUtility.normalizePath(path);
    this.isAttribute = isAttribute;
    this.newText = newText;
    this.changeType = changeType;
  }

  /**
   * Gets the path of the changed XML element or attribute.
   * @return the normalized path that identifies the changed XML element or attribute.
   */
  public String getPath() {
    return path;
  }

  /**
   * The setter stores the value as given, without normalizing it.
   */
  void setPath(String value) {
    path = value;
  }

  public boolean isAttribute() {
    return isAttribute;
  }

  /**
   * The casts throw ClassCastException when the changed object is the other kind.
   */
  public Element getElement() {
    return (Element)changed;
  }

  public Attribute getAttribute() {
    return (Attribute)changed;
  }

  public String getNewText() {
    return newText;
  }

  public XmlChangeType getChangeType() {
    return changeType;
  }

  /**
   * Gets the DiffScript element representation of the event so that it can be
   * applied to a data store using the differential update process.
   * @return The differential update XML.
   */
  public Element asDiffScript() {
    Element script = new Element("DiffScript");

    // For a None change the script stays empty.
    if (changeType.equals(XmlChangeType.Deletion)) {
      XmlDifference.appendRemoveDiff(path, isAttribute, script);
    }
    else if (changeType.equals(XmlChangeType.Insertion)) {
      if (isAttribute) {
        // An inserted attribute is written as an element named after the attribute, with the value
        // as its text.
        Element modified = new Element(((Attribute)changed).getName());
        modified.setText(((Attribute)changed).getValue());
        XmlDifference.appendInsertDiff(path, isAttribute, modified, script);
      }
      else {
        XmlDifference.appendInsertDiff(path, isAttribute, (Element)changed, script);
      }
    }
    else if (changeType.equals(XmlChangeType.ValueModification)) {
      XmlDifference.appendModifyDiff(path, isAttribute, newText, script);
    }

    return script;
  }

  private final Object changed;
  private String path;
  private final boolean isAttribute;
  private final String newText;
  private final XmlChangeType changeType;
}
