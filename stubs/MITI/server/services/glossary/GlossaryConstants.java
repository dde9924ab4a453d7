/* Stand-in for the hosting server's glossary constants: the types of the glossary objects that the repository meets (this stand-in numbers them in profile 4). */
package MITI.server.services.glossary;

import MITI.sdk.profiles.impl.MIRProfileId;

public class GlossaryConstants
{
	/**
	 * The attribute of a term that holds its status ("Candidate", ...).
	 */
	public static final int STATUS = MIRProfileId.getId(4, 1);
}
