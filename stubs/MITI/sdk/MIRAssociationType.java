/* Replacement for the maker's library class MIRAssociationType: the association type numbers of the metamodel and their names. */
package MITI.sdk;

public final class MIRAssociationType
{
	// Numbers that the repository's code and SQL use.
	public static final short FEATURE_TYPE = 114;
	public static final short MODEL_METADATA_ORIGIN = 177;
	public static final short CONTENT_VERSIONS = 395;
	public static final short CONTENT_DEFAULT_VERSION = 811;
	public static final short FOLDER_BOOKMARKS = 890;
	public static final short FOLDER_OBJECTS = 893;
	public static final short HARVESTABLE_CONTENT_USES = 899;
	public static final short CONTENT_EMBEDDED_CONTENTS = 905;
	public static final short STITCHING_TARGET_VERSION = 974;
	public static final short VERSION_STITCHINGS = 975;
	public static final short PHYSICAL_DATA_MODEL_GLOSSARIES = 1036;
	public static final short CONTENT_CONNECTED_CONTENTS = 1120;

	// Numbers this replacement gives to the other associations it needs.
	public static final short TYPE_FEATURES = 1001;
	public static final short METADATA_ORIGIN_MODEL = 1002;
	public static final short VERSION_CONTENT = 1003;
	public static final short VERSION_DEFAULT_OF_CONTENT = 1004;
	public static final short BOOKMARK_FOLDER = 1005;
	public static final short REPOSITORY_OBJECT_FOLDER = 1006;
	public static final short REPOSITORY_ELEMENT_USED_BY = 1007;
	public static final short EMBEDDED_CONTENT_CONTENT = 1008;
	public static final short VERSION_STITCHINGS_TARGETING = 1009;
	public static final short STITCHING_SOURCE_VERSION = 1010;
	public static final short GLOSSARY_PHYSICAL_DATA_MODELS = 1011;
	public static final short CONTENT_CONNECTING_CONTENTS = 1012;
	public static final short REPOSITORY_SERVERS = 1013;
	public static final short SERVER_REPOSITORY = 1014;
	public static final short MODEL_DESIGN_PACKAGES = 1015;
	public static final short DESIGN_PACKAGE_MODEL = 1016;
	public static final short MODEL_TYPES = 1017;
	public static final short TYPE_MODEL = 1018;
	public static final short MODEL_CONTENTS = 1019;
	public static final short CONTENT_MODEL = 1020;
	public static final short MODEL_CONNECTIONS = 1021;
	public static final short CONNECTION_MODEL = 1022;
	public static final short MODEL_PROPERTY_ELEMENT_TYPE_SCOPES = 1023;
	public static final short PROPERTY_ELEMENT_TYPE_SCOPE_MODEL = 1024;
	public static final short PROPERTY_ELEMENT_TYPE_SCOPE_PROPERTY_TYPES = 1025;
	public static final short PROPERTY_TYPE_PROPERTY_ELEMENT_TYPE_SCOPE = 1026;
	public static final short PROPERTY_TYPE_VALUES = 1027;
	public static final short PROPERTY_VALUE_PROPERTY_TYPE = 1028;
	public static final short PROPERTY_VALUE_ELEMENT = 1029;
	public static final short ELEMENT_PROPERTY_VALUES = 1030;
	public static final short DESIGN_PACKAGE_ELEMENTS = 1031;
	public static final short ELEMENT_DESIGN_PACKAGE = 1032;
	public static final short CLASSIFIER_FEATURES = 1033;
	public static final short FEATURE_CLASSIFIER = 1034;
	public static final short CLASSIFIER_CANDIDATE_KEYS = 1035;
	public static final short CANDIDATE_KEY_CLASSIFIER = 1037;
	public static final short CLASSIFIER_FOREIGN_KEYS = 1038;
	public static final short FOREIGN_KEY_CLASSIFIER = 1039;
	public static final short FOREIGN_KEY_CANDIDATE_KEY = 1040;
	public static final short CANDIDATE_KEY_FOREIGN_KEYS = 1041;
	public static final short FOREIGN_KEY_ATTRIBUTES = 1042;
	public static final short ATTRIBUTE_FOREIGN_KEYS = 1043;
	public static final short CLASSIFIER_MAP_FEATURE_MAPS = 1044;
	public static final short FEATURE_MAP_CLASSIFIER_MAP = 1045;
	public static final short CLASSIFIER_MAP_OPERATION = 1046;
	public static final short OPERATION_CLASSIFIER_MAPS = 1047;
	public static final short FEATURE_MAP_DESTINATION = 1048;
	public static final short FEATURE_DESTINATION_OF = 1049;
	public static final short FEATURE_MAP_SOURCES = 1050;
	public static final short FEATURE_SOURCE_OF = 1051;
	public static final short FEATURE_MAP_CONTROLS = 1052;
	public static final short FEATURE_CONTROL_OF = 1053;
	public static final short CONNECTION_SUPPLIER = 1054;
	public static final short STORE_CONTENT_SUPPLIER_OF_CONNECTIONS = 1055;
	public static final short STORE_CONTENT_DIRECTORY_STRUCTURE_CONNECTION = 1056;
	public static final short CONNECTION_DIRECTORY_STRUCTURE_OF = 1057;
	public static final short DIAGRAM_OBJECTS = 1058;
	public static final short MODEL_OBJECT_DIAGRAMS = 1059;
	public static final short CANDIDATE_KEY_ATTRIBUTES = 1060;
	public static final short ATTRIBUTE_CANDIDATE_KEYS = 1061;

	private MIRAssociationType()
	{
	}

	/**
	 * "Owner_Role_Destination" (the owning class's name, the link's role and the destination
	 * class's name, joined by '_'), or the number itself for an association the metamodel does
	 * not hold.
	 */
	public static String toString(short type)
	{
		MIRMetaLink link = MIRMetaLink.getByAssociationType(type);
		return link != null ? link.getOwner().getName() + "_" + link.getName() + "_" + link.getDestinationMetaClass().getName() : String.valueOf(type);
	}
}
