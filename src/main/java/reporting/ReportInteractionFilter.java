/*
 * Reports every interaction as enabled, whatever interaction or configuration is passed in.
 */
package reporting;

import org.acra.config.CoreConfiguration;
import org.acra.interaction.ReportInteraction;

public final class ReportInteractionFilter {
	public static boolean isInteractionEnabled(ReportInteraction interaction, CoreConfiguration config) {
		return true;
	}
}
