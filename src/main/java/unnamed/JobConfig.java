/*
 * Holds the settings a JobQueue is built from, in final fields filled by a fluent Builder. The
 * builder starts from defaults: 0 to 1 workers, load factor 1 and a 30 s keep-alive. build copies
 * them into a new config. The constructor is package-private, so code outside the package gets a
 * config only through Builder.
 */
package unnamed;

import android.content.Context;

/** The settings a JobQueue is built from. */
public class JobConfig {
    public final Context context;
    public final int minWorkers;
    public final int maxWorkers;
    public final int loadFactor;
    public final long keepAliveSeconds;

    /**
     * Copies each value, so later changes to the builder do not reach a built config.
     */
    JobConfig(Builder builder) {
        context = builder.context;
        minWorkers = builder.minWorkers;
        maxWorkers = builder.maxWorkers;
        loadFactor = builder.loadFactor;
        keepAliveSeconds = builder.keepAliveSeconds;
    }

    public static class Builder {
        final Context context;
        int minWorkers = 0;
        int maxWorkers = 1;
        int loadFactor = 1;
        long keepAliveSeconds = 30;

        public Builder(Context context) {
            // Stores the application context, so a config does not hold on to an activity passed
            // in.
            this.context = context.getApplicationContext();
        }

        /**
         * Each setter stores its value as given and returns the builder, so calls can be chained
         * before build.
         */
        public Builder minWorkers(int count) {
            minWorkers = count;
            return this;
        }

        public Builder maxWorkers(int count) {
            maxWorkers = count;
            return this;
        }

        public Builder loadFactor(int jobsPerWorker) {
            loadFactor = jobsPerWorker;
            return this;
        }

        public Builder keepAlive(long seconds) {
            keepAliveSeconds = seconds;
            return this;
        }

        public JobConfig build() {
            return new JobConfig(this);
        }
    }
}
