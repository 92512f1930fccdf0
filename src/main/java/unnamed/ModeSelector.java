/*
 * Picks the display strategy from settings: the preferred flag wins when it is set, then the
 * fallback flag, and otherwise the default strategy.
 */
package unnamed;

public final class ModeSelector {
    public static DisplayStrategy select() {
        if ((Boolean) SettingsManager.getInstance().getValue(ConfigKeys.PREFERRED_STRATEGY_ENABLED)) {
            return DisplayStrategies.PREFERRED;
        } else if ((Boolean) SettingsManager.getInstance().getValue(ConfigKeys.FALLBACK_STRATEGY_ENABLED)) {
            return DisplayStrategies.FALLBACK;
        }

        return DisplayStrategies.DEFAULT;
    }
}
