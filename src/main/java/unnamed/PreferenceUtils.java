package unnamed;

/**
 * The sync service's name for the app's settings (AppPreferences).
 */
public class PreferenceUtils extends AppPreferences {
}
