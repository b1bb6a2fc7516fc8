package calrinor.xml;

/**
 * Specifies the type of XML change that caused the notification.
 */
public enum XmlChangeType
{
  /** The XML element was not changed. */
  None,

  /** The XML element value or attribute value was changed. */
  ValueModification,

  /** A XML element or attribute was inserted. */
  Insertion,

  /** A XML element or attribute was deleted. */
  Deletion
}
