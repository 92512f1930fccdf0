/*
 * Consumer that casts each received value to ConfigTarget and applies the three stored objects to
 * it; a value of another type throws ClassCastException.
 */
package unnamed;

public final class ResultApplier implements ResultConsumer {
  public final AdConfig property;
  public final TaskOptions service;
  public final TaskContext data;

  public ResultApplier(AdConfig property, TaskOptions service, TaskContext data) {
    this.property = property;
    this.service = service;
    this.data = data;
  }

  @Override
  public final void accept(Object v) {
    ((ConfigTarget) v).apply(property, service, data);
  }
}
