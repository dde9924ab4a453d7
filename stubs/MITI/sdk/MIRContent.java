/* Replacement for the maker's library class MIRContent: a content, which in a model stands for a repository content. */
package MITI.sdk;

import java.util.SortedSet;

public class MIRContent extends MIRModelObject
{
	@Override
	public short getElementType()
	{
		return MIRElementType.CONTENT;
	}

	public SortedSet<MIRVersion> getVersions()
	{
		return getLinked(MIRAssociationType.CONTENT_VERSIONS);
	}

	public void addVersion(MIRVersion version)
	{
		addLink(MIRAssociationType.CONTENT_VERSIONS, version);
	}
}
