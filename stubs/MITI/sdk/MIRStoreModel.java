/* Replacement for the maker's library class MIRStoreModel: a model of a data store, with its design packages and types. */
package MITI.sdk;

import java.util.Collection;

public class MIRStoreModel extends MIRModel
{
	@Override
	public short getElementType()
	{
		return MIRElementType.STORE_MODEL;
	}

	public int getDesignPackageCount()
	{
		return getLinked(MIRAssociationType.MODEL_DESIGN_PACKAGES).size();
	}

	public void addDesignPackage(MIRDesignPackage designPackage)
	{
		addLink(MIRAssociationType.MODEL_DESIGN_PACKAGES, designPackage);
	}

	/**
	 * Adds the package, first renamed "name_1", "name_2" and so on when another package of the
	 * model already has its name.
	 */
	public void addDesignPackageUniqueName(MIRDesignPackage designPackage)
	{
		String name = designPackage.getName();
		for (int i = 1; hasDesignPackage(designPackage.getName()); i++)
			designPackage.setName(name + "_" + i);
		addDesignPackage(designPackage);
	}

	private boolean hasDesignPackage(String name)
	{
		for (MIRObject designPackage : getLinked(MIRAssociationType.MODEL_DESIGN_PACKAGES))
			if (designPackage.getName().equals(name))
				return true;
		return false;
	}

	public Collection<MIRType> getTypes()
	{
		return getLinked(MIRAssociationType.MODEL_TYPES);
	}
}
