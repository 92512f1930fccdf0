/*
 * MediaSink whose overridden calls all forward unchanged to the sink returned by delegate, so a
 * subclass only supplies that sink and overrides the calls it wants to change.
 */
package unnamed;

import java.io.InputStream;

public abstract class DelegatingMediaSink implements MediaSink {

  /**
   * Called afresh on every forwarded call and never cached here, so a subclass may return a
   * different sink over time.
   */
  public abstract MediaSink delegate();

  @Override
  public void setCallback(SinkCallback sinkCallback) {
    delegate().setCallback(sinkCallback);
  }

  @Override
  public void setSource(MediaSource mediaSource) {
    delegate().setSource(mediaSource);
  }

  @Override
  public boolean isReady() {
    return delegate().isReady();
  }

  @Override
  public void setTarget(SinkTarget sinkTarget) {
    delegate().setTarget(sinkTarget);
  }

  @Override
  public void setCapacity(int i) {
    delegate().setCapacity(i);
  }

  @Override
  public void setListener(SinkListener sinkListener) {
    delegate().setListener(sinkListener);
  }

  @Override
  public void setMode(int i) {
    delegate().setMode(i);
  }

  @Override
  public void setLevel(int i) {
    delegate().setLevel(i);
  }

  @Override
  public void flush() {
    delegate().flush();
  }

  @Override
  public void setOptions(SinkOptions sinkOptions) {
    delegate().setOptions(sinkOptions);
  }

  @Override
  public void setFormat(SinkFormat sinkFormat) {
    delegate().setFormat(sinkFormat);
  }

  @Override
  public void setName(String name) {
    delegate().setName(name);
  }

  @Override
  public void setInput(InputStream inputStream) {
    delegate().setInput(inputStream);
  }

  @Override
  public void start() {
    delegate().start();
  }

  @Override
  public void stop() {
    delegate().stop();
  }

  @Override
  public void setEnabled(boolean b) {
    delegate().setEnabled(b);
  }

  @Override
  public String toString() {
    // The text names the delegate, using the delegate's own toString.
    return ToStringHelpers.toStringHelper(this).add("delegate", delegate()).toString();
  }
}
