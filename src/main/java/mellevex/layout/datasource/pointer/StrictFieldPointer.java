package mellevex.layout.datasource.pointer;

/**
 * A field pointer that is equal to another only when it also belongs to the same part, so that
 * every part showing an aggregate gets its own.
 */
public class StrictFieldPointer extends FieldPointer {

  public StrictFieldPointer(FieldPointer copyFrom) {
    super(copyFrom);
  }

  @Override
  public boolean equals(Object o) {
    // Containers are compared by identity, not equals.
    return super.equals(o) && o instanceof StrictFieldPointer && ((StrictFieldPointer) o).m_container == m_container;
  }

  @Override
  public int hashCode() {
    // Identity hash of the container, matching the identity comparison in equals.
    return super.hashCode() * 31 + System.identityHashCode(m_container);
  }
}
