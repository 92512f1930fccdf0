package unnamed;

/** How a BackgroundJob is to be run: its priority and whether it needs the network. */
public class JobParams {
    public final int priority;
    public boolean requiresNetwork;

    public JobParams(int priority) {
        this.priority = priority;
    }

    public JobParams requireNetwork() {
        requiresNetwork = true;
        return this;
    }
}
