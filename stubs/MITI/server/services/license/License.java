/* Stand-in for the hosting server's licence service: it grants no feature, to any session. */
package MITI.server.services.license;

import MITI.server.services.common.LicenseException;
import MITI.server.services.common.SessionHandle;

public class License
{
	public boolean isLicensedFeature(SessionHandle session, int featureId)
	{
		return false;
	}

	public void checkLicensedFeature(SessionHandle session, int featureId) throws LicenseException
	{
		throw new LicenseException("Feature " + featureId + " is not licensed.");
	}
}
