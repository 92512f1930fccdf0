/*
 * Represents an entity reference with a name and public and system IDs. Each setter asks a
 * TextUtils3 check for a reason and throws when one comes back, so a rejected value never replaces
 * the stored one. The one-argument constructor sends null for both IDs through the same checks,
 * and setters return this for chaining.
 */
package unnamed;

import org.jdom2.IllegalDataException;
import org.jdom2.IllegalNameException;

public class EntityRefNode extends Content {
  private static final long serialVersionUID = 200L;
  public String name;
  public String publicID;
  public String systemID;
  /**
   * Leaves all three fields null without any validation.
   */
  public EntityRefNode() {
    super(Content.CType.EntityRef);
  }
  @Override
  public EntityRefNode clone() {
    return (EntityRefNode) super.clone();
  }
  public EntityRefNode(final String name) {
    this(name, null, null);
  }
  public EntityRefNode(final String name, final String publicID, final String systemID) {
    super(Content.CType.EntityRef);

    setName(name);
    setPublicID(publicID);
    setSystemID(systemID);
  }
  public String getName() {
    return name;
  }
  
  @Override
  public String getValue() {
    // The reference is not expanded, so its value is always the empty string.
    return "";
  }
  @Override
  public ParentElement getParent() {
    // Narrows the parent type; the cast throws if the parent is not a ParentElement.
    return (ParentElement) super.getParent();
  }
  @Override
  public EntityRefNode setParent(final Parent parent) {
    return (EntityRefNode) super.setParent(parent);
  }
  public EntityRefNode setName(final String name) {
    final String reason = TextUtils3.checkXmlName(name);
    // A non-null reason means the name failed the XML name check, and the exception names it as an
    // EntityRef.
    if (reason != null) {
      throw new IllegalNameException(name, "EntityRef", reason);
    }
    this.name = name;
    return this;
  }
  public EntityRefNode setPublicID(final String publicID) {
    final String reason = TextUtils3.checkPublicId(publicID);
    if (reason != null) {
      throw new IllegalDataException(publicID, "EntityRef", reason);
    }
    this.publicID = publicID;
    return this;
  }
  public EntityRefNode setSystemID(final String systemID) {
    final String reason = TextUtils3.checkSystemId(systemID);
    if (reason != null) {
      throw new IllegalDataException(systemID, "EntityRef", reason);
    }
    this.systemID = systemID;
    return this;
  }
  @Override
  public String toString() {
    // For example, the name "amp" gives "[EntityRef: &amp;]".
    return new StringBuilder()
      .append("[EntityRef: &")
      .append(name)
      .append(";]")
      .toString();
  }
  
}
