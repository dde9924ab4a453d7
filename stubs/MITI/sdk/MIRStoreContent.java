/* Replacement for the maker's library class MIRStoreContent: the content of a data store, which supplies connections. */
package MITI.sdk;

import java.util.SortedSet;

public class MIRStoreContent extends MIRContent
{
	@Override
	public short getElementType()
	{
		return MIRElementType.STORE_CONTENT;
	}

	public MIRConnection getConnectionOfDirectoryStructureModel()
	{
		return getLinkedObject(MIRAssociationType.STORE_CONTENT_DIRECTORY_STRUCTURE_CONNECTION);
	}

	public int getSupplierOfConnectionCount()
	{
		return getSupplierOfConnections().size();
	}

	public SortedSet<MIRConnection> getSupplierOfConnections()
	{
		return getLinked(MIRAssociationType.STORE_CONTENT_SUPPLIER_OF_CONNECTIONS);
	}
}
