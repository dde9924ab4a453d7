package MITI.server.services.repository;

/**
 * A model within the context of another: the model, the model that holds it and the stitchings
 * it has there.
 */
public class ContextInfo extends ModelInfo
{
	private final int[] stitchingIds;
	/**
	 * Starts null until setParentId is called.
	 */
	private ModelInfo parentId;

	public ContextInfo(ModelInfo model, int[] stitchingIds)
	{
		// The stitching array is kept as given, not copied, so later changes by the caller show
		// through getStitchingIds.
		super(model);
		this.stitchingIds = stitchingIds;
	}

	public int[] getStitchingIds()
	{
		return stitchingIds;
	}

	/**
	 * The model that holds this one, or null for the context's own model.
	 */
	public ModelInfo getParentId()
	{
		return parentId;
	}

	public void setParentId(ModelInfo parentId)
	{
		this.parentId = parentId;
	}
}
