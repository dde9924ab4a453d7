/* Replacement for the maker's summary library class Summarizer: writes how a feature is computed as an expression over the features it is computed from. */
package MITI.summary;

import MITI.MIRException;
import MITI.sdk.MIRFeature;

public abstract class Summarizer
{
	/**
	 * The expression of the feature, or null when nothing computes it.
	 */
	public abstract String buildSummaryExpression(MIRFeature feature) throws MIRException;
}
