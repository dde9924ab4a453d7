/* Replacement for the maker's library class MIRAttributeType: the attribute type numbers of the metamodel and their names. */
package MITI.sdk;

public final class MIRAttributeType
{
	// Numbers that the repository's code and SQL use.
	public static final short DESCRIBED_OBJECT_DESCRIPTION = 65;
	public static final short DESCRIBED_OBJECT_COMMENT = 66;
	public static final short DESCRIBED_OBJECT_PHYSICAL_NAME = 106;
	public static final short MODEL_OBJECT_NAME = 174;
	public static final short DESCRIBED_OBJECT_NATIVE_ID = 206;
	public static final short TYPE_NATIVE_DATA_TYPE = 56;
	public static final short TYPE_DATA_TYPE = 165;
	public static final short TYPE_LENGTH = 166;
	public static final short TYPE_SCALE = 167;
	public static final short METADATA_ORIGIN_SOURCE = 98;
	public static final short REPOSITORY_ELEMENT_CREATION_TIME = 147;
	public static final short REPOSITORY_ELEMENT_MODIFICATION_TIME = 225;
	public static final short REPOSITORY_ELEMENT_LIGHTWEIGHT = 464;
	public static final short CONTENT_ATTRIBUTE_207 = 207;
	public static final short HARVESTABLE_CONTENT_VIEWER_TEMPLATE = 382;
	public static final short HARVESTABLE_CONTENT_ATTRIBUTE_385 = 385;
	public static final short HARVESTABLE_CONTENT_ATTRIBUTE_525 = 525;
	public static final short VERSION_DATE = 264;
	public static final short VERSION_CONTENT_NAME = 287;
	public static final short VERSION_CONTENT_DESCRIPTION = 288;
	public static final short VERSION_ATTRIBUTE_428 = 428;
	public static final short VERSION_ATTRIBUTE_429 = 429;
	public static final short VERSION_ATTRIBUTE_440 = 440;
	public static final short VERSION_READ_ONLY = 448;
	public static final short BOOKMARK_PATH = 441;
	public static final short BOOKMARK_DESCRIPTION = 442;
	public static final short SERVER_URL = 286;
	public static final short SERVER_USER_NAME = 510;
	public static final short SERVER_PASSWORD = 511;
	public static final short SERVER_TYPE = 512;
	public static final short SERVER_DEFAULT = 513;
	public static final short SERVER_CONFIGURATION = 514;
	public static final short STITCHING_IMPL_STATUS = 402;
	public static final short STITCHING_ATTRIBUTE_424 = 424;
	public static final short STITCHING_ATTRIBUTE_491 = 491;

	// Numbers this replacement gives to the other attributes it needs.
	public static final short DESCRIBED_OBJECT_NATIVE_TYPE = 320;
	public static final short DERIVED_TYPE_USER_DEFINED = 321;
	public static final short PROPERTY_TYPE_USAGE = 322;
	public static final short PROPERTY_TYPE_GROUP = 323;
	public static final short PROPERTY_VALUE_VALUE = 324;
	public static final short PROPERTY_ELEMENT_TYPE_SCOPE_SCOPE = 325;
	public static final short CONNECTION_USAGE = 326;
	public static final short METADATA_ORIGIN_PROFILE_ID = 327;
	public static final short PROPERTY_TYPE_DATA_TYPE = 328;

	private MIRAttributeType()
	{
	}

	/**
	 * "Owner_Attribute" (the owning class's name, '_', the attribute's name), or the number itself
	 * for an attribute the metamodel does not hold.
	 */
	public static String toString(short type)
	{
		MIRMetaAttribute attribute = MIRMetaAttribute.getByAttributeType(type);
		return attribute != null ? attribute.getOwner().getName() + "_" + attribute.getName() : String.valueOf(type);
	}
}
