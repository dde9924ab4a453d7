package MITI.server.services.repository.contents;

import MITI.bridges.profiles.ProfileIds;
import MITI.sdk.MIRConfigurationModel;
import MITI.sdk.MIRFolderContentModel;
import MITI.sdk.MIRGlossaryModel;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRModel;

/**
 * The content types of models.
 */
public class ContentType
{
	/**
	 * Models made and edited in the repository rather than harvested: physical data models (106),
	 * dataset models (109), configurations (302), glossaries (303), data mappings (401, 402, 409)
	 * and semantic mappings (403). Their objects are known by their object id.
	 */
	public static boolean isEditableModel(int type)
	{
		// 108 has a name in getContentTypeName but is not editable here.
		switch (type)
		{
			case 106:
			case 109:
			case 302:
			case 303:
			case 401:
			case 402:
			case 403:
			case 409:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The name of the content type, or its number for a type without a name here.
	 */
	public static String getContentTypeName(int type)
	{
		// The three data mapping types share one name, so the name does not give back the type.
		// 101 and 102 come back as the text "101" and "102".
		switch (type)
		{
			case 106:
				return "Physical Data Model";
			case 108:
				return "Logical Data Model";
			case 109:
				return "Dataset Model";
			case 302:
				return "Configuration";
			case 303:
				return "Glossary";
			case 401:
			case 402:
			case 409:
				return "Data Mapping";
			case 403:
				return "Semantic Mapping";
			default:
				return String.valueOf(type);
		}
	}

	/**
	 * The content type of a model: 302 for a configuration model, 303 for a glossary model, 102 for
	 * a folder content model (a multi-model, whose contents stand for other contents); for another
	 * model the content type its metadata origin's profile goes with (106 for the physical data
	 * model; ProfileIds gives the others the content type's number), else 101, a harvested model of
	 * no type of its own.
	 */
	public static int computeType(MIRModel model)
	{
		// Model classes are tested before the profile, so these models keep their types whatever
		// profile their origin has.
		if (model instanceof MIRConfigurationModel)
			return 302;
		if (model instanceof MIRGlossaryModel)
			return 303;
		if (model instanceof MIRFolderContentModel)
			return 102;
		MIRMetadataOrigin origin = model.getMetadataOrigin();
		// A model without a metadata origin is looked up as profile 0.
		int profileId = origin != null ? origin.getProfileId() : 0;
		switch (profileId)
		{
			case ProfileIds.META_INTEGRATION__PHYSICAL_DATA_MODEL:
				return 106;
			case ProfileIds.META_INTEGRATION__LOGICAL_DATA_MODEL:
			case ProfileIds.META_INTEGRATION__DATASET_MODEL:
			case ProfileIds.META_INTEGRATION__CONFIGURATION:
			case ProfileIds.META_INTEGRATION__GLOSSARY:
			case ProfileIds.META_INTEGRATION__DATA_MAPPING:
			case ProfileIds.META_INTEGRATION__SEMANTIC_MAPPING:
				// The profile id is returned as the content type. This holds only while these
				// ProfileIds constants equal the content type numbers.
				return profileId;
			default:
				return 101;
		}
	}
}
