/* Stand-in for the hosting server's common type of the same name: the type of a relationship, a link type id and a system type. */
package MITI.server.services.common.external;

public class RelationshipType extends ExternalType
{
}
