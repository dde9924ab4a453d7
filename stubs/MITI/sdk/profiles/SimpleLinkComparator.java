/* Replacement for the maker's library class SimpleLinkComparator: orders the objects related to an object by profile link, then group, then object id. */
package MITI.sdk.profiles;

import java.util.Comparator;

public class SimpleLinkComparator implements Comparator<ProfiledObject>
{
	@Override
	public int compare(ProfiledObject o1, ProfiledObject o2)
	{
		int c = Integer.compare(o1.getProfilePosition(), o2.getProfilePosition());
		if (c != 0)
			return c;
		String g1 = o1.getObjectDefinition().getGroupName(), g2 = o2.getObjectDefinition().getGroupName();
		if (g1 == null || g2 == null)
		{
			if (g1 != g2)
				return g1 == null ? 1 : -1;
		}
		else if ((c = g1.compareTo(g2)) != 0)
			return c;
		c = o1.getObjectDefinition().compareTo(o2.getObjectDefinition());
		if (c != 0)
			return c;
		if (o1.getLinkId() == null || o2.getLinkId() == null)
			return o1.getLinkId() == o2.getLinkId() ? 0 : o1.getLinkId() == null ? -1 : 1;
		return o1.getLinkId().compareTo(o2.getLinkId());
	}
}
