/* Replacement for the maker's library class ProfileIds: the ids of the profiles that bridges put in a model's metadata origin. */
package MITI.bridges.profiles;

/**
 * The ids are this replacement's own, except those the repository's code names: the physical data
 * model 102 (its data type attribute is MIRProfileId.getId(102, 31)) and the business data model
 * 276 (its table and table entity are MIRProfileId.getId(276, 13) and 14). Where another profile
 * goes with a content type of the repository, its id is that content type's number (logical data
 * model 108, dataset model 109, configuration 302, glossary 303, data mapping 401, semantic
 * mapping 403, repository 305); the physical data model goes with content type 106. Profile 0
 * stands for no profile: ids below 1000000 made by MIRProfileId are the metamodel's own.
 */
public final class ProfileIds
{
	public static final int META_INTEGRATION = 100;
	public static final int META_INTEGRATION__PHYSICAL_DATA_MODEL = 102;
	public static final int META_INTEGRATION__LOGICAL_DATA_MODEL = 108;
	public static final int META_INTEGRATION__DATASET_MODEL = 109;
	public static final int META_INTEGRATION_ETL_SUMMARY__RUNTIME_SUMMARY = 110;
	public static final int META_INTEGRATION__CONFIGURATION = 302;
	public static final int META_INTEGRATION__GLOSSARY = 303;
	public static final int REPOSITORY = 305;
	public static final int META_INTEGRATION__DATA_MAPPING = 401;
	public static final int META_INTEGRATION__SEMANTIC_MAPPING = 403;
	public static final int META_INTEGRATION__BUSINESS_DATA_MODEL = 276;

	public static final int TABLEAU__WORKBOOK = 500;
	public static final int MICROSTRATEGY__PROJECT_SOURCE = 510;
	public static final int MICROSTRATEGY__DOCUMENT = 511;
	public static final int MICROSTRATEGY__REPORT = 512;
	public static final int MICROSTRATEGY__INTELLIGENT_CUBE = 513;
	public static final int MICROSTRATEGY__HTML_DOCUMENT = 514;
	public static final int OFSAA__BI = 520;
	public static final int OFSAA_DI__CLASSIFICATION_RULE = 521;
	public static final int OFSAA_DI__CONNECTION = 522;
	public static final int OFSAA_DI__DATA_MAPPING = 523;
	public static final int OFSAA_DI__DIH = 524;
	public static final int OFSAA_DI__REPOSITORY = 525;

	private ProfileIds()
	{
	}
}
