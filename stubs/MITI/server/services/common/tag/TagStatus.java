/* Stand-in for the hosting server's common type of the same name: the status of a tag on an object, stored as its ordinal. */
package MITI.server.services.common.tag;

public enum TagStatus
{
	PROPOSED,
	APPROVED,
	REJECTED
}
