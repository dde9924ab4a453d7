package MITI.server.services.repository;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.contents.ContentType;

/**
 * What the repository keeps on a model: its root object (model id, 1), its content type, its
 * technical and business profiles and its state.
 */
public class ModelInfo extends ObjectIdentifier
{
	/**
	 * Stays 0 until setType is called; 0 is not 101, so _isStoreModel is false for such a model.
	 */
	private int type;
	private int technicalProfileId;
	private int businessProfileId;
	// A new model's objects are being stored (the writer's verification marks its info unsaved).
	private boolean saved = true;
	private boolean cached;
	private boolean archived;

	/**
	 * Copies only the identifier: type and profiles start at 0, saved at true, cached and archived
	 * at false.
	 */
	public ModelInfo(ObjectIdentifier id)
	{
		super(id);
	}

	/**
	 * Copies every field of the other model; a field added to this class must be copied here too,
	 * or ContextInfo, built through this constructor, loses it.
	 */
	public ModelInfo(ModelInfo model)
	{
		super(model);
		type = model.type;
		technicalProfileId = model.technicalProfileId;
		businessProfileId = model.businessProfileId;
		saved = model.saved;
		cached = model.cached;
		archived = model.archived;
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void setModelId(int modelId)
	{
		super.setModelId(modelId);
	}

	@Override
	public void setObjectId(int objectId)
	{
		super.setObjectId(objectId);
	}

	/**
	 * The content type, e.g. 106 for a physical data model or 303 for a glossary.
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getTechnicalProfileId()
	{
		return technicalProfileId;
	}

	public void setTechnicalProfileId(int technicalProfileId)
	{
		this.technicalProfileId = technicalProfileId;
	}

	public int getBusinessProfileId()
	{
		return businessProfileId;
	}

	public void setBusinessProfileId(int businessProfileId)
	{
		this.businessProfileId = businessProfileId;
	}

	/**
	 * Whether the model's objects are stored in the database.
	 */
	public boolean isSaved()
	{
		return saved;
	}

	public void setSaved(boolean saved)
	{
		this.saved = saved;
	}

	/**
	 * Whether the model's file is kept in the model cache.
	 */
	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	/**
	 * Whether the model's version is read-only.
	 */
	public boolean isArchived()
	{
		return archived;
	}

	public void setArchived(boolean archived)
	{
		this.archived = archived;
	}

	/**
	 * Whether the model is edited in the repository rather than harvested.
	 */
	public boolean _isEditableModel()
	{
		// Rests on type alone, so the answer is only as good as the last setType.
		return ContentType.isEditableModel(type);
	}

	/**
	 * Whether the model is a harvested model of a data store, of no content type of its own (101,
	 * see ContentType.computeType).
	 */
	public boolean _isStoreModel()
	{
		// Compares with the literal 101 and not a ContentType constant.
		return type == 101;
	}
}
