package MITI.messages.MIRRepositoryImpl;

import MITI.literals.RepositoryImplLiterals;
import MITI.util.text.MessageLiteral;

public class REPO 
{
    /**
     * Declaring this method above PREFIX is harmless: a static final String set from a literal is
     * a compile-time constant, so it already has its value before any method can run.
     */
    public static String prefix(){ return PREFIX; }
    private static final String PREFIX = "RepositoryImpl";

    /**
     * In every entry the text argument is the RepositoryImplLiterals field with the same name as
     * the constant, so renaming one side means renaming the other. Codes 0005 to 0007 are the
     * three type-validation errors for elements, attributes and associations.
     */
    public static final MessageLiteral ERR_INVALID_ELEMENT_TYPE      = new MessageLiteral("REPO_E0005"  , RepositoryImplLiterals.ERR_INVALID_ELEMENT_TYPE,      MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_INVALID_ATTRIBUTE_TYPE   = new MessageLiteral("REPO_E0006"  , RepositoryImplLiterals.ERR_INVALID_ATTRIBUTE_TYPE,   MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_INVALID_ASSOCIATION_TYPE = new MessageLiteral("REPO_E0007"  , RepositoryImplLiterals.ERR_INVALID_ASSOCIATION_TYPE, MessageLiteral.MessageLevel.ERROR);
    
    /**
     * The link and aggregation errors jump from 0010 to 0013 and then to 0015. Codes are not
     * contiguous, so a new constant must take a number that no entry in this file already holds.
     */
    public static final MessageLiteral ERR_NO_AGGREGATION_LINK      = new MessageLiteral("REPO_E0010"  , RepositoryImplLiterals.ERR_NO_AGGREGATION_LINK,        MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_MOVE_OBJECT_TYPE         = new MessageLiteral("REPO_E0013"  , RepositoryImplLiterals.ERR_MOVE_OBJECT_TYPE,           MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_AGGREGATION_LINK         = new MessageLiteral("REPO_E0015"  , RepositoryImplLiterals.ERR_AGGREGATION_LINK,           MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_INVALID_LINK_TYPE        = new MessageLiteral("REPO_E0016"  , RepositoryImplLiterals.ERR_INVALID_LINK_TYPE,          MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_LINK_ASSOCIATION_TYPE    = new MessageLiteral("REPO_E0017"  , RepositoryImplLiterals.ERR_LINK_ASSOCIATION_TYPE,      MessageLiteral.MessageLevel.ERROR);
    
    /**
     * All four are ERROR level, with codes 0022, 0023, 0024 and 0026. As everywhere in the file,
     * the E in the code agrees with MessageLevel.ERROR.
     */
    public static final MessageLiteral ERR_UDP_NOT_FOUND            = new MessageLiteral("REPO_E0022"  , RepositoryImplLiterals.ERR_UDP_NOT_FOUND,                MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_STITCHING_NOT_FOUND      = new MessageLiteral("REPO_E0023"  , RepositoryImplLiterals.ERR_STITCHING_NOT_FOUND,          MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_NOT_A_REPOSITORY_OBJECT  = new MessageLiteral("REPO_E0024"  , RepositoryImplLiterals.ERR_NOT_A_REPOSITORY_OBJECT,      MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_TYPE_MISMATCH            = new MessageLiteral("REPO_E0026"  , RepositoryImplLiterals.ERR_TYPE_MISMATCH,                MessageLiteral.MessageLevel.ERROR);
    
    public static final MessageLiteral ERR_SERIALIZATION_FAILED     = new MessageLiteral("REPO_E0028"  , RepositoryImplLiterals.ERR_SERIALIZATION_FAILED,         MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_CONTENT_TYPE             = new MessageLiteral("REPO_E0030"  , RepositoryImplLiterals.ERR_CONTENT_TYPE,                 MessageLiteral.MessageLevel.ERROR);
    
    /**
     * Errors 0043 to 0047 cover deleting system objects and missing read, write or administer
     * rights. Code 0046 is skipped, as other numbers are elsewhere.
     */
    public static final MessageLiteral ERR_DELETE_SYSTEM_OBJECT     = new MessageLiteral("REPO_E0043"  , RepositoryImplLiterals.ERR_DELETE_SYSTEM_OBJECT,         MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_CANNOT_READ              = new MessageLiteral("REPO_E0044"  , RepositoryImplLiterals.ERR_CANNOT_READ,                  MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_CANNOT_WRITE             = new MessageLiteral("REPO_E0045"  , RepositoryImplLiterals.ERR_CANNOT_WRITE,                 MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_CANNOT_ADMINISTER        = new MessageLiteral("REPO_E0047"  , RepositoryImplLiterals.ERR_CANNOT_ADMINISTER,            MessageLiteral.MessageLevel.ERROR);
    
    public static final MessageLiteral ERR_INVALID_OBJECT           = new MessageLiteral("REPO_E0051"  , RepositoryImplLiterals.ERR_INVALID_OBJECT,               MessageLiteral.MessageLevel.ERROR);
    /**
     * Codes 0052 and 0053 continue straight on from 0051, without the gaps seen above.
     */
    public static final MessageLiteral ERR_NON_EMPTY_VERSION        = new MessageLiteral("REPO_E0052"  , RepositoryImplLiterals.ERR_NON_EMPTY_VERSION,            MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_INVALID_VALUE            = new MessageLiteral("REPO_E0053"  , RepositoryImplLiterals.ERR_INVALID_VALUE,                MessageLiteral.MessageLevel.ERROR);
    
    public static final MessageLiteral ERR_CANNOT_DELETE_OBJECT     = new MessageLiteral("REPO_E0054"  , RepositoryImplLiterals.ERR_CANNOT_DELETE_OBJECT,         MessageLiteral.MessageLevel.ERROR);
    
    
    public static final MessageLiteral ERR_VERSION_NOT_EDITABLE     = new MessageLiteral("REPO_E0058"  , RepositoryImplLiterals.ERR_VERSION_NOT_EDITABLE,         MessageLiteral.MessageLevel.ERROR);
    /**
     * This is the first entry that is not an error. Its level is INFO, so its code carries I
     * (REPO_I0059), yet it shares the one numeric sequence with the errors.
     */
    public static final MessageLiteral SINGLE_CONFIGURATION_NAME    = new MessageLiteral("REPO_I0059"  , RepositoryImplLiterals.SINGLE_CONFIGURATION_NAME,        MessageLiteral.MessageLevel.INFO);

    /**
     * DEBUG level, with code letter D. The number 0061 continues the same sequence, so the levels
     * do not get separate number ranges.
     */
    public static final MessageLiteral MSG_PROCESSED_OBJECTS_COUNT  = new MessageLiteral("REPO_D0061"  , RepositoryImplLiterals.MSG_PROCESSED_OBJECTS_COUNT,        MessageLiteral.MessageLevel.DEBUG);
    
    /**
     * Errors 0063 to 0065 are consecutive: a duplicate label, several aggregation links, and
     * deleting several models.
     */
    public static final MessageLiteral ERR_CANNOT_ADD_DUPLICATE_LABEL    = new MessageLiteral("REPO_E0063"  , RepositoryImplLiterals.ERR_CANNOT_ADD_DUPLICATE_LABEL,        MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_MULTIPLE_AGGREGATION_LINKS    = new MessageLiteral("REPO_E0064"  , RepositoryImplLiterals.ERR_MULTIPLE_AGGREGATION_LINKS,      MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_DELETE_MULTIPLE_MODELS   = new MessageLiteral("REPO_E0065"  , RepositoryImplLiterals.ERR_DELETE_MULTIPLE_MODELS,         MessageLiteral.MessageLevel.ERROR);

    /**
     * Four consecutive INFO progress messages, codes 0066 to 0069, for loading, profiling and
     * saving a model and for saving its diagrams.
     */
    public static final MessageLiteral MSG_LOADING_MODEL            = new MessageLiteral("REPO_I0066"  , RepositoryImplLiterals.MSG_LOADING_MODEL,                MessageLiteral.MessageLevel.INFO);
    public static final MessageLiteral MSG_PROFILING_MODEL             = new MessageLiteral("REPO_I0067"  , RepositoryImplLiterals.MSG_PROFILING_MODEL,                 MessageLiteral.MessageLevel.INFO);
    public static final MessageLiteral MSG_SAVING_MODEL             = new MessageLiteral("REPO_I0068"  , RepositoryImplLiterals.MSG_SAVING_MODEL,                MessageLiteral.MessageLevel.INFO);
    public static final MessageLiteral MSG_SAVING_DIAGRAMS          = new MessageLiteral("REPO_I0069"  , RepositoryImplLiterals.MSG_SAVING_DIAGRAMS,             MessageLiteral.MessageLevel.INFO);

    public static final MessageLiteral ERR_MOVE_UNDER_CHILD            = new MessageLiteral("REPO_E0070"  , RepositoryImplLiterals.ERR_MOVE_UNDER_CHILD,                 MessageLiteral.MessageLevel.ERROR);
    public static final MessageLiteral ERR_INVALID_FILTER                = new MessageLiteral("REPO_E0071"  , RepositoryImplLiterals.ERR_INVALID_FILTER,                     MessageLiteral.MessageLevel.ERROR);
    
    /**
     * The only WARNING entry, and so the only code with the letter W.
     */
    public static final MessageLiteral WRN_PROFILE_IDS                = new MessageLiteral("REPO_W0072"  , RepositoryImplLiterals.WRN_PROFILE_IDS,                    MessageLiteral.MessageLevel.WARNING);

    public static final MessageLiteral ERR_MODEL_TYPE                = new MessageLiteral("REPO_E0073"  , RepositoryImplLiterals.ERR_MODEL_TYPE,  MessageLiteral.MessageLevel.ERROR);
    
    /**
     * From here to the end the codes run without gaps from 0074 to 0080, and all are ERROR level.
     */
    public static final MessageLiteral ERR_INCORRECT_VIEWER_URL     = new MessageLiteral("REPO_E0074" , RepositoryImplLiterals.ERR_INCORRECT_VIEWER_URL,                MessageLiteral.MessageLevel.ERROR);
    
    public static final MessageLiteral ERR_INVALID_PROFILE          = new MessageLiteral("REPO_E0075" , RepositoryImplLiterals.ERR_INVALID_PROFILE,                MessageLiteral.MessageLevel.ERROR);

    public static final MessageLiteral ERR_COPY_INVALID_CONTENT_TYPE = new MessageLiteral("REPO_E0076" , RepositoryImplLiterals.ERR_COPY_INVALID_CONTENT_TYPE, MessageLiteral.MessageLevel.ERROR);

    public static final MessageLiteral ERR_CANNOT_UPDATE_SYSTEM_ATTRIBUTE = new MessageLiteral("REPO_E0077" , RepositoryImplLiterals.ERR_CANNOT_UPDATE_SYSTEM_ATTRIBUTE, MessageLiteral.MessageLevel.ERROR);

    public static final MessageLiteral ERR_CANNOT_MAKE_NON_READONLY = new MessageLiteral("REPO_E0078" , RepositoryImplLiterals.ERR_CANNOT_MAKE_NON_READONLY, MessageLiteral.MessageLevel.ERROR);

    public static final MessageLiteral ERR_REVERT_NON_EDITABLE_MODEL = new MessageLiteral("REPO_E0079" , RepositoryImplLiterals.ERR_REVERT_NON_EDITABLE_MODEL, MessageLiteral.MessageLevel.ERROR);

	/**
	 * This is the last and highest code, REPO_E0080. Keeping the sequence ascending and unique
	 * means a new message takes a number above it.
	 */
	public static final MessageLiteral ERR_CONNECTION_EXISTS = new MessageLiteral("REPO_E0080" , RepositoryImplLiterals.ERR_CONNECTION_EXISTS, MessageLiteral.MessageLevel.ERROR);

}
