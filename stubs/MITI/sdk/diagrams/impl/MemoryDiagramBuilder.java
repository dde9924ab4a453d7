/* Replacement for the maker's library class MemoryDiagramBuilder: builds the drawn diagram of a model's diagram object. */
package MITI.sdk.diagrams.impl;

import MITI.sdk.MIRDiagram;
import MITI.sdk.MIRModelObject;
import MITI.sdk.diagrams.Diagram;
import MITI.sdk.mix.MIRObjectCache;

public class MemoryDiagramBuilder
{
	private final MIRObjectCache cache;
	private final DiagramOptions options;

	public MemoryDiagramBuilder(MIRObjectCache cache, DiagramOptions options)
	{
		this.cache = cache;
		this.options = options;
	}

	/**
	 * One node per object the diagram shows, in the order they were linked, identified by the
	 * cache's object ids and labelled by name (or physical name, as the options say).
	 */
	public Diagram build(MIRDiagram diagram)
	{
		Diagram rv = new Diagram(cache.getObjectIdentifier(diagram).getObjectId(), diagram.getName());
		for (MIRModelObject object : diagram.getObjects())
		{
			String label = options.isPhysicalNames() && !object.getPhysicalName().isEmpty() ? object.getPhysicalName() : object.getName();
			rv.addNode(new Diagram.Node(cache.getObjectIdentifier(object).getObjectId(), label));
		}
		return rv;
	}
}
