package MITI.server.services.repository.impl.database.serialization;

import MITI.server.services.common.mir.ObjectIdentifier;

/**
 * Base class used to manage objects linked to the model being profiled.
 */
class DbObject extends ObjectIdentifier
{
	/**
	 * Defaults to -1 and invalid until a constructor sets them.
	 */
	short objectType = -1;
	boolean isValid = false;

	/**
	 * Objects built through this constructor start as not valid.
	 */
	DbObject(int modelId, int objectId, short objectType)
	{
		this(modelId, objectId, objectType, false);
	}
	DbObject(int modelId, int objectId, short objectType, boolean isValid)
	{
		super(modelId, objectId);

		this.objectType = objectType;
		this.isValid = isValid;
	}
}
