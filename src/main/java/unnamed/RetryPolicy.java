package unnamed;

/** What a BackgroundJob that threw wants next: another run, or to be dropped. */
public enum RetryPolicy { RETRY, CANCEL }
