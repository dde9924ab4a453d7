/* Replacement for the maker's library class DiagramOptions: how diagrams are built, here whether nodes show physical names. */
package MITI.sdk.diagrams.impl;

public class DiagramOptions
{
	private final boolean physicalNames;

	/** physicalNames: label nodes with their objects' physical names where they have one. */
	public DiagramOptions(boolean physicalNames)
	{
		this.physicalNames = physicalNames;
	}

	public boolean isPhysicalNames()
	{
		return physicalNames;
	}
}
