package unnamed;

/**
 * The player screen's name for the app's logger (RouteLog).
 */
public class DTLogger extends RouteLog {
}
