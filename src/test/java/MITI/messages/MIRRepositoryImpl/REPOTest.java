/*
 * Checks that REPO message constants fill their markers with the arguments in the order given,
 * with a number written as its decimal text.
 */
package MITI.messages.MIRRepositoryImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class REPOTest
{
	@Test
	void messageFillsMarkersFromArguments()
	{
		assertEquals("Classifier Map is not applicable between a Class and a Package",
			REPO.ERR_INVALID_LINK_TYPE.getMessage("Classifier Map", "Class", "Package"));
		assertEquals("The content with id '7' is not of of the proper type", REPO.ERR_CONTENT_TYPE.getMessage(7));
	}
}
