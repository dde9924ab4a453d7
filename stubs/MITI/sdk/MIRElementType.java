/* Replacement for the maker's library class MIRElementType: the element type numbers of the metamodel and their names. */
package MITI.sdk;

public final class MIRElementType
{
	// Numbers that the repository's code and SQL use.
	public static final short VERSION = 31;
	public static final short MODEL_OBJECT = 33;
	public static final short ELEMENT = 59;
	public static final short PROPERTY_TYPE = 70;
	public static final short REPOSITORY_OBJECT = 158;
	public static final short CONTENT = 159;
	public static final short CONFIGURATION = 168;
	public static final short CONFIGURATION_VERSION = 169;
	public static final short SERVER = 179;
	public static final short GLOSSARY = 199;
	public static final short SEMANTIC_MAPPING = 212;
	public static final short MODEL = 218;
	public static final short STORE_CONTENT = 278;
	public static final short HARVESTABLE_CONTENT = 308;
	public static final short DATA_MAPPING = 310;
	public static final short EMBEDDED_CONTENT = 311;
	public static final short BOOKMARK = 330;
	public static final short MAPPING_402 = 338;
	public static final short PHYSICAL_DATA_MODEL = 350;
	public static final short MAPPING_409 = 352;
	public static final short DATASET_MODEL = 353;

	// Numbers this replacement gives to the other types it needs.
	public static final short REPOSITORY_ELEMENT = 1;
	public static final short FOLDER = 2;
	public static final short REPOSITORY = 3;
	public static final short STITCHING = 4;
	public static final short STORE_MODEL = 5;
	public static final short FOLDER_CONTENT_MODEL = 6;
	public static final short CONFIGURATION_MODEL = 7;
	public static final short GLOSSARY_MODEL = 8;
	public static final short DESIGN_PACKAGE = 9;
	public static final short CLASSIFIER = 10;
	public static final short FEATURE = 11;
	public static final short ATTRIBUTE = 12;
	public static final short TYPE = 13;
	public static final short DERIVED_TYPE = 14;
	public static final short CANDIDATE_KEY = 15;
	public static final short FOREIGN_KEY = 16;
	public static final short CLASSIFIER_MAP = 17;
	public static final short FEATURE_MAP = 18;
	public static final short OPERATION = 19;
	public static final short DIAGRAM = 20;
	public static final short CONNECTION = 21;
	public static final short METADATA_ORIGIN = 22;
	public static final short PROPERTY_VALUE = 23;
	public static final short PROPERTY_ELEMENT_TYPE_SCOPE = 24;
	public static final short DESCRIBED_OBJECT = 25;

	private MIRElementType()
	{
	}

	/**
	 * The class name of the element type, or the number itself for a type the metamodel does not
	 * hold.
	 */
	public static String toString(short type)
	{
		MIRMetaClass metaClass = MIRMetaClass.getByElementType(type);
		return metaClass != null ? metaClass.getName() : String.valueOf(type);
	}

	public static String getName(short type)
	{
		return toString(type);
	}
}
