/*
 * A JDOM attribute that carries a version number, starting at 1, read and set through
 * XmlVersionable.
 */
package calrinor.xml;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

class VersionedAttribute extends Attribute implements XmlVersionable {
  
  public VersionedAttribute() {
    super();
  }

  public VersionedAttribute(String name, String value) {
    super(name, value);
  }

  public VersionedAttribute(String name, String value, int type) {
    super(name, value, type);
  }

  public VersionedAttribute(String name, String value, int type, Namespace namespace) {
    super(name, value, type, namespace);
  }

  public VersionedAttribute(String name, String value, Namespace namespace) {
    super(name, value, namespace);
  }

  /**
   * Returns a VersionedAttribute rather than a plain Attribute.
   */
  public Object clone() {
    return cloneFrom(this);
  }

  /**
   * Copies name, value, type and namespace but not the version, so a clone always starts at
   * version 1; null gives null.
   */
  public static VersionedAttribute cloneFrom(Attribute other) {
    return (other == null) ? null : new VersionedAttribute(other.getName(), other.getValue(),
        other.getAttributeType(), other.getNamespace());
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long value) {
    version = value;
  }
  
  public Element getParentElement() {
    return super.getParent();
  }
  
  private long version = 1;

}
