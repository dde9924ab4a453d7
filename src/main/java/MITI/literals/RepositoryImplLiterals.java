/*
 * Defines the keyed message texts for the repository implementation as constants: error texts,
 * progress messages, one warning and the display name "Published". A single private instance of
 * the collection is built first, and every constant is then created as an inner TextLiteral bound
 * to that instance. Each literal pairs a lower-case key with a default English text, and many
 * texts reserve numbered slots such as {0} and {1} for values supplied where the literal is used.
 */
package MITI.literals;

import MITI.util.text.TextLiteralCollection;

/**
 * Subclassing TextLiteralCollection is what lets the constants below use the COLLECTION.new form,
 * since TextLiteral is an inner class that needs an enclosing collection instance.
 */
public class RepositoryImplLiterals extends TextLiteralCollection {

    /**
     * Private, so the only instance is the one created for COLLECTION, and every literal below
     * belongs to it.
     */
    private RepositoryImplLiterals(){
        super("RepositoryImpl");
    }

    /**
     * Must stay above the literal fields: static fields initialize in textual order, so moving it
     * below them would leave it null when they run COLLECTION.new, and class loading would fail
     * with a NullPointerException.
     */
    private static TextLiteralCollection COLLECTION = new RepositoryImplLiterals();

    /**
     * Every key in this class is its field name in lower case, for example
     * ERR_INVALID_ELEMENT_TYPE and err_invalid_element_type; new entries that keep this pattern
     * can be traced from constant to key.
     */
    public static final TextLiteralCollection.TextLiteral ERR_INVALID_ELEMENT_TYPE = COLLECTION.new TextLiteral("err_invalid_element_type", "{0} is not a valid object type");

    public static final TextLiteralCollection.TextLiteral ERR_INVALID_ATTRIBUTE_TYPE = COLLECTION.new TextLiteral("err_invalid_attribute_type", "{0} is not a valid attribute type");

    public static final TextLiteralCollection.TextLiteral ERR_INVALID_ASSOCIATION_TYPE = COLLECTION.new TextLiteral("err_invalid_association_type", "{0} is not a valid association type");

    /**
     * Two slots: the text reads as the child type in {0} and the parent type in {1}, so passing
     * them in reverse order yields a misleading message.
     */
    public static final TextLiteralCollection.TextLiteral ERR_NO_AGGREGATION_LINK = COLLECTION.new TextLiteral("err_no_aggregation_link", "Cannot have a {0} under a {1}");

    public static final TextLiteralCollection.TextLiteral ERR_MOVE_OBJECT_TYPE = COLLECTION.new TextLiteral("err_move_object_type", "Cannot move an object of type {0}");

    public static final TextLiteralCollection.TextLiteral ERR_AGGREGATION_LINK = COLLECTION.new TextLiteral("err_aggregation_link", "Cannot link or unlink an aggregation link");

    /**
     * Three slots in order: the link type, then the two object types it was attempted between.
     */
    public static final TextLiteralCollection.TextLiteral ERR_INVALID_LINK_TYPE = COLLECTION.new TextLiteral("err_invalid_link_type", "{0} is not applicable between a {1} and a {2}");

    public static final TextLiteralCollection.TextLiteral ERR_LINK_ASSOCIATION_TYPE = COLLECTION.new TextLiteral("err_link_association_type", "Cannot create a {0} link");

    public static final TextLiteralCollection.TextLiteral ERR_UDP_NOT_FOUND = COLLECTION.new TextLiteral("err_udp_not_found", "Cannot find the specified user defined property");

    public static final TextLiteralCollection.TextLiteral ERR_STITCHING_NOT_FOUND = COLLECTION.new TextLiteral("err_stitching_not_found", "Cannot find the specified stitching");

    /**
     * Takes two values shown as a pair in parentheses.
     */
    public static final TextLiteralCollection.TextLiteral ERR_NOT_A_REPOSITORY_OBJECT = COLLECTION.new TextLiteral("err_not_a_repository_object", "Object ({0},{1}) is not a repository object");

    public static final TextLiteralCollection.TextLiteral ERR_TYPE_MISMATCH = COLLECTION.new TextLiteral("err_type_mismatch", "Cannot copy a {0} into a {1}");

    public static final TextLiteralCollection.TextLiteral ERR_SERIALIZATION_FAILED = COLLECTION.new TextLiteral("err_serialization_failed", "Failed to serialized one or more objects to the database");

    public static final TextLiteralCollection.TextLiteral ERR_CONTENT_TYPE = COLLECTION.new TextLiteral("err_content_type", "The content with id '{0}' is not of of the proper type");

    public static final TextLiteralCollection.TextLiteral ERR_DELETE_SYSTEM_OBJECT = COLLECTION.new TextLiteral("err_delete_system_object", "Cannot delete system objects");

    /**
     * The read, write and administer texts take no slots, so they carry no detail about which
     * object or user was refused.
     */
    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_READ = COLLECTION.new TextLiteral("err_cannot_read", "User does not have read privileges on object");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_WRITE = COLLECTION.new TextLiteral("err_cannot_write", "User does not have write privileges on object");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_ADMINISTER = COLLECTION.new TextLiteral("err_cannot_administer", "User does not have administer privileges on object");

    public static final TextLiteralCollection.TextLiteral ERR_INVALID_OBJECT = COLLECTION.new TextLiteral("err_invalid_object", "The object with id {0} does not exist");

    public static final TextLiteralCollection.TextLiteral ERR_NON_EMPTY_VERSION = COLLECTION.new TextLiteral("err_non_empty_version", "The version with id '{0}' is not empty");

