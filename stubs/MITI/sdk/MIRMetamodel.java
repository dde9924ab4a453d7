/* Replacement for the maker's metamodel tables: the classes, attributes and associations that the repository's code names. */
package MITI.sdk;

import static MITI.sdk.MIRAssociationType.*;
import static MITI.sdk.MIRAttributeType.*;
import static MITI.sdk.MIRElementType.*;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class MIRMetamodel
{
	static final Map<Short, MIRMetaClass> CLASSES = new HashMap<Short, MIRMetaClass>();
	static final Map<Short, MIRMetaAttribute> ATTRIBUTES = new HashMap<Short, MIRMetaAttribute>();
	static final Map<Short, MIRMetaLink> LINKS = new HashMap<Short, MIRMetaLink>();

	static
	{
		// model objects
		// Attributes of ModelObject are written apart when a repository object is made, those of
		// DescribedObject with the others.
		type(MODEL_OBJECT, "ModelObject", (short) -1, null);
		type(DESCRIBED_OBJECT, "DescribedObject", MODEL_OBJECT, null);
		type(ELEMENT, "Element", DESCRIBED_OBJECT, null);
		type(MODEL, "Model", ELEMENT, MIRModel::new);
		type(STORE_MODEL, "StoreModel", MODEL, MIRStoreModel::new);
		type(FOLDER_CONTENT_MODEL, "FolderContentModel", MODEL, MIRFolderContentModel::new);
		type(CONFIGURATION_MODEL, "ConfigurationModel", MODEL, MIRConfigurationModel::new);
		type(GLOSSARY_MODEL, "GlossaryModel", MODEL, MIRGlossaryModel::new);
		type(DESIGN_PACKAGE, "DesignPackage", ELEMENT, MIRDesignPackage::new);
		type(CLASSIFIER, "Classifier", ELEMENT, MIRClassifier::new);
		type(FEATURE, "Feature", ELEMENT, null);
		type(ATTRIBUTE, "Attribute", FEATURE, MIRAttribute::new);
		type(TYPE, "Type", ELEMENT, MIRType::new);
		type(DERIVED_TYPE, "DerivedType", TYPE, MIRDerivedType::new);
		type(CANDIDATE_KEY, "CandidateKey", DESCRIBED_OBJECT, MIRCandidateKey::new);
		type(FOREIGN_KEY, "ForeignKey", DESCRIBED_OBJECT, MIRForeignKey::new);
		type(CLASSIFIER_MAP, "ClassifierMap", ELEMENT, MIRClassifierMap::new);
		type(FEATURE_MAP, "FeatureMap", DESCRIBED_OBJECT, MIRFeatureMap::new);
		type(OPERATION, "Operation", ELEMENT, MIROperation::new);
		type(DIAGRAM, "Diagram", ELEMENT, MIRDiagram::new);
		type(CONNECTION, "Connection", DESCRIBED_OBJECT, MIRConnection::new);
		type(METADATA_ORIGIN, "MetadataOrigin", DESCRIBED_OBJECT, MIRMetadataOrigin::new);
		type(PROPERTY_TYPE, "PropertyType", DESCRIBED_OBJECT, MIRPropertyType::new);
		type(PROPERTY_VALUE, "PropertyValue", DESCRIBED_OBJECT, MIRPropertyValue::new);
		type(PROPERTY_ELEMENT_TYPE_SCOPE, "PropertyElementTypeScope", DESCRIBED_OBJECT, MIRPropertyElementTypeScope::new);

		// repository objects (a content also stands in a model for the repository content it
		// refers to)
		type(REPOSITORY_ELEMENT, "RepositoryElement", DESCRIBED_OBJECT, null);
		type(REPOSITORY_OBJECT, "RepositoryObject", REPOSITORY_ELEMENT, null);
		type(FOLDER, "Folder", REPOSITORY_OBJECT, null);
		type(REPOSITORY, "Repository", FOLDER, null);
		type(CONTENT, "Content", REPOSITORY_OBJECT, MIRContent::new);
		type(STORE_CONTENT, "StoreContent", CONTENT, MIRStoreContent::new);
		type(CONFIGURATION, "Configuration", CONTENT, null);
		type(GLOSSARY, "Glossary", CONTENT, null);
		type(SEMANTIC_MAPPING, "SemanticMapping", CONTENT, null);
		type(HARVESTABLE_CONTENT, "HarvestableContent", CONTENT, null);
		type(DATA_MAPPING, "DataMapping", CONTENT, null);
		type(EMBEDDED_CONTENT, "EmbeddedContent", CONTENT, null);
		type(MAPPING_402, "Mapping402", CONTENT, null);
		type(PHYSICAL_DATA_MODEL, "PhysicalDataModel", CONTENT, null);
		type(MAPPING_409, "Mapping409", CONTENT, null);
		type(DATASET_MODEL, "DatasetModel", CONTENT, null);
		type(VERSION, "Version", REPOSITORY_ELEMENT, MIRVersion::new);
		type(CONFIGURATION_VERSION, "ConfigurationVersion", VERSION, null);
		type(SERVER, "Server", REPOSITORY_ELEMENT, null);
		type(BOOKMARK, "Bookmark", REPOSITORY_ELEMENT, null);
		type(STITCHING, "Stitching", REPOSITORY_ELEMENT, null);

		attribute(MODEL_OBJECT_NAME, MODEL_OBJECT, "Name", MIRMetaAttribute.Kind.STRING);
		attribute(DESCRIBED_OBJECT_DESCRIPTION, DESCRIBED_OBJECT, "Description", MIRMetaAttribute.Kind.STRING);
		attribute(DESCRIBED_OBJECT_COMMENT, DESCRIBED_OBJECT, "Comment", MIRMetaAttribute.Kind.STRING);
		attribute(DESCRIBED_OBJECT_PHYSICAL_NAME, DESCRIBED_OBJECT, "PhysicalName", MIRMetaAttribute.Kind.STRING);
		attribute(DESCRIBED_OBJECT_NATIVE_ID, DESCRIBED_OBJECT, "NativeId", MIRMetaAttribute.Kind.STRING);
		attribute(DESCRIBED_OBJECT_NATIVE_TYPE, DESCRIBED_OBJECT, "NativeType", MIRMetaAttribute.Kind.STRING);
		attribute(TYPE_NATIVE_DATA_TYPE, TYPE, "NativeDataType", MIRMetaAttribute.Kind.STRING);
		attribute(TYPE_DATA_TYPE, TYPE, "DataType", MIRMetaAttribute.Kind.STRING);
		attribute(TYPE_LENGTH, TYPE, "Length", MIRMetaAttribute.Kind.INTEGER);
		attribute(TYPE_SCALE, TYPE, "Scale", MIRMetaAttribute.Kind.INTEGER);
		attribute(DERIVED_TYPE_USER_DEFINED, DERIVED_TYPE, "UserDefined", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(METADATA_ORIGIN_SOURCE, METADATA_ORIGIN, "Source", MIRMetaAttribute.Kind.STRING);
		attribute(METADATA_ORIGIN_PROFILE_ID, METADATA_ORIGIN, "ProfileId", MIRMetaAttribute.Kind.INTEGER);
		attribute(PROPERTY_TYPE_USAGE, PROPERTY_TYPE, "Usage", MIRMetaAttribute.Kind.STRING);
		attribute(PROPERTY_TYPE_GROUP, PROPERTY_TYPE, "Group", MIRMetaAttribute.Kind.STRING);
		attribute(PROPERTY_TYPE_DATA_TYPE, PROPERTY_TYPE, "DataType", MIRMetaAttribute.Kind.STRING);
		attribute(PROPERTY_VALUE_VALUE, PROPERTY_VALUE, "Value", MIRMetaAttribute.Kind.STRING);
		attribute(PROPERTY_ELEMENT_TYPE_SCOPE_SCOPE, PROPERTY_ELEMENT_TYPE_SCOPE, "Scope", MIRMetaAttribute.Kind.INTEGER);
		attribute(CONNECTION_USAGE, CONNECTION, "Usage", MIRMetaAttribute.Kind.INTEGER);
		attribute(REPOSITORY_ELEMENT_CREATION_TIME, REPOSITORY_ELEMENT, "CreationTime", MIRMetaAttribute.Kind.STRING);
		attribute(REPOSITORY_ELEMENT_MODIFICATION_TIME, REPOSITORY_ELEMENT, "ModificationTime", MIRMetaAttribute.Kind.STRING);
		attribute(REPOSITORY_ELEMENT_LIGHTWEIGHT, REPOSITORY_ELEMENT, "Lightweight", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(CONTENT_ATTRIBUTE_207, CONTENT, "Attribute207", MIRMetaAttribute.Kind.STRING);
		attribute(HARVESTABLE_CONTENT_VIEWER_TEMPLATE, HARVESTABLE_CONTENT, "ViewerTemplate", MIRMetaAttribute.Kind.STRING);
		attribute(HARVESTABLE_CONTENT_ATTRIBUTE_385, HARVESTABLE_CONTENT, "Attribute385", MIRMetaAttribute.Kind.STRING);
		attribute(HARVESTABLE_CONTENT_ATTRIBUTE_525, HARVESTABLE_CONTENT, "Attribute525", MIRMetaAttribute.Kind.STRING);
		attribute(VERSION_DATE, VERSION, "Date", MIRMetaAttribute.Kind.STRING);
		attribute(VERSION_CONTENT_NAME, VERSION, "ContentName", MIRMetaAttribute.Kind.STRING);
		attribute(VERSION_CONTENT_DESCRIPTION, VERSION, "ContentDescription", MIRMetaAttribute.Kind.STRING);
		attribute(VERSION_ATTRIBUTE_428, VERSION, "Attribute428", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(VERSION_ATTRIBUTE_429, VERSION, "Attribute429", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(VERSION_ATTRIBUTE_440, VERSION, "Attribute440", MIRMetaAttribute.Kind.STRING);
		attribute(VERSION_READ_ONLY, VERSION, "ReadOnly", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(BOOKMARK_PATH, BOOKMARK, "Path", MIRMetaAttribute.Kind.STRING);
		attribute(BOOKMARK_DESCRIPTION, BOOKMARK, "Description", MIRMetaAttribute.Kind.STRING);
		attribute(SERVER_URL, SERVER, "Url", MIRMetaAttribute.Kind.STRING);
		attribute(SERVER_USER_NAME, SERVER, "UserName", MIRMetaAttribute.Kind.STRING);
		attribute(SERVER_PASSWORD, SERVER, "Password", MIRMetaAttribute.Kind.STRING);
		attribute(SERVER_TYPE, SERVER, "ServerType", MIRMetaAttribute.Kind.INTEGER);
		attribute(SERVER_DEFAULT, SERVER, "Default", MIRMetaAttribute.Kind.BOOLEAN);
		attribute(SERVER_CONFIGURATION, SERVER, "Configuration", MIRMetaAttribute.Kind.STRING);
		String[] statuses = new String[MIRStitchingImplStatus.values().length];
		for (MIRStitchingImplStatus status : MIRStitchingImplStatus.values())
			statuses[status.ordinal()] = status.toString();
		add(new MIRMetaAttribute(STITCHING_IMPL_STATUS, "ImplStatus", CLASSES.get(STITCHING), MIRMetaAttribute.Kind.ENUMERATION, statuses));
		attribute(STITCHING_ATTRIBUTE_424, STITCHING, "Attribute424", MIRMetaAttribute.Kind.STRING);
		attribute(STITCHING_ATTRIBUTE_491, STITCHING, "Attribute491", MIRMetaAttribute.Kind.INTEGER);

		// aggregations: the reverse side is always unary
		aggregation(MODEL_METADATA_ORIGIN, MODEL, "MetadataOrigin", METADATA_ORIGIN, true, METADATA_ORIGIN_MODEL, "Model");
		aggregation(MODEL_DESIGN_PACKAGES, MODEL, "DesignPackages", DESIGN_PACKAGE, false, DESIGN_PACKAGE_MODEL, "Model");
		aggregation(MODEL_TYPES, MODEL, "Types", TYPE, false, TYPE_MODEL, "Model");
		aggregation(MODEL_CONTENTS, MODEL, "Contents", CONTENT, false, CONTENT_MODEL, "Model");
		aggregation(MODEL_CONNECTIONS, MODEL, "Connections", CONNECTION, false, CONNECTION_MODEL, "Model");
		aggregation(MODEL_PROPERTY_ELEMENT_TYPE_SCOPES, MODEL, "PropertyElementTypeScopes", PROPERTY_ELEMENT_TYPE_SCOPE, false, PROPERTY_ELEMENT_TYPE_SCOPE_MODEL, "Model");
		aggregation(PROPERTY_ELEMENT_TYPE_SCOPE_PROPERTY_TYPES, PROPERTY_ELEMENT_TYPE_SCOPE, "PropertyTypes", PROPERTY_TYPE, false, PROPERTY_TYPE_PROPERTY_ELEMENT_TYPE_SCOPE, "PropertyElementTypeScope");
		aggregation(PROPERTY_TYPE_VALUES, PROPERTY_TYPE, "Values", PROPERTY_VALUE, false, PROPERTY_VALUE_PROPERTY_TYPE, "PropertyType");
		aggregation(DESIGN_PACKAGE_ELEMENTS, DESIGN_PACKAGE, "Elements", ELEMENT, false, ELEMENT_DESIGN_PACKAGE, "DesignPackage");
		aggregation(CLASSIFIER_FEATURES, CLASSIFIER, "Features", FEATURE, false, FEATURE_CLASSIFIER, "Classifier");
		aggregation(CLASSIFIER_CANDIDATE_KEYS, CLASSIFIER, "CandidateKeys", CANDIDATE_KEY, false, CANDIDATE_KEY_CLASSIFIER, "Classifier");
		aggregation(CLASSIFIER_FOREIGN_KEYS, CLASSIFIER, "ForeignKeys", FOREIGN_KEY, false, FOREIGN_KEY_CLASSIFIER, "Classifier");
		aggregation(CLASSIFIER_MAP_FEATURE_MAPS, CLASSIFIER_MAP, "FeatureMaps", FEATURE_MAP, false, FEATURE_MAP_CLASSIFIER_MAP, "ClassifierMap");
		aggregation(CONTENT_VERSIONS, CONTENT, "Versions", VERSION, false, VERSION_CONTENT, "Content");
		aggregation(FOLDER_BOOKMARKS, FOLDER, "Bookmarks", BOOKMARK, false, BOOKMARK_FOLDER, "Folder");
		aggregation(FOLDER_OBJECTS, FOLDER, "Objects", REPOSITORY_OBJECT, false, REPOSITORY_OBJECT_FOLDER, "Folder");
		aggregation(CONTENT_EMBEDDED_CONTENTS, CONTENT, "EmbeddedContents", EMBEDDED_CONTENT, false, EMBEDDED_CONTENT_CONTENT, "Content");
		aggregation(REPOSITORY_SERVERS, REPOSITORY, "Servers", SERVER, false, SERVER_REPOSITORY, "Repository");

		// references
		reference(FEATURE_TYPE, FEATURE, "Type", TYPE, true, TYPE_FEATURES, "Features", false);
		reference(PROPERTY_VALUE_ELEMENT, PROPERTY_VALUE, "Element", ELEMENT, true, ELEMENT_PROPERTY_VALUES, "PropertyValues", false);
		reference(FOREIGN_KEY_CANDIDATE_KEY, FOREIGN_KEY, "CandidateKey", CANDIDATE_KEY, true, CANDIDATE_KEY_FOREIGN_KEYS, "ForeignKeys", false);
		reference(FOREIGN_KEY_ATTRIBUTES, FOREIGN_KEY, "Attributes", ATTRIBUTE, false, ATTRIBUTE_FOREIGN_KEYS, "ForeignKeys", false);
		reference(CANDIDATE_KEY_ATTRIBUTES, CANDIDATE_KEY, "Attributes", ATTRIBUTE, false, ATTRIBUTE_CANDIDATE_KEYS, "CandidateKeys", false);
		reference(CLASSIFIER_MAP_OPERATION, CLASSIFIER_MAP, "DatabaseOperation", OPERATION, true, OPERATION_CLASSIFIER_MAPS, "ClassifierMaps", false);
		reference(FEATURE_MAP_DESTINATION, FEATURE_MAP, "DestinationFeature", FEATURE, true, FEATURE_DESTINATION_OF, "DestinationOf", false);
		reference(FEATURE_MAP_SOURCES, FEATURE_MAP, "SourceFeatures", FEATURE, false, FEATURE_SOURCE_OF, "SourceOf", false);
		reference(FEATURE_MAP_CONTROLS, FEATURE_MAP, "ControlFeatures", FEATURE, false, FEATURE_CONTROL_OF, "ControlOf", false);
		reference(CONNECTION_SUPPLIER, CONNECTION, "Supplier", STORE_CONTENT, true, STORE_CONTENT_SUPPLIER_OF_CONNECTIONS, "SupplierOfConnections", false);
		reference(STORE_CONTENT_DIRECTORY_STRUCTURE_CONNECTION, STORE_CONTENT, "ConnectionOfDirectoryStructureModel", CONNECTION, true, CONNECTION_DIRECTORY_STRUCTURE_OF, "DirectoryStructureModelOf", true);
		reference(DIAGRAM_OBJECTS, DIAGRAM, "Objects", MODEL_OBJECT, false, MODEL_OBJECT_DIAGRAMS, "Diagrams", false);
		reference(CONTENT_DEFAULT_VERSION, CONTENT, "DefaultVersion", VERSION, true, VERSION_DEFAULT_OF_CONTENT, "DefaultVersionOf", true);
		reference(HARVESTABLE_CONTENT_USES, HARVESTABLE_CONTENT, "Uses", REPOSITORY_ELEMENT, true, REPOSITORY_ELEMENT_USED_BY, "UsedBy", false);
		reference(STITCHING_TARGET_VERSION, STITCHING, "TargetVersion", VERSION, true, VERSION_STITCHINGS_TARGETING, "StitchingsTargeting", false);
		reference(VERSION_STITCHINGS, VERSION, "Stitchings", STITCHING, false, STITCHING_SOURCE_VERSION, "SourceVersion", true);
		reference(PHYSICAL_DATA_MODEL_GLOSSARIES, PHYSICAL_DATA_MODEL, "Glossaries", GLOSSARY, false, GLOSSARY_PHYSICAL_DATA_MODELS, "PhysicalDataModels", false);
		reference(CONTENT_CONNECTED_CONTENTS, CONTENT, "ConnectedContents", CONTENT, false, CONTENT_CONNECTING_CONTENTS, "ConnectingContents", false);
	}

	private MIRMetamodel()
	{
	}

	private static void type(short id, String name, short superType, Supplier<? extends MIRObject> factory)
	{
		CLASSES.put(id, new MIRMetaClass(id, name, CLASSES.get(superType), factory));
	}

	private static void attribute(short id, short owner, String name, MIRMetaAttribute.Kind kind)
	{
		add(new MIRMetaAttribute(id, name, CLASSES.get(owner), kind, null));
	}

	private static void add(MIRMetaAttribute attribute)
	{
		ATTRIBUTES.put(attribute.getID(), attribute);
		attribute.getOwner().addAttribute(attribute);
	}

	private static void aggregation(short id, short owner, String role, short destination, boolean unary, short reverseId, String reverseRole)
	{
		pair(new MIRMetaLink(id, role, MIRMetaLink.AGGREGATION, CLASSES.get(owner), CLASSES.get(destination), unary),
			new MIRMetaLink(reverseId, reverseRole, MIRMetaLink.REVERSE_AGGREGATION, CLASSES.get(destination), CLASSES.get(owner), true));
	}

	private static void reference(short id, short owner, String role, short destination, boolean unary, short reverseId, String reverseRole, boolean reverseUnary)
	{
		pair(new MIRMetaLink(id, role, MIRMetaLink.REFERENCE, CLASSES.get(owner), CLASSES.get(destination), unary),
			new MIRMetaLink(reverseId, reverseRole, MIRMetaLink.REVERSE_REFERENCE, CLASSES.get(destination), CLASSES.get(owner), reverseUnary));
	}

	private static void pair(MIRMetaLink link, MIRMetaLink reverse)
	{
		link.setReverse(reverse);
		reverse.setReverse(link);
		for (MIRMetaLink l : new MIRMetaLink[] { link, reverse })
		{
			LINKS.put(l.getID(), l);
			l.getOwner().addLink(l);
		}
	}
}
