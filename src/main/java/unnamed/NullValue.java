/*
 * Base for null values: every instance hashes to -1, prints as NULL, and is the same kind only as
 * another NullValue.
 */
package unnamed;

public abstract class NullValue extends Value
{
  @Override
  public int hashCode()
  {
    return -1;
  }
  
  @Override
  public boolean isSameKind(Value another)
  {
    if (!(another instanceof NullValue)) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString()
  {
    return "NULL";
  }
}
