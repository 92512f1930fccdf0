/*
 * Options that can be cloned, copied, merged with settings, and report their settings.
 */
package unnamed;

public interface CopyableOptions extends Cloneable, Copyable {

	CopyableOptions merge(OptionSettings settings);

	OptionSettings getSettings();
}