    /**
     * {0} is the attribute and {1} the rejected value, which the text wraps in single quotes.
     */
    public static final TextLiteralCollection.TextLiteral ERR_INVALID_VALUE = COLLECTION.new TextLiteral("err_invalid_value", "The attribute {0} cannot have a value of '{1}'");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_DELETE_OBJECT = COLLECTION.new TextLiteral("err_cannot_delete_object", "Cannot delete the object: the object, or one of its children, has dependencies or is locked.");

    public static final TextLiteralCollection.TextLiteral ERR_VERSION_NOT_EDITABLE = COLLECTION.new TextLiteral("err_version_not_editable", "Version is not editable.");

    /**
     * Unlike its neighbours this carries no ERR, MSG or WRN prefix and is a display name rather
     * than a message.
     */
    public static final TextLiteralCollection.TextLiteral SINGLE_CONFIGURATION_NAME = COLLECTION.new TextLiteral("single_configuration_name", "Published");

    /**
     * Two slots forming a progress ratio: with 40 and 200 the text reads "Processed [40 / 200]
     * objects."
     */
    public static final TextLiteralCollection.TextLiteral MSG_PROCESSED_OBJECTS_COUNT = COLLECTION.new TextLiteral("msg_processed_objects_count", "Processed [{0} / {1}] objects.");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_ADD_DUPLICATE_LABEL = COLLECTION.new TextLiteral("err_cannot_add_duplicate_label", "The label is already set on the object");

    /**
     * Has the most slots in this class, four: the two endpoint objects in {0} and {1}, then two of
     * the duplicate links in {2} and {3}.
     */
    public static final TextLiteralCollection.TextLiteral ERR_MULTIPLE_AGGREGATION_LINKS = COLLECTION.new TextLiteral("err_multiple_aggregation_links", "More than one aggregation links found between {0} and {1}: {2}, {3}");

    public static final TextLiteralCollection.TextLiteral ERR_DELETE_MULTIPLE_MODELS = COLLECTION.new TextLiteral("err_delete_multiple_models", "Cannot delete objects from multiple models");

    public static final TextLiteralCollection.TextLiteral MSG_LOADING_MODEL = COLLECTION.new TextLiteral("msg_loading_model", "Loading the model");

    /**
     * {0} holds the version and {1} the model name.
     */
    public static final TextLiteralCollection.TextLiteral MSG_PROFILING_MODEL = COLLECTION.new TextLiteral("msg_profiling_model", "Profiling the model: Version [{0}], model name []{1}]");

    public static final TextLiteralCollection.TextLiteral MSG_SAVING_MODEL = COLLECTION.new TextLiteral("msg_saving_model", "Saving the model");

    public static final TextLiteralCollection.TextLiteral MSG_SAVING_DIAGRAMS = COLLECTION.new TextLiteral("msg_saving_diagrams", "Saving the diagrams");

    public static final TextLiteralCollection.TextLiteral ERR_MOVE_UNDER_CHILD = COLLECTION.new TextLiteral("err_move_under_child", "Cannot move an object under one of its children");

    public static final TextLiteralCollection.TextLiteral ERR_INVALID_FILTER = COLLECTION.new TextLiteral("err_invalid_filter", "Invalid filter");

    /**
     * The one warning in this class, marked by the wrn prefix; {0} names the item whose profile
     * ids are out of date.
     */
    public static final TextLiteralCollection.TextLiteral WRN_PROFILE_IDS = COLLECTION.new TextLiteral("wrn_profile_ids", "ProfileIds for '{0}' are out of date");

    public static final TextLiteralCollection.TextLiteral ERR_MODEL_TYPE = COLLECTION.new TextLiteral("err_model_type", "Invalid operation for model '{0}'");

    public static final TextLiteralCollection.TextLiteral ERR_INCORRECT_VIEWER_URL = COLLECTION.new TextLiteral("err_incorrect_viewer_url", "Incorrect external viewer url");

    /**
     * {0} is the profile and {1} the object reached by two aggregation paths.
     */
    public static final TextLiteralCollection.TextLiteral ERR_INVALID_PROFILE = COLLECTION.new TextLiteral("err_invalid_profile", "Profile '{0}' is invalid: there are two aggregation paths to an object '{1}'.");

    public static final TextLiteralCollection.TextLiteral ERR_UNSUPPORTED_ATTRIBUTE_TYPE = COLLECTION.new TextLiteral("err_unsupported_attribute_type", "Unsupported attribute type.");

    public static final TextLiteralCollection.TextLiteral ERR_COPY_INVALID_CONTENT_TYPE = COLLECTION.new TextLiteral("err_copy_invalid_content_type", "Can only copy harvestable content.");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_UPDATE_SYSTEM_ATTRIBUTE = COLLECTION.new TextLiteral("err_cannot_update_system_attribute", "Cannot update system attribute.");

    public static final TextLiteralCollection.TextLiteral ERR_CANNOT_MAKE_NON_READONLY = COLLECTION.new TextLiteral("err_cannot_make_non_readonly", "Cannot make model non read only.");

    public static final TextLiteralCollection.TextLiteral ERR_REVERT_NON_EDITABLE_MODEL = COLLECTION.new TextLiteral("err_revert_non_editable_model", "Only editable models can be reverted.");

    /**
     * {0} is the connection name, shown in single quotes.
     */
    public static final TextLiteralCollection.TextLiteral ERR_CONNECTION_EXISTS = COLLECTION.new TextLiteral("err_connection_exists", "Connection '{0}' already exists.");
}
