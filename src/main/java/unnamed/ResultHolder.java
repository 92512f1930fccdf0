/*
 * Immutable holder of one ResultValue set at construction.
 */
package unnamed;

public final class ResultHolder
{
  public final ResultValue value;
  
  public ResultHolder(ResultValue value)
  {
    this.value = value;
  }
  
  public final ResultValue getValue()
  {
    return value;
  }
}
