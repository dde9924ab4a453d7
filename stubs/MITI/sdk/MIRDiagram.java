/* Replacement for the maker's library class MIRDiagram: a diagram of a model, which shows some of its objects. */
package MITI.sdk;

import java.util.Collection;

public class MIRDiagram extends MIRElement
{
	@Override
	public short getElementType()
	{
		return MIRElementType.DIAGRAM;
	}

	/** The objects the diagram shows. */
	public Collection<MIRModelObject> getObjects()
	{
		return getLinked(MIRAssociationType.DIAGRAM_OBJECTS);
	}
}
