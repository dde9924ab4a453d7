package MITI.server.services.repository.impl.database.serialization;

import MITI.MIRException;
import MITI.sdk.MIRDiagram;
import MITI.sdk.diagrams.Diagram;
import MITI.sdk.diagrams.impl.DiagramOptions;
import MITI.sdk.diagrams.impl.DiagramSerialization;
import MITI.sdk.diagrams.impl.MemoryDiagramBuilder;
import MITI.sdk.mix.MIRObjectCache;
import MITI.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class used to manage all diagram that is part of an object tree.
 */
class DbDiagrams
{
	private MIRObjectCache cache;
	private File dir;
	private MemoryDiagramBuilder builder;
	private ArrayList<MIRDiagram> diagrams;

	/**
	 * The diagrams directory is a sibling of the model file; with a null file no directory is set
	 * and every diagram is built in memory.
	 */
	DbDiagrams(int type, MIRObjectCache cache, File file)
	{
		this.cache = cache;
		if (file != null)
			this.dir = new File(file.getParentFile(), "diagrams");

		// Diagram options differ only by whether the model type is 106.
		this.builder = new MemoryDiagramBuilder(this.cache, new DiagramOptions(type == 106));
		this.diagrams = new ArrayList<MIRDiagram>();
	}
	/**
	 * Returns null when there is no directory, no "_<objectId>.xml" file, or the file fails to
	 * parse, so the caller falls back to building the diagram.
	 */
	private Diagram load(int objectId)
	{
		if (dir != null)
		{
			File file = new File(dir, "_" + objectId + ".xml");
			if (file.exists())
			{
				String s = FileUtil.readContent(file, FileUtil.UTF8);

				try
				{
					// A parse failure is swallowed on purpose so a bad file never aborts the save;
					// the built diagram replaces it.
					return DiagramSerialization.parse(0, s);
				}
				catch(MIRException e)
				{
				}
			}
		}
		return null;
	}
	/**
	 * Adds a diagram to the diagram manager.
	 *
	 * @param diagram The diagram to add.
	 */
	public void add(MIRDiagram diagram)
	{
		diagrams.add(diagram);
	}
	/**
	 * Returns a diagram from an object identifier.
	 * If a diagram exists on file, the cached diagram will be reused instead of building a new one.
	 *
	 * @param diagram The diagram to map.
	 * @return A serialized diagram matching the object identifier.
	 */
	public String get(MIRDiagram diagram)
	{
		// A diagram stored on file takes precedence over one built from the model.
		Diagram d = load(cache.getObjectIdentifier(diagram).getObjectId());
		if (d == null)
			d = builder.build(diagram);

		return DiagramSerialization.getString(d, true);
	}
	/**
	 * Returns true if no diagram has been added to the manager.
	 *
	 * @return True if no diagram has been added, otherwise; false.
	 */
	public boolean isEmpty()
	{
		return diagrams.isEmpty();
	}
	/**
	 * Returns the total number of diagrams processed.
	 *
	 * @return The processed diagram count.
	 */
	public int size()
	{
		return diagrams.size();
	}
	/**
	 * Returns all diagrams that has been added to the manager.
	 *
	 * @return A collection of all diagrams that has been added to the manager.
	 */
	public Collection<MIRDiagram> getDiagrams()
	{
		// This is the live list, not a copy; adding while a caller iterates it would break the
		// iteration.
		return diagrams;
	}
}
