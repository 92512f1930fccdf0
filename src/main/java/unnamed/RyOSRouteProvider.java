package unnamed;

/**
 * The provider of RyOS speaker routes, which this build does not have: nothing registers it, so no
 * route comes from it. CastRouteCallback names it only to tell its routes apart.
 */
public abstract class RyOSRouteProvider extends BaseRouteProvider {
    public RyOSRouteProvider(android.content.Context context) {
        super(context);
    }
}
