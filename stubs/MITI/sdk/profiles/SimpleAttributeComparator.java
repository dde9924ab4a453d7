/* Replacement for the maker's library class SimpleAttributeComparator: orders the attributes of an object by their place in the profile, then id, then name. */
package MITI.sdk.profiles;

import java.util.Comparator;

public class SimpleAttributeComparator implements Comparator<ProfiledAttribute>
{
	@Override
	public int compare(ProfiledAttribute a1, ProfiledAttribute a2)
	{
		int c = Integer.compare(a1.getPosition(), a2.getPosition());
		if (c != 0)
			return c;
		c = a1.getId().compareTo(a2.getId());
		return c != 0 ? c : a1.getName().compareTo(a2.getName());
	}
}
