/*
 * A JDOM element that carries a version number, starting at 1, and clones as a tree of versioned
 * nodes. cloneFrom and cloneContent rebuild each nested element as a VersionedElement through
 * cloneFrom, whose attributes become VersionedAttribute copies. Other content, such as text, is
 * copied through its own clone.
 */
package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

class VersionedElement extends Element implements XmlVersionable {
  
  public VersionedElement() {
    super();
  }

  public VersionedElement(String name) {
    super(name);
  }

  public VersionedElement(String name, String namespace) {
    super(name, namespace);
  }

  public VersionedElement(String name, String prefix, String uri) {
    super(name, prefix, uri);
  }

  public VersionedElement(String name, Namespace namespace) {
    super(name, namespace);
  }
  
  public Object clone() {
    return cloneFrom(this);
  }

  /**
   * Copies this element's content list rather than the element itself: element children become
   * VersionedElement trees, and the rest uses its own clone.
   */
  public List cloneContent() {
    int contentSize = this.getContentSize();
    List newList = new ArrayList(contentSize);
    for (int i = 0; i < contentSize; i++) {
      Content content = this.getContent(i);
      if (content instanceof Element) {
        newList.add(cloneFrom((Element)content));
      }
      else {
        newList.add(content.clone());
      }
    }
    return newList;
  }

  /**
   * Clone an element.
   */
  public static VersionedElement cloneFrom(Element other) {
    VersionedElement newElement;

    // Versions are not copied, so every node of the copy starts at version 1; a null input gives
    // null.
    if (other == null) {
      newElement = null;
    } else {
      // Only the name and namespace come from the source here; attributes and content are copied
      // by the loops below.
      newElement = new VersionedElement(other.getName(), other.getNamespace());

      // copy attributes
      List attrList = other.getAttributes();
      for(int i = 0; i < attrList.size(); i++) {
        newElement.setAttribute(VersionedAttribute.cloneFrom((Attribute)attrList.get(i)));
      }

      // deep copy content
      int contentSize = other.getContentSize();
      for (int i = 0; i < contentSize; i++) {
        Content content = other.getContent(i);
        if (content instanceof Element) {
          newElement.addContent(cloneFrom((Element)content));
        }
        else {
          newElement.addContent((Content) content.clone());
        }
      }
    }

    return newElement;
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long value) {
    version = value;
  }
  
  private long version = 1;
}
