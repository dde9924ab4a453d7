/* Replacement for the maker's library class Diagram: a diagram as drawn, its id, name and the nodes it shows. */
package MITI.sdk.diagrams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Diagram
{
	/** A node of the diagram: the object it shows and its label. */
	public static final class Node
	{
		private final int objectId;
		private final String label;

		public Node(int objectId, String label)
		{
			this.objectId = objectId;
			this.label = label;
		}

		public int getObjectId()
		{
			return objectId;
		}

		public String getLabel()
		{
			return label;
		}
	}

	private final int id;
	private final String name;
	private final List<Node> nodes = new ArrayList<Node>();

	public Diagram(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void addNode(Node node)
	{
		nodes.add(node);
	}

	public List<Node> getNodes()
	{
		return Collections.unmodifiableList(nodes);
	}
}
