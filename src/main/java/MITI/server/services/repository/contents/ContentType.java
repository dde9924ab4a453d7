package MITI.server.services.repository.contents;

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
}
